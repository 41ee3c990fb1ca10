/*
 * Stand-in for PagerGridSnapHelper (com.gcssloop.widget), which no registry serves: a SnapHelper for a
 * RecyclerView laid out by PagerGridLayoutManager. When a drag stops it scrolls to the nearest page;
 * a fling goes to the next page in the fling's direction. Other layout managers are left alone.
 */
package com.gcssloop.widget;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

public class PagerGridSnapHelper extends SnapHelper {

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager,
                                              @NonNull View targetView) {
        if (!(layoutManager instanceof PagerGridLayoutManager)) return new int[2];
        return ((PagerGridLayoutManager) layoutManager).distanceToPageOf(layoutManager.getPosition(targetView));
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof PagerGridLayoutManager)) return null;
        PagerGridLayoutManager pager = (PagerGridLayoutManager) layoutManager;
        int page = pager.currentPage();
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            if (child != null && pager.pageOf(layoutManager.getPosition(child)) == page) return child;
        }
        return null;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        if (!(layoutManager instanceof PagerGridLayoutManager)) return RecyclerView.NO_POSITION;
        PagerGridLayoutManager pager = (PagerGridLayoutManager) layoutManager;
        int velocity = pager.canScrollHorizontally() ? velocityX : velocityY;
        int page = pager.pageAtStart() + (velocity > 0 ? 1 : 0);
        return pager.firstPositionOf(page);
    }
}
