/*
 * Stand-in for androidx.databinding:viewbinding (not served by Maven Central): the interface that the
 * binding classes inside the PowerMenu and PowerSpinner AARs implement.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
