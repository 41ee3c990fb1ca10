/*
 * Checks ConstraintBuilder on a single 100×50 view in a bare ConstraintLayout. A chain from
 * startChain sets a top-to-parent link, a 120 px top margin and a 300 px width, and the view keeps
 * its old layout params until chain.apply(). builder.apply() then restores the margin of 0 and
 * width of 100 that were in place when the builder was created.
 */
package com.jaltavio.util;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The pop-up placement the work screens use: edits reach the layout only on apply, and the builder's apply restores the snapshot. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConstraintBuilderTest {
    @Test
    public void chainEditsApplyOnlyOnApplyAndBuilderRestoresSnapshot() {
        ConstraintLayout root = new ConstraintLayout(RuntimeEnvironment.getApplication());
        View popup = new View(root.getContext());
        // Constraints are keyed by view id, so the view needs one before any edit can name it.
        popup.setId(View.generateViewId());
        root.addView(popup, new ConstraintLayout.LayoutParams(100, 50));
        // Created after the view is added, so its snapshot includes the view's original 100×50
        // params.
        ConstraintBuilder builder = new ConstraintBuilder(root);

        ConstraintBuilder.ConstraintChain chain = builder.startChain()
                .connectTopToTop(popup.getId(), ConstraintLayout.LayoutParams.PARENT_ID)
                .setTopMargin(popup.getId(), 120)
                .setWidth(popup.getId(), 300);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) popup.getLayoutParams();
        // Still 0 after the edits, so the chain has not touched the layout yet.
        assertEquals(0, lp.topMargin);
        chain.apply();
        lp = (ConstraintLayout.LayoutParams) popup.getLayoutParams();
        assertEquals(120, lp.topMargin);
        assertEquals(300, lp.width);
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, lp.topToTop);

        builder.apply();
        lp = (ConstraintLayout.LayoutParams) popup.getLayoutParams();
        assertEquals(0, lp.topMargin);
        assertEquals(100, lp.width);
    }
}
