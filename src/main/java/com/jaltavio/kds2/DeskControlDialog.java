/*
 * Shows one dish's desk, name, count, note, state and time above a list of its related dishes, and
 * turns button presses into named actions passed to a DeskActionListener. setData stores the dish,
 * mode and listener and must run before the view is created; with no dish the layout is shown
 * unbound. Each action button dismisses the dialog and reports an action string with a null dish
 * and zero quantity. Tapping a list row opens a DishRFDialog, whose result is reported with that
 * row's dish and that dialog's quantity. A hardware-keyboard digit buffer reports a completion
 * action on Enter, and mode chooses the colouring, the time text and the window size.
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
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.ResultCallback;
import com.jaltavio.kds2.holder.BillItemAdapter;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.util.KdsCenter;
import com.chad.library.adapter.base.BaseQuickAdapter;

public class DeskControlDialog extends DialogFragment {
    /**
     * Static, so all instances share it and it stays set after this dialog closes; it holds the
     * last row tapped, and the DishRFDialog result is reported for it.
     */
    public static Dish selectedDish;
    /**
     * Holds the digits typed since the last Enter; the key listener fills and clears it.
     */
    public String inputBuffer = "";

    public interface DeskActionListener {
        /**
         * For the button actions, dish is null and quantity is 0; row actions pass the tapped dish
         * and the quantity from DishRFDialog.
         */
        void onAction(Dish dish, String action, float quantity);
    }

    public DeskActionListener listener;
    public Dish dish;
    /**
     * A value of 0 colours the dish name, shows elapsed minutes and fixes the window size; any
     * other value shows the dish time with the take time and wraps the content.
     */
    public int mode = 0;

    public void setData(Dish dish, int mode, DeskActionListener l) {
        this.listener = l;
        this.mode = mode;
        this.dish = dish;
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);
        // Back and outside taps cannot close the dialog.
        this.setCancelable(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_TAB || event.getKeyCode() == KeyEvent.KEYCODE_DEL)
                    return false;
                // Only key-up acts, while both events are consumed: typing 3 then Enter gives "3",
                // which parses to 3, so the dialog closes and the listener gets the completion
                // action with a null dish and quantity 0. A buffer that parses to zero leaves the
                // dialog open, and the buffer is cleared either way.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        long nn = KdsCenter.parseLongOrZero(inputBuffer);
                        if (nn > 0) {
                            getDialog().dismiss();
                            if (listener != null) listener.onAction(null, "完成", 0);
                        }
                        inputBuffer = "";
                    }
                    return true;
                }
                if (event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9) {

                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // KEYCODE_4 minus KEYCODE_0 is 4, which string concatenation appends as
                        // "4"; the numpad keys below use their own range in the same way.
                        inputBuffer += event.getKeyCode() - KeyEvent.KEYCODE_0;
                    }
                    return true;
                }
                if (event.getKeyCode() >= KeyEvent.KEYCODE_NUMPAD_0 && event.getKeyCode() <= KeyEvent.KEYCODE_NUMPAD_9) {

                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        inputBuffer += event.getKeyCode() - KeyEvent.KEYCODE_NUMPAD_0;
                    }
                    return true;
                }
                return false;
            }
        });
    }

    public TextView snView;
    public TextView deskNameView;
    public TextView dishNameView;
    public TextView dishCountView;

    public Button raisePreButton;
    public Button raiseButton;
    public Button allRaiseButton;
    public Button allWaitButton;
    public BillItemAdapter adapter;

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
        View root = inflater.inflate(R.layout.dialog_desk, container);
        // Without a dish no text or listeners are bound, so setData must be called before the
        // dialog is shown.
        if (dish == null) return root;
        // This colour resource is taken from the dish; the state text always uses it, and the name
        // uses it only in mode 0.
        int rsColor = KdsUtils.getDishFsColorRes(dish);
        deskNameView = root.findViewById(R.id.jd_item_desknameTv);
        dishNameView = root.findViewById(R.id.jd_item_dishNameTv);
        dishCountView = root.findViewById(R.id.jd_item_dishCountTv);
        snView = root.findViewById(R.id.jd_item_snTv);
        // Only this lookup is null-checked; the other lookups assume the layout contains those
        // views.
        if (snView != null) snView.setText("单号：" + dish.getBillid());

        if (mode == 0) {
            dishNameView.setTextColor(getResources().getColor(rsColor));

        }
        deskNameView.setText(dish.getDesk());
        dishNameView.setText(dish.getName() + dish.getKw());
        // A zero quantity shows no count; otherwise a quantity of 2, for example, shows "x "
        // followed by getQtyStr().
        if (dish.getQty().floatValue() == 0)
            dishCountView.setText("");
        else
            dishCountView.setText("x " + dish.getQtyStr());
        // A note containing the literal "价格:0.00" is hidden entirely rather than shown.
        if (!dish.getBz().contains("价格:0.00")) {
            TextView view = root.findViewById(R.id.jd_item_memoTv);
            view.setText(dish.getBz());
        } else {
            TextView view = root.findViewById(R.id.jd_item_memoTv);
            view.setText("");
        }

        // Mode 0 shows elapsed minutes, e.g. a duration of 12 gives "12分钟", and shows "--:--" for
        // 0. Other modes replace this with getTime() and append ":" plus the take time to the
        // state text when the take time is non-empty.
        String time = (dish.getDuration() == 0) ? "--:--" : dish.getDuration() + "分钟";
        String fsStr = dish.getFsStr();
        if (mode != 0) {
            time = dish.getTime();
            if (!dish.getTake_time().equals(""))
                fsStr += ":" + dish.getTake_time();
        }

        TextView view = root.findViewById(R.id.jd_item_dishStateTv);
        view.setText(fsStr);

        TextView timeView = root.findViewById(R.id.jd_item_timeTv);
        timeView.setText(time);

        view.setTextColor(getResources().getColor(rsColor));
        // Tapping the desk name or the state text closes the dialog like the close view does,
        // without notifying the listener.
        deskNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });
        root.findViewById(R.id.jd_item_dishStateTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });
        root.findViewById(R.id.jd_item_closeTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });
        raisePreButton = root.findViewById(R.id.button_raise_pre);
        raiseButton = root.findViewById(R.id.button_raise);
        allRaiseButton = root.findViewById(R.id.button_allrise);
        allWaitButton = root.findViewById(R.id.button_allwait);
        // Each action button dismisses the dialog first, then reports its fixed action string with
        // a null dish and zero quantity; with a null listener the dialog just closes.
        raisePreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                if (listener != null) listener.onAction(null, "起凉菜", 0);
            }
        });
        raiseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                if (listener != null) listener.onAction(null, "起热菜", 0);
            }
        });
        allRaiseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                if (listener != null) listener.onAction(null, "整桌起", 0);
            }
        });
        allWaitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                if (listener != null) listener.onAction(null, "整桌等", 0);
            }
        });
        root.findViewById(R.id.button_hurry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                if (listener != null) listener.onAction(null, "催", 0);
            }
        });
        root.findViewById(R.id.button_allhurry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                if (listener != null) listener.onAction(null, "整桌催", 0);
            }
        });
        root.findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                if (listener != null) listener.onAction(null, "菜已上齐", 0);
            }
        });

        RecyclerView recyclerView = root.findViewById(R.id.recycler_view_dishs);
        GridLayoutManager layoutManager2 = new GridLayoutManager(getContext(), 1, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager2);

        // The adapter gets the list from one call, while the click handler indexes a second call
        // by position, so getUnionsOrderByTime must return the same order both times.
        adapter = new BillItemAdapter(R.layout.kd_bill_deskitem_tairyo, dish.getUnionsOrderByTime());
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Stored in the static field so that the DishRFDialog callback below reports the
                // row that was tapped.
                selectedDish = dish.getUnionsOrderByTime().get(position);
                // Redraws every row after the selection changes.
                DeskControlDialog.this.adapter.notifyDataSetChanged();
                DishRFDialog dishDialog = new DishRFDialog();
                // Mode 4 is passed unchanged to DishRFDialog. On success, its string result and
                // its quantity field are forwarded together with the tapped dish; on either
                // outcome, dismiss() is then called.
                dishDialog.setup(selectedDish, 4, new ResultCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        listener.onAction(selectedDish, (String) o, dishDialog.quantity);
                        dismiss();
                    }

                    @Override
                    public void error(Object o) {
                        dismiss();
                    }
                });
                // Shown through the hosting activity's fragment manager rather than this
                // fragment's own child manager.
                dishDialog.show(getActivity().getSupportFragmentManager(), "DishDialogFragment");
            }
        });
        recyclerView.setAdapter(adapter);
        return root;
    }

    @Override
    public void onStart() {
        // The window is kept unfocusable while super.onStart() shows it and made focusable again
        // at the end, so the key listener can receive keys afterwards.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.onStart();
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;

        if (mode == 0) {
            // In mode 0 the size follows scaledDensity: at 1.5 it is 1350 by 1185 pixels.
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
