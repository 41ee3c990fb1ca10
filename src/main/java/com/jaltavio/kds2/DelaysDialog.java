/*
 * Shows a list of dishes in a dialog that the user cannot cancel, and closes it when a positive
 * number is typed on a hardware keyboard and confirmed with Enter. setData must run before the
 * view is created, because onCreateView hands the stored list to the adapter and the key listener
 * reports through the stored callback. The key listener added in onActivityCreated collects digit
 * keys in inputBuffer, and Enter parses and then resets it. onStart centres the window and either
 * fixes its size or wraps its content, depending on sizeMode.
 */
package com.jaltavio.kds2;

import android.app.Dialog;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.ResultCallback;
import com.jaltavio.kds2.holder.DelayItemAdapter;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.util.KdsCenter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class DelaysDialog extends DialogFragment {
    public ResultCallback listener;
    public List<Dish> dishes;
    /**
     * A value of 0 gives a fixed window size in onStart; any other value, including this default
     * of 1, wraps the content.
     */
    public int sizeMode = 1;

    public void setData(List<Dish> dishes, ResultCallback rc) {
        this.listener = rc;
        this.dishes = dishes;
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);
        // Back and outside taps no longer close the dialog, so it closes only through the close
        // view or the Enter path below.
        this.setCancelable(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Tab and Delete are returned unhandled so default handling still gets them;
                // Delete does not remove digits from inputBuffer.
                if (event.getKeyCode() == KeyEvent.KEYCODE_TAB || event.getKeyCode() == KeyEvent.KEYCODE_DEL)
                    return false;
                // Both the down and up events of Enter are consumed, but only the up event acts:
                // typing 1, 2, Enter parses "12" to 12, which is above zero, so the dialog closes
                // and the callback fires. A buffer that parses to zero leaves the dialog open, and
                // the buffer is cleared either way.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        long nn = KdsCenter.parseLongOrZero(inputBuffer);
                        if (nn > 0) {
                            getDialog().dismiss();
                            if (listener != null) listener.onSuccess("完成");
                        }
                        inputBuffer = "";
                    }
                    return true;
                }
                if (event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9) {

                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // The key code offset gives the digit, e.g. KEYCODE_7 minus KEYCODE_0 is
                        // 7, and string concatenation appends "7"; only key-up adds, so each press
                        // adds one digit.
                        inputBuffer += event.getKeyCode() - KeyEvent.KEYCODE_0;
                    }
                    return true;
                }
                if (event.getKeyCode() >= KeyEvent.KEYCODE_NUMPAD_0 && event.getKeyCode() <= KeyEvent.KEYCODE_NUMPAD_9) {

                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // Numpad digits map the same way from their own contiguous key code range.
                        inputBuffer += event.getKeyCode() - KeyEvent.KEYCODE_NUMPAD_0;
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Holds the digits typed since the last Enter; only the key listener reads and writes it.
     */
    public String inputBuffer = "";

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //去掉Dialog默认的Title
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = inflater.inflate(R.layout.dialog_delaylist, container);

        root.findViewById(R.id.jd_item_closeTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        RecyclerView recyclerView = root.findViewById(R.id.recycler_view_dishs);
        GridLayoutManager layoutManager2 = new GridLayoutManager(getContext(), 1, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager2);

        // Rows come from the list stored by setData.
        BaseQuickAdapter<Dish, BaseViewHolder> mAdapter = new DelayItemAdapter(R.layout.kd_bill_deskitem_tairyo, dishes);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

            }
        });
        recyclerView.setAdapter(mAdapter);


        return root;
    }

    @Override
    public void onStart() {
        // The window is kept unfocusable while super.onStart() shows it and made focusable again
        // at the end of this method, so it can then receive the key events handled in
        // onActivityCreated.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.onStart();
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;

        if (sizeMode == 0) {
            // With sizeMode 0 the size scales with scaledDensity: at 2.0 the window is 1800 by
            // 1580 pixels.
            lp.width = (int) (dm.scaledDensity * 900);//设置Dialog宽度
            lp.height = (int) (dm.scaledDensity * 790);//设置Dialog高度
            window.setAttributes(lp);
        } else {
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);

        }
        window.getDecorView().setSystemUiVisibility(0x00001706);

        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
