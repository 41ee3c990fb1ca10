/*
 * Backs a RecyclerView with the items KDS_2_App.createSampleItems(20) returns. It shows each
 * item's text on both a label and a button, and lets callers insert or remove single rows,
 * notifying each change so only that row animates.
 */
package com.jaltavio.kds2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Random;

public class SampleRecyclerAdapter extends RecyclerView.Adapter<SampleRecyclerAdapter.ViewHolder> {

	private final ArrayList<TextHolder> items = KDS_2_App.createSampleItems(20);

	/**
	 * position must lie in 0..size-1 or ArrayList.remove throws; notifying after the removal keeps
	 * the view in step with the list.
	 */
	public void removeItem(int position) {
		items.remove(position);
		// 通知删除操作
		notifyItemRemoved(position);
	}

	/**
	 * position may range from 0 to size; the label gets a random suffix from 0 to 9999, e.g.
	 * 新的列表项42.
	 */
	public void insertItem(int position) {
		TextHolder item = new TextHolder("新的列表项" + new Random().nextInt(10000));
		items.add(position, item);
		// 通知插入动作
		notifyItemInserted(position);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_basic_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
		final TextHolder item = items.get(position);
		ViewHolder.getTextView(holder).setText(item.getText());
		ViewHolder.getButton(holder).setText(item.getText());

		// 将数据保存在itemView 的Tag 中
		holder.itemView.setTag(item);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		private final TextView textView;
		public final Button button;

		public ViewHolder(View view) {
			super(view);
			textView = (TextView) view.findViewById(R.id.textViewSample);
			button = (Button) view.findViewById(R.id.button2);
		}

		/**
		 * These static accessors return views that the constructor looked up once with
		 * findViewById.
		 */
		public static TextView getTextView(ViewHolder holder) {
			return holder.textView;
		}

		public static Button getButton(ViewHolder holder) {
			return holder.button;
		}

	}
}
