/*
 * Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library.adapter.base), which no registry
 * serves: a RecyclerView.Adapter over a list that the caller keeps (the adapter shows that same list,
 * so a caller changes it and notifies). Each row inflates the layout given to the constructor and is
 * bound by convert(); clicks and long clicks on a row, and on the child ids that convert() registers,
 * go to the listeners with the row's position in the list.
 */
package com.chad.library.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemChildLongClickListener {
        boolean onItemChildLongClick(BaseQuickAdapter adapter, View view, int position);
    }

    /** Called (after the layout pass) when the first row is bound while up-fetch is enabled. */
    public interface UpFetchListener {
        void onUpFetch();
    }

    protected Context mContext;
    protected List<T> mData;
    private final int layoutResId;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private OnItemChildClickListener onItemChildClickListener;
    private OnItemChildLongClickListener onItemChildLongClickListener;
    private boolean upFetchEnable;
    private UpFetchListener upFetchListener;

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.mData = data == null ? new ArrayList<T>() : data;
    }

    /** Binds one item of the list to its row. */
    protected abstract void convert(K helper, T item);

    /** Shows another list (the adapter keeps the given list itself). */
    public void setNewData(List<T> data) {
        this.mData = data == null ? new ArrayList<T>() : data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /** The layout inflated for a row of this view type. */
    int layoutFor(int viewType) {
        return layoutResId;
    }

    /** Binds the item to its row; the section adapter binds headers through convertHead. */
    void bind(K holder, T item) {
        convert(holder, item);
    }

    /** Inflates one row; a subclass may size it. */
    public View getItemView(int layoutResId, ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(layoutResId, parent, false);
    }

    @NonNull
    @Override
    public K onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view = getItemView(layoutFor(viewType), parent);
        final K holder = createHolder(view);
        holder.adapter = this;
        view.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION)
                onItemClickListener.onItemClick(this, v, position);
        });
        view.setOnLongClickListener(v -> onItemLongPress(holder, v));
        return holder;
    }

    /** A long press on a row: the item long-click listener, if any. */
    boolean onItemLongPress(K holder, View v) {
        int position = holder.getAdapterPosition();
        return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
                && onItemLongClickListener.onItemLongClick(this, v, position);
    }

    @Override
    public void onBindViewHolder(@NonNull K holder, int position) {
        if (position == 0 && upFetchEnable && upFetchListener != null) {
            final UpFetchListener listener = upFetchListener;
            holder.itemView.post(listener::onUpFetch); // after the layout pass, so it may change the data
        }
        bind(holder, mData.get(position));
    }

    void onChildClick(View v, int position) {
        if (onItemChildClickListener != null)
            onItemChildClickListener.onItemChildClick(this, v, position);
    }

    boolean onChildLongClick(View v, int position) {
        return onItemChildLongClickListener != null
                && onItemChildLongClickListener.onItemChildLongClick(this, v, position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    public OnItemLongClickListener getOnItemLongClickListener() {
        return onItemLongClickListener;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        this.onItemChildClickListener = listener;
    }

    public void setOnItemChildLongClickListener(OnItemChildLongClickListener listener) {
        this.onItemChildLongClickListener = listener;
    }

    public void setUpFetchEnable(boolean upFetch) {
        this.upFetchEnable = upFetch;
    }

    public void setUpFetchListener(UpFetchListener listener) {
        this.upFetchListener = listener;
    }

    /**
     * Makes the holder class named as K in the subclass's declaration (e.g. a BaseViewHolder
     * subclass with a (View) constructor), or a plain BaseViewHolder.
     */
    @SuppressWarnings("unchecked")
    private K createHolder(View view) {
        Class<?> holderClass = holderClass();
        if (holderClass == null || holderClass == BaseViewHolder.class)
            return (K) new BaseViewHolder(view);
        try {
            Constructor<?> constructor = holderClass.getDeclaredConstructor(View.class);
            constructor.setAccessible(true);
            return (K) constructor.newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + holderClass.getName(), e);
        }
    }

    private Class<?> holderClass() {
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (!(type instanceof ParameterizedType)) continue;
            for (Type argument : ((ParameterizedType) type).getActualTypeArguments()) {
                if (argument instanceof Class && BaseViewHolder.class.isAssignableFrom((Class<?>) argument))
                    return (Class<?>) argument;
            }
        }
        return null;
    }
}
