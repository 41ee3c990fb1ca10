/*
 * Shows a non-cancelable two-column grid of KClient entries, passes the tapped entry to the
 * callback and then closes. setData keeps the caller's list itself and sets no callback, while
 * setDataAndListener copies entries into the dialog's own list and sets the callback; either must
 * run before the view is created. While open, the dialog also collects digit keys from a card
 * reader into searchText and, on Enter, closes when the digits equal a staff card in
 * DishMgr.staffList.
 */
package com.jaltavio.kds2;

import android.app.Dialog;
import android.content.DialogInterface;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.support.ResultCallback;

import com.jaltavio.kds2.vo.KClient;
import com.jaltavio.rest.XjkData;
import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.chad.library.adapter.base.listener.OnItemDragListener;

import java.util.ArrayList;
import java.util.List;

public class KClientSelectDialog extends DialogFragment {
    public final static String TAG = "KClientSelectDialog";
    /**
     * Stays null after setData, so a tap then only closes the dialog.
     */
    public ResultCallback listener;
    /**
     * Buffers card digits from key events rather than text shown on screen, and is emptied after
     * each Enter.
     */
    public String searchText = "";
    public String title = "";
    public final int selectMode = 0;
    public List<KClient> clients = new ArrayList<>();

    /**
     * Keeps a reference to the caller's list, not a copy, so a later setDataAndListener clears and
     * refills that same caller list.
     */
    public void setData(String selectTitle, List<KClient> devices){
        listener = null;
        title = selectTitle;
        clients = devices;
    }

    public void setDataAndListener(String selectTitle, List<KClient> devices, ResultCallback callback){
        listener = callback;
        title = selectTitle;
        // The copy is taken before clear so that passing the dialog's own clients list back in
        // does not empty it before addAll reads it.
        List<KClient> copy = new ArrayList<>(devices);
        clients.clear();
        clients.addAll(copy);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Because the dialog is non-cancelable, the back key and outside taps leave it open, and
        // only the close button, a grid tap or a matching card closes it.
        this.setCancelable(false);
        getDialog().setOnKeyListener (new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey (DialogInterface dialog,int keyCode, KeyEvent event){
                //读卡器输入：数字累积，回车时按卡号查找员工
                if(event.getKeyCode()==KeyEvent.KEYCODE_TAB||event.getKeyCode()==KeyEvent.KEYCODE_DEL){
                    return false;
                }
                // Enter is consumed on both down and up, but only the up event checks the buffer.
                // A match needs a non-null staff list and at least three digits, and the buffer is
                // cleared whether or not a card matched.
                if(event.getKeyCode()==KeyEvent.KEYCODE_ENTER){
                    if(event.getAction()==KeyEvent.ACTION_UP){
                        if(DishMgr.staffList != null){
                            if(searchText.length() > 2){
                                for(XjkData.Staff item: DishMgr.staffList){
                                    // The first staff entry with an equal card string closes the
                                    // dialog; the listener takes a KClient, so no Staff goes to it.
                                    if(item.getCard().equals(searchText)){
                                        dismiss();
                                        searchText = "";
                                        return true;
                                    }
                                }
                            }
                        }
                        searchText = "";
                    }

                    return true;
                }
                if (event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9) {
                    if(event.getAction()==KeyEvent.ACTION_UP) {
                        // Key code minus KEYCODE_0 gives a digit from 0 to 9, and adding an int to
                        // a String appends its decimal text, so "12" followed by KEYCODE_7 becomes
                        // "127". The down event is consumed without appending, so each press adds
                        // one digit.
                        searchText += event.getKeyCode() - KeyEvent.KEYCODE_0;
                    }
                    return true;
                }
                if (event.getKeyCode() >= KeyEvent.KEYCODE_NUMPAD_0 && event.getKeyCode() <= KeyEvent.KEYCODE_NUMPAD_9) {
                    if(event.getAction()==KeyEvent.ACTION_UP) {
                        // Keypad digits map the same way from KEYCODE_NUMPAD_0, so either key set
                        // fills the same buffer.
                        searchText += event.getKeyCode() - KeyEvent.KEYCODE_NUMPAD_0;
                    }
                    return true;
                }


                return false;

            }
        });
    }
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //通过dialog去除顶部title
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_chef_select, container);
        view.findViewById(R.id.jd_item_closeTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        if(!title.isEmpty()){
            TextView titleTv = view.findViewById(R.id.select_titleTv);
            titleTv.setText(title);
        }
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_dishs);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2,RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(gridLayoutManager);
        // The adapter wraps the clients list itself, so the click handler's clients.get(position)
        // reads the same list the grid shows.
        KClientSelectDialog.ItemDragAdapter adapter = new KClientSelectDialog.ItemDragAdapter(clients);
        ItemDragAndSwipeCallback mItemDragAndSwipeCallback = new ItemDragAndSwipeCallback(adapter);
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(mItemDragAndSwipeCallback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
        adapter.enableDragItem(mItemTouchHelper);

        adapter.setOnItemDragListener(new OnItemDragListener() {
            @Override
            public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos) {
                BaseViewHolder holder = (BaseViewHolder) viewHolder;
            }

            @Override
            public void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to) {
            }

            @Override
            public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos) {
                BaseViewHolder holder = (BaseViewHolder) viewHolder;
            }
        });

        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // A null entry skips the callback, but every tap still closes the dialog.
                KClient item = clients.get(position);
                if(item != null){
                    if (listener != null) listener.onSuccess(item);
                }
                dismiss();
            }
        });
        recyclerView.setAdapter(adapter);
        return view;
    }



    @Override
    public void onStart() {
        // Clearing the non-focusable flag at the end of onStart lets the window take focus, which
        // it needs to receive the key events that the card-reader listener reads.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        //去除弹窗默认背景
        super.onStart();
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        DisplayMetrics metrics2 = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics2);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // The fixed 380 by 338 size is scaled by scaledDensity, which also includes the user's
        // font scale. At density 2.0 and font scale 1.0 the window is 760 by 676 pixels, and the
        // int cast drops any fraction.
        lp.width = (int)(380*metrics2.scaledDensity);
        lp.height = (int)(338*metrics2.scaledDensity);
        window.setAttributes(lp);
        //沉浸式全屏，隐藏状态栏和导航栏
        window.getDecorView().setSystemUiVisibility(5894);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Binds each KClient's name into the chef item layout, and its draggable base lets the
     * attached touch helper move rows.
     */
    public static class ItemDragAdapter extends BaseItemDraggableAdapter<KClient, BaseViewHolder> {

        public ItemDragAdapter(List data) {
            super(R.layout.kd_chef_item, data);
        }

        @Override
        public void convert(BaseViewHolder helper, KClient item) {
            helper.setText(R.id.jd_item_chefNameTv, item.getName());
        }

    }
}
