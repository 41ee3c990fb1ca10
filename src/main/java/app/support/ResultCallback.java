package app.support;

/**
 * The app's one result callback: onSuccess with the result, error with what went wrong.
 */
public interface ResultCallback {
    void onSuccess(Object o);

    void error(Object o);
}
