/*
 * Stand-in for PagerGridLayoutManager (com.gcssloop.widget), which no registry serves: a RecyclerView
 * LayoutManager that shows the items in pages of rows x columns equal cells, one page filling the
 * view, the pages side by side (orientation HORIZONTAL) or one under the other (any other value).
 * The optional fourth argument is the order in which a page fills: HORIZONTAL (the default) row by
 * row, any other value column by column. prePage / nextPage / scrollToPage jump to a page; a
 * PagerGridSnapHelper settles dragging and flinging on a page. The PageListener hears the page count
 * and the current page (0-based) whenever either changes.
 */
package com.gcssloop.widget;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class PagerGridLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {
    public static final int HORIZONTAL = 1;

    public interface PageListener {
        void onPageSizeChanged(int pageSize);

        void onPageSelect(int pageIndex);
    }

    private final int rows;
    private final int columns;
    private final int orientation;
    private final int fillOrientation;
    private PageListener pageListener;
    /** Distance scrolled along the paging direction, in pixels. */
    private int offset;
    /** Page to show once the view has a size, or -1. */
    private int pendingPage = -1;
    private int reportedPageCount = -1;
    private int reportedPageIndex = -1;

    public PagerGridLayoutManager(int rows, int columns, int orientation) {
        this(rows, columns, orientation, HORIZONTAL);
    }

    public PagerGridLayoutManager(int rows, int columns, int orientation, int fillOrientation) {
        this.rows = Math.max(1, rows);
        this.columns = Math.max(1, columns);
        this.orientation = orientation;
        this.fillOrientation = fillOrientation;
    }

    public void setPageListener(PageListener listener) {
        this.pageListener = listener;
        if (listener != null && reportedPageCount >= 0) {
            listener.onPageSizeChanged(reportedPageCount);
            listener.onPageSelect(reportedPageIndex);
        }
    }

    public void prePage() {
        scrollToPage(currentPage() - 1);
    }

    public void nextPage() {
        scrollToPage(currentPage() + 1);
    }

    /** Shows the given page (clamped to the pages there are). */
    public void scrollToPage(int page) {
        int pages = pageCount();
        if (pages == 0) return;
        page = Math.max(0, Math.min(page, pages - 1));
        int extent = pageExtent();
        if (extent <= 0) {
            pendingPage = page;
        } else {
            offset = page * extent;
            reportPages();
        }
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return orientation != HORIZONTAL;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int extent = pageExtent();
        if (pendingPage >= 0 && extent > 0) {
            offset = pendingPage * extent;
            pendingPage = -1;
        }
        offset = Math.max(0, Math.min(offset, maxOffset()));
        fill(recycler);
        reportPages();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dx, recycler);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler);
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler) {
        int target = Math.max(0, Math.min(offset + delta, maxOffset()));
        int consumed = target - offset;
        if (consumed == 0) return 0;
        offset = target;
        fill(recycler);
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList()))
            recycler.recycleView(holder.itemView);
        reportPages();
        return consumed;
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        int[] distance = distanceToPageOf(targetPosition);
        int direction = Integer.signum(distance[0] + distance[1]);
        if (direction == 0) return null;
        return orientation == HORIZONTAL ? new PointF(direction, 0) : new PointF(0, direction);
    }

    /** Lays out the cells of the pages that are (partly) in view. */
    private void fill(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        int count = getItemCount();
        int extent = pageExtent();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (count == 0 || extent <= 0 || width <= 0 || height <= 0) return;
        int perPage = rows * columns;
        int cellWidth = width / columns;
        int cellHeight = height / rows;
        int firstPage = offset / extent;
        int lastPage = (offset + extent - 1) / extent;
        int end = Math.min(count, (lastPage + 1) * perPage);
        Rect insets = new Rect();
        for (int position = firstPage * perPage; position < end; position++) {
            int page = position / perPage;
            int index = position % perPage;
            int row = fillOrientation == HORIZONTAL ? index / columns : index % rows;
            int column = fillOrientation == HORIZONTAL ? index % columns : index / rows;
            int left = getPaddingLeft() + column * cellWidth;
            int top = getPaddingTop() + row * cellHeight;
            if (orientation == HORIZONTAL) left += page * extent - offset;
            else top += page * extent - offset;

            View child = recycler.getViewForPosition(position);
            addView(child);
            calculateItemDecorationsForChild(child, insets);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int childWidth = cellWidth - insets.left - insets.right - lp.leftMargin - lp.rightMargin;
            int childHeight = cellHeight - insets.top - insets.bottom - lp.topMargin - lp.bottomMargin;
            child.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, childWidth), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, childHeight), View.MeasureSpec.EXACTLY));
            layoutDecoratedWithMargins(child, left, top, left + cellWidth, top + cellHeight);
        }
    }

    private void reportPages() {
        int pages = pageCount();
        int page = currentPage();
        if (PagerConfig.showLog) Log.d("PagerGrid", "page " + page + " of " + pages);
        if (pages != reportedPageCount) {
            reportedPageCount = pages;
            if (pageListener != null) pageListener.onPageSizeChanged(pages);
        }
        if (page != reportedPageIndex) {
            reportedPageIndex = page;
            if (pageListener != null) pageListener.onPageSelect(page);
        }
    }

    /** Width (horizontal paging) or height of one page. */
    private int pageExtent() {
        return orientation == HORIZONTAL
                ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int pageCount() {
        int perPage = rows * columns;
        return (getItemCount() + perPage - 1) / perPage;
    }

    private int maxOffset() {
        return Math.max(0, pageCount() - 1) * Math.max(0, pageExtent());
    }

    /** The page nearest to the current scroll position. */
    int currentPage() {
        if (pendingPage >= 0) return pendingPage;
        int extent = pageExtent();
        int page = extent > 0 ? (offset + extent / 2) / extent : 0;
        return Math.max(0, Math.min(page, pageCount() - 1));
    }

    /** The page whose start is at or before the current scroll position. */
    int pageAtStart() {
        int extent = pageExtent();
        return extent > 0 ? offset / extent : 0;
    }

    int pageOf(int position) {
        return position / (rows * columns);
    }

    int firstPositionOf(int page) {
        int pages = pageCount();
        if (pages == 0) return RecyclerView.NO_POSITION;
        return Math.max(0, Math.min(page, pages - 1)) * rows * columns;
    }

    /** Scroll needed to bring the start of the page holding this position to the view's start. */
    int[] distanceToPageOf(int position) {
        int distance = pageOf(position) * Math.max(0, pageExtent()) - offset;
        return orientation == HORIZONTAL ? new int[]{distance, 0} : new int[]{0, distance};
    }
}
