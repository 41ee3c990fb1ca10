/*
 * A staff picker dialog: setData or collectStaffs set the title, list and listener before it is
 * shown, onCreateView builds the grid over that list, onActivityCreated takes digit keys from the
 * card reader, and onStart sizes the window. A tap and a card match both go through choose, which
 * reports to the listener when there is one and dismisses. searchText lives across key events and
 * is emptied on each Enter release.
 */
package com.jaltavio.kds2;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.support.ResultCallback;

import com.jaltavio.rest.XjkData;
import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-column, draggable grid of staff. A tap, or a card number typed by the card reader and
 * confirmed with Enter, hands the chosen Staff to the callback and closes the dialog; the close
 * button reports error(""). Dragging reorders the list that setData was given, which
 * KdsUtils.saveXjkCaches then numbers in that order.
 */
public class ChefSelectDialog extends DialogFragment {
    /**
     * With no listener, both a pick and the close button only dismiss the dialog.
     */
    public ResultCallback listener;
    public String searchText = "";
    public String title = "";
    /**
     * The adapter is built over this very list, so a drag moves items inside it and a tap's
     * position indexes its current order.
     */
    public List<XjkData.Staff> staffs = new ArrayList<>();

    /**
     * Shows the caller's own list, so a drag reorders it (none when it is null, as before the staff
     * list has loaded). No item is handed back.
     */
    public void setData(String selectTitle, List<XjkData.Staff> list) {
        // Clearing the listener makes choose and the close button only dismiss, so a reorder-only
        // dialog hands nothing back.
        listener = null;
        title = selectTitle;
        staffs = list == null ? new ArrayList<>() : list;
    }

    /**
     * Shows a copy of the list (none when it is null, as before the staff list has loaded); the
     * chosen Staff goes to callback.onSuccess.
     */
    public void collectStaffs(String selectTitle, List<XjkData.Staff> list, ResultCallback callback) {
        listener = callback;
        title = selectTitle;
        // A copy, so dragging in this dialog never reorders the caller's list.
        staffs = list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public final void choose(XjkData.Staff staff) {
        if (listener != null) listener.onSuccess(staff);
        dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Not cancelable: back and a touch outside do nothing, so only the close button or a pick
        // ends the dialog.
        this.setCancelable(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //读卡器输入：数字累积，回车时按卡号查找员工
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Only the release acts; the press is consumed too. A match needs at least
                    // three digits equal to the staff's card text, and the first match in list
                    // order wins. Example: releases of 1, 2, 3, 4 then Enter give "1234"; with no
                    // staff whose card is "1234" the buffer is just emptied.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        for (XjkData.Staff staff : staffs) {
                            if (searchText.length() > 2 && searchText.equals(staff.getCard())) {
                                searchText = "";
                                choose(staff);
                                return true;
                            }
                        }
                        searchText = "";
                    }
                    return true;
                }
                if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                    // Adding an int to a String appends its decimal text: KEYCODE_7 - KEYCODE_0 is
                    // 7, so "12" becomes "127".
                    if (event.getAction() == KeyEvent.ACTION_UP) searchText += keyCode - KeyEvent.KEYCODE_0;
                    return true;
                }
                if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
                    if (event.getAction() == KeyEvent.ACTION_UP) searchText += keyCode - KeyEvent.KEYCODE_NUMPAD_0;
                    return true;
                }
                // Any other key gets the dialog's default handling.
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature must be requested before the dialog's content is set, which happens
        // after onCreateView returns.
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_chef_select, container);
        view.findViewById(R.id.jd_item_closeTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button reports error with an empty string, telling the caller nothing
                // was picked.
                if (listener != null) listener.error("");
                dismiss();
            }
        });
        if (!title.isEmpty()) {
            ((TextView) view.findViewById(R.id.select_titleTv)).setText(title);
        }
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view_dishs);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2, RecyclerView.VERTICAL, false));
        StaffAdapter adapter = new StaffAdapter(staffs);
        // ItemDragAndSwipeCallback passes drag moves to the adapter, which reorders its data list,
        // that is staffs.
        ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemDragAndSwipeCallback(adapter));
        touchHelper.attachToRecyclerView(recyclerView);
        adapter.enableDragItem(touchHelper);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // staffs and the adapter share one list, so after a drag position still points at
                // the tapped staff.
                choose(staffs.get(position));
            }
        });
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // 380x338 scaled by scaledDensity, which includes the user's font scale; at scaledDensity
        // 1.5 the window is 570x507 px.
        lp.width = (int) (380 * metrics.scaledDensity);
        lp.height = (int) (338 * metrics.scaledDensity);
        window.setAttributes(lp);
    }

    /**
     * Each grid card shows only the staff's name.
     */
    public static class StaffAdapter extends BaseItemDraggableAdapter<XjkData.Staff, BaseViewHolder> {

        public StaffAdapter(List<XjkData.Staff> data) {
            super(R.layout.kd_chef_item, data);
        }

        @Override
        public void convert(BaseViewHolder helper, XjkData.Staff item) {
            helper.setText(R.id.jd_item_chefNameTv, item.getName());
        }
    }
}
