/*
 * Passes the adapter's item-child-click callback unchanged to onChildClick, the one method
 * subclasses write.
 */
package listener;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 * The adapter's item-child-click listener, handled in onChildClick.
 */
public abstract class ChildClickListener implements BaseQuickAdapter.OnItemChildClickListener {

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        onChildClick(adapter, view, position);
    }

    /**
     * Gets the adapter, the clicked child view and the item position exactly as the adapter passed
     * them.
     */
    public abstract void onChildClick(BaseQuickAdapter adapter, View view, int position);
}
