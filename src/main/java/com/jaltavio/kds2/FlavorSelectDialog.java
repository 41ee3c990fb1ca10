/*
 * Shows a dialog where the user builds a line of text by typing or by tapping entries in a
 * four-column grid built from DishMgr.shelfLifeList, each tap appending that entry's name. setData
 * must run before the view is created, because onCreateView reads the stored title, starting text
 * and callback only once. The OK button hands the field's current text to the callback and closes
 * the dialog, while the close button closes it without calling back. onStart then centers the
 * window and sizes it to its content.
 */
package com.jaltavio.kds2;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.ResultCallback;

import com.jaltavio.rest.XjkData;
import com.chad.library.adapter.base.BaseQuickAdapter;

public class FlavorSelectDialog extends DialogFragment {
    public final static String TAG = "FlavorSelectDialog";
    public KdsShelfLifeActivity.FoodsAdapter adapter;
    public ResultCallback listener;
    public String searchText = "";
    public EditText searchEdit;
    public String title = "";
    public final int selectMode = 1;

    /**
     * Only stores the values, so nothing on screen changes if the view already exists.
     */
    public void setData(String selectTitle, String text, ResultCallback callback){
        listener = callback;
        title = selectTitle;
        searchText = text;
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
        View view = inflater.inflate(R.layout.dialog_flavor_select, container);
        view.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        // The callback gets the raw field text, including any leading space left by grid taps, and
        // the dialog is dismissed even when no callback is set.
        view.findViewById(R.id.B_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onSuccess(searchEdit.getText().toString());
                getDialog().dismiss();
            }
        });

        // An empty title keeps whatever text the layout gives title_text.
        if(!title.equals("")){
            TextView titleTv = view.findViewById(R.id.title_text);
            titleTv.setText(title);
        }

        searchEdit = (EditText) view.findViewById(R.id.search_edit);
        searchEdit.setText(searchText);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_foods);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 4,RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(gridLayoutManager);
        // The adapter shows the shared DishMgr.shelfLifeList in list order, so a click position
        // indexes that same list in the handler below.
        adapter = new KdsShelfLifeActivity.FoodsAdapter(R.layout.kd_shelf_life_item, DishMgr.shelfLifeList);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (DishMgr.shelfLifeList == null)  return;
                // The list element is wrapped in a ShelfLife only to read its name, which is
                // appended after a space: a field holding "abc" becomes "abc X" after tapping X,
                // and an empty field becomes " X".
                XjkData.ShelfLife shelfLife = new XjkData.ShelfLife(DishMgr.shelfLifeList.get(position));
                searchEdit.setText(searchEdit.getText().toString() + " " + shelfLife.getName());
            }
        });
        recyclerView.setAdapter(adapter);
        return view;
    }



    @Override
    public void onStart() {
        // The window stays non-focusable while super.onStart shows it and the settings below are
        // applied, and it can take focus only once the flag is cleared at the end.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        //去除弹窗默认背景
        super.onStart();
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        DisplayMetrics metrics2 = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics2);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        //沉浸式全屏，隐藏状态栏和导航栏
        window.getDecorView().setSystemUiVisibility(5894);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }


}
