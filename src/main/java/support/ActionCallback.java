package support;

/**
 * The app's one action callback, called when a menu action has been taken.
 */
public interface ActionCallback {
    void onAction(Object o);
}
