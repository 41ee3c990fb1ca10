/*
 * Shows one dish in a dialog whose layout, buttons and window size depend on the mode given to
 * setup, and reports the user's choice to the caller's ResultCallback as a fixed text label. setup
 * must run before the fragment is shown, because onCreateView reads dish and mode.
 * onActivityCreated adds a key listener that gathers digits from a key device, and onStart sizes
 * the window. Most action buttons first dismiss the dialog and then call onSuccess if a callback
 * is set. The remark button instead opens a FlavorSelectDialog, whose RemarkCallback writes the
 * chosen remark back and closes this dialog.
 */
package com.jaltavio.kds2;

import android.app.Dialog;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.support.ResultCallback;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.util.KdsCenter;

import java.text.Format;
import java.text.SimpleDateFormat;

/**
 * 菜品操作对话框
 */
public class DishRFDialog extends DialogFragment {
    /**
     * These mode values pick the layout in onCreateView, the buttons wired in its switch, and the
     * window size in onStart. An unlisted value falls back to the dialog_dish layout but, since
     * the switch has no default, wires no action buttons.
     */
    public static final int MODE_BILL=0;
    public static final int MODE_RISE=1;
    public static final int MODE_DESK=2;
    public static final int MODE_OVER=3;
    public static final int MODE_LITE=4;
    /**
     * Null until setup runs; onCreateView then returns the bare layout with no data and no
     * listeners, not even close.
     */
    public Dish dish;
    public Button buttonRisePre;
    public Button buttonRiseMain;
    public Button buttonRiseEnd;
    public Button buttonRise;
    public Button buttonAllRise;
    public  ResultCallback callback;

    /**
     * Digits typed since the last Enter key-up; every Enter key-up clears it, whether or not it
     * held a positive number.
     */
    public String keyBuffer="";
    public int mode=0;
    /**
     * Seeded from dish.getQty() in setup and overwritten only by the increase and decrease taps.
     * Text typed straight into the field reaches it only on the next tap.
     */
    public float quantity=0F;

    /**
     * dish must be non-null here, since getQty is called on it at once.
     */
    public void setup(Dish dish, int mode, ResultCallback callback){
        this.callback=callback;
        this.mode=mode;
        this.dish=dish;
        quantity=dish.getQty();
    }



    /**
     * Reads the field, then adds one, capped at the dish quantity. With dish qty 5: field "3"
     * gives 4; "4.5" is >= 4 so it becomes 5; "7" is also clamped down to 5.
     */
    public final void increaseQty(EditText editText, View v) {
        quantity=KdsCenter.parseFloatOrZero(editText.getText().toString());
        if(quantity>=( dish.getQty()-1F))
            quantity=dish.getQty();
        else
            quantity++;
        editText.setText(KdsCenter.formatNumber(Float.valueOf(quantity)));
    }

    /**
     * Subtracts one but never goes below 1: field "3" gives 2, "1.5" is < 2 so it becomes 1. No
     * upper bound is applied here.
     */
    public final void decreaseQty(EditText editText, View v) {
        quantity=KdsCenter.parseFloatOrZero(editText.getText().toString());
        if(quantity<2F)
            quantity=1F;
        else
            quantity--;
        editText.setText(KdsCenter.formatNumber(Float.valueOf(quantity)));
    }


    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

        // Back and outside taps cannot close the dialog, so only its own buttons and the key
        // listener dismiss it.
        setCancelable(false);


        // digits typed by a key device are collected; Enter with a positive number completes the dish
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false lets Tab and Delete keep their default handling.
                if(event.getKeyCode()==KeyEvent.KEYCODE_TAB||event.getKeyCode()==KeyEvent.KEYCODE_DEL)
                    return false;

                if(event.getKeyCode()==KeyEvent.KEYCODE_ENTER)
                {
                    // Down events are consumed but ignored, so one press submits once. Buffer "12"
                    // is 12 > 0, so the dialog closes and "完成" is sent. An empty buffer or "0"
                    // sends nothing. The parsed number itself is not passed on; only whether it is
                    // positive matters.
                    if(event.getAction()==KeyEvent.ACTION_UP) {
                        final long deskNum = KdsCenter.parseLongOrZero(keyBuffer);
                        if(deskNum>0L) {
                            DishRFDialog.this.getDialog().dismiss();
                            if(DishRFDialog.getCallback(DishRFDialog.this)!=null)
                                DishRFDialog.getCallback(DishRFDialog.this).onSuccess("完成");
                        }
                        keyBuffer="";
                    }
                    return true;

                }
                if(event.getKeyCode()>=KeyEvent.KEYCODE_0 && event.getKeyCode()<=KeyEvent.KEYCODE_9)
                {
                    final KeyEvent key = event;
                    final int code=key.getKeyCode();

                    if(event.getAction()==KeyEvent.ACTION_UP)
                        keyBuffer+=(code-KeyEvent.KEYCODE_0);
                    return true;
                }
                if(event.getKeyCode()>=KeyEvent.KEYCODE_NUMPAD_0 && event.getKeyCode()<=KeyEvent.KEYCODE_NUMPAD_9)
                {
                    final KeyEvent key = event;
                    final int code=key.getKeyCode();

                    if(event.getAction()==KeyEvent.ACTION_UP)
                        keyBuffer+=(code-KeyEvent.KEYCODE_NUMPAD_0);
                    return true;
                }
                // Any other key falls through to default handling.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is removed here because window features must be requested before the dialog's
        // content is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View rootView=null;
        if(this.mode==MODE_BILL){
           // This one account value gets the larger bill layout; onStart gives it a larger window
           // to match.
           if(KdsCenter.account .equals("47104078")) {
               rootView=inflater.inflate(R.layout.kd_bill_item_large, container);
           }else{
               rootView = inflater.inflate(R.layout.kd_bill_item, container);
           }
        }else if(this.mode==MODE_DESK){
            rootView = inflater.inflate(R.layout.dialog_desk, container);
        }else if(this.mode==MODE_OVER){
            rootView = inflater.inflate(R.layout.dialog_over_dish, container);
        }else if(this.mode==MODE_LITE){
            rootView = inflater.inflate(R.layout.dialog_dish_lite, container);
        }else {
            rootView = inflater.inflate(R.layout.dialog_dish, container);
        }
        if(dish==null)
            return rootView;
        int dishStateTxtColor=KdsUtils.getDishFsColorRes(dish);

        // Only the people and serial views are null-checked below, so every layout must contain
        // the desk name, dish name, count, memo, state and time views.
        TextView tab_desknameTxt =  rootView.findViewById(R.id.jd_item_desknameTv);
        TextView tab_dishNameTv =  rootView.findViewById(R.id.jd_item_dishNameTv);
        TextView tab_dishQtyTxt =  rootView.findViewById(R.id.jd_item_dishCountTv);
        TextView tab_snTxt =  rootView.findViewById(R.id.jd_item_snTv);
        TextView tab_peopleTxt =  rootView.findViewById(R.id.jd_item_peopleTv);

        if(tab_peopleTxt!=null)
            tab_peopleTxt.setText(dish.getPerson()+"人");

        if(tab_snTxt!=null) {
            // Example: id 7, bill id "B1", empty waiter gives "( 7 )  单号 : B1".
            String txt = "( " + dish.getId() + " )";
            if (!dish.getBillid().equals(""))
                txt +=  "  单号 : " + dish.getBillid();
            if(!dish.getWaiter().equals(""))
                txt=txt+ "  服务员: " + dish.getWaiter();
            tab_snTxt.setText(txt);
        }

        tab_desknameTxt.setText(dish.getDesk());
        String txtDishName=dish.getName().trim();
        // One trailing comma is stripped only when the name has more than one character: "鱼,"
        // becomes "鱼", but a lone "," stays. A non-empty kw is then joined with a comma, giving
        // for example "鱼,辣".
        if(txtDishName.length()>1&&txtDishName.substring(txtDishName.length()-1).equals(","))
            txtDishName=txtDishName.substring(0,txtDishName.length()-1);
        tab_dishNameTv.setText(dish.getKw().equals("")? txtDishName:txtDishName+","+dish.getKw());

        // A zero quantity shows an empty count rather than "x 0".
        if(dish.getQty()==0F)
            tab_dishQtyTxt.setText("");
        else
            tab_dishQtyTxt.setText("x "+dish.getQtyUnit());

        // If the remark contains "价格:0.00" anywhere, the whole remark is hidden, not just that
        // part.
        if(!dish.getBz().contains("价格:0.00")) {
            ((TextView) rootView.findViewById(R.id.jd_item_memoTv)).setText(dish.getBz());

        }else{
            ((TextView) rootView.findViewById(R.id.jd_item_memoTv)).setText("");
        }


        // Bill mode shows the cooking duration in minutes, or "--:--" when it is 0. Other modes
        // show getTime() instead and append ":" plus the take time to the state text when it is
        // present.
        String cookingTime=( dish.getDuration())==0? "--:--":(dish.getDuration())+"分钟";
        String dishState=dish.getFsStr();
        if(mode!=MODE_BILL) {
            cookingTime = dish.getTime();
            if(!dish.getTake_time().equals("")) {
                dishState = dishState + ":" + dish.getTake_time();
            }
        }
        ((TextView)rootView.findViewById(R.id.jd_item_dishStateTv)).setText(dishState);


        ((TextView)rootView.findViewById(R.id.jd_item_timeTv)).setText(cookingTime);

        ((TextView)rootView.findViewById(R.id.jd_item_dishStateTv)).setTextColor(
                getResources().getColor(dishStateTxtColor)
        );

        ((TextView)rootView.findViewById(R.id.jd_item_desknameTv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the desk name or the state text only dismisses; the callback receives
                // nothing.
                DishRFDialog.this.getDialog().dismiss();
            }
        });

        rootView.findViewById(R.id.jd_item_dishStateTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DishRFDialog.this.getDialog().dismiss();
            }
        });


        // Bill and desk modes wire no action buttons here. Rise and lite share the same wiring, so
        // both layouts need every id looked up below without a null check.
        switch (this.mode){
            case MODE_BILL:
                break;
            case MODE_RISE:
            case MODE_LITE:
                buttonRisePre = rootView.findViewById(R.id.button_rise_pre);
                buttonRiseMain = rootView.findViewById(R.id.button_rise_main);
                buttonRiseEnd= rootView.findViewById(R.id.button_rise_end);
                buttonRise = rootView.findViewById(R.id.button_rise);
                buttonAllRise = rootView.findViewById(R.id.button_allrise);

                // Labels follow fs. The click handlers re-read fs when clicked to choose "起"/"叫"
                // or "整桌起"/"整桌等", so label and result agree while fs is unchanged.
                if(dish.getFs()==1){
                    buttonRise.setText("起菜");
                    buttonAllRise.setText("整桌起");

                }else{
                    buttonRise.setText("等叫");
                    buttonAllRise.setText("整桌等");
                }



                buttonRise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DishRFDialog.this.getDialog().dismiss();
                        // The null check guards the whole nested if-else.
                        if(DishRFDialog.getCallback(DishRFDialog.this)!=null)
                            if(DishRFDialog.getDish(DishRFDialog.this).getFs()==1)
                                DishRFDialog.getCallback(DishRFDialog.this).onSuccess("起");
                            else
                                DishRFDialog.getCallback(DishRFDialog.this).onSuccess("叫");
                    }
                });

                buttonAllRise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DishRFDialog.this.getDialog().dismiss();
                        if(DishRFDialog.getCallback(DishRFDialog.this)!=null)
                            if(DishRFDialog.getDish(DishRFDialog.this).getFs()==1)
                                DishRFDialog.getCallback(DishRFDialog.this).onSuccess("整桌起");
                            else
                                DishRFDialog.getCallback(DishRFDialog.this).onSuccess("整桌等");
                    }
                });



                rootView.findViewById(R.id.button_hurry).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DishRFDialog.this.getDialog().dismiss();
                        if(DishRFDialog.getCallback(DishRFDialog.this)!=null)
                            DishRFDialog.getCallback(DishRFDialog.this).onSuccess("催");
                    }
                });
                rootView.findViewById(R.id.button_allhurry).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DishRFDialog.this.getDialog().dismiss();
                        if(DishRFDialog.getCallback(DishRFDialog.this)!=null)
                            DishRFDialog.getCallback(DishRFDialog.this).onSuccess("整桌催");
                    }
                });
                // Only the visibility depends on frontSn; the listener below is attached either
                // way.
                if (KdsCenter.frontSn.equals("TC"))
                    rootView.findViewById(R.id.button_alldone).setVisibility(View.GONE);
                rootView.findViewById(R.id.button_alldone).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DishRFDialog.this.getDialog().dismiss();
                        if(DishRFDialog.getCallback(DishRFDialog.this)!=null)
                            DishRFDialog.getCallback(DishRFDialog.this).onSuccess("菜已上齐");
                    }
                });

                final EditText editText=rootView.findViewById(R.id.jd_item_qtyEdt) ;

                // The field shows getQtyStr(), while the quantity field was seeded from getQty()
                // in setup.
                editText.setText(dish.getQtyStr());
                rootView.findViewById(R.id.jd_item_incTv).setOnClickListener(v-> increaseQty(editText, v));
                rootView.findViewById(R.id.jd_item_decTv).setOnClickListener(v-> decreaseQty(editText, v));


                // Sends the same "完成" as Enter in the key listener. The edited quantity is not
                // part of the result; it stays only in the public quantity field.
                rootView.findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DishRFDialog.this.getDialog().dismiss();
                        if(DishRFDialog.getCallback(DishRFDialog.this)!=null)
                            DishRFDialog.getCallback(DishRFDialog.this).onSuccess("完成");

                    }
                });
                // The pre, main and end buttons map to sendRiseCold, sendRiseHot and sendRiseMain
                // in that order. Layouts may leave these buttons out.
                if(buttonRisePre!=null)
                    buttonRisePre.setOnClickListener(v-> sendRiseCold(v));


                if(buttonRiseMain!=null)
                    buttonRiseMain.setOnClickListener(v-> sendRiseHot(v));

                if(buttonRiseEnd!=null)
                    buttonRiseEnd.setOnClickListener(v-> sendRiseMain(v));

                Button sendRequestBtn= rootView.findViewById(R.id.button_request);
                if(sendRequestBtn!=null){
                    // This dialog stays open until RemarkCallback closes it.
                    sendRequestBtn.setOnClickListener(v->showRemarkDialog(v));
                }
                rootView.findViewById(R.id.button_bill).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DishRFDialog.this.getDialog().dismiss();
                        if(DishRFDialog.getCallback(DishRFDialog.this)!=null)
                            DishRFDialog.getCallback(DishRFDialog.this).onSuccess("总单");
                    }
                });
                break;
            case MODE_OVER:
                // doing_time and done_time are formatted as epoch milliseconds in the device's
                // default time zone. A non-empty chef name is appended after a tab.
                Format formatter = new SimpleDateFormat("HH:mm:ss");
                String producedTxt = "开始时间：" + formatter.format(Long.valueOf(this.dish.getDoing_time())) + "\n完成时间：" + formatter.format(Long.valueOf(this.dish.getDone_time()));
                if (!dish.getChef().equals(""))
                    producedTxt = producedTxt + "\t     制作厨师：" + this.dish.getChef();
                ((TextView) rootView.findViewById(R.id.jd_item_overTxtTv)).setText(producedTxt);
                // Overrides the state text set earlier with "已完成" when the dish is DONE.
                if (dish.getState()==Dish.Status.DONE)
                    ((TextView) rootView.findViewById(R.id.jd_item_dishStateTv)).setText("已完成");
                else
                    ((TextView) rootView.findViewById(R.id.jd_item_dishStateTv)).setText(dish.getFsStr());
                rootView.findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DishRFDialog.this.getDialog().dismiss();
                        if(DishRFDialog.getCallback(DishRFDialog.this)!=null)
                            DishRFDialog.getCallback(DishRFDialog.this).onSuccess("补打");
                    }
                });
                rootView.findViewById(R.id.button_revert).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DishRFDialog.this.getDialog().dismiss();
                        if(DishRFDialog.getCallback(DishRFDialog.this)!=null)
                            DishRFDialog.getCallback(DishRFDialog.this).onSuccess("撤回");
                    }
                });
                // Over mode sends the same "总单" as rise mode's bill button.
                rootView.findViewById(R.id.button_bill).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DishRFDialog.this.getDialog().dismiss();
                        if(DishRFDialog.getCallback(DishRFDialog.this)!=null)
                            DishRFDialog.getCallback(DishRFDialog.this).onSuccess("总单");
                    }
                });
                break;
            case MODE_DESK:
                break;
        }
        // The close button is optional in the layouts.
        View closeBtn=rootView.findViewById(R.id.jd_item_closeTv);
        if(closeBtn!=null)
            closeBtn.setOnClickListener(v->close(v));
        return rootView;
    }



    /**
     * Like every other action, dismisses first and then reports its label if a callback is set.
     */
    private void sendRiseCold(View v) {
        getDialog().dismiss();
        if(callback!=null)
            callback.onSuccess("起凉菜");
    }
    private void sendRiseHot(View v) {
        getDialog().dismiss();
        if(callback!=null)
            callback.onSuccess("起热菜");

    }
    private void sendRiseMain(View v) {
        getDialog().dismiss();
        if(callback!=null)
            callback.onSuccess("起主食");

    }
    /**
     * Dismisses without any callback.
     */
    public final void close(View v){
        getDialog().dismiss();
    }

    /**
     * Passes the current remark and a RemarkCallback bound to this dialog. The new dialog is shown
     * through the activity's fragment manager, so this fragment must still be attached.
     */
    private void showRemarkDialog(View v){
        FlavorSelectDialog frag = new FlavorSelectDialog();
        frag.setData("选择",dish.getBz(),new RemarkCallback(this));
        frag.show(getActivity().getSupportFragmentManager(), "DishDialogFragment");
    }

    /**
     * onLayout is empty, so children are never positioned; key dispatch is left to the superclass.
     */
    public static class FragmenLayoutView extends android.view.ViewGroup{

        public FragmenLayoutView(Context context) {
            super(context);
        }

        @Override
        public void onLayout(boolean changed, int l, int t, int r, int b) {

        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            return super.dispatchKeyEvent(event);
        }
    }


    /**
     * Static accessors let the anonymous listeners and RemarkCallback reach the dish and the
     * callback.
     */
    public static Dish getDish(DishRFDialog dialog) {
        return dialog.dish;
    }

    public static ResultCallback getCallback(DishRFDialog dialog) {
        return dialog.callback;
    }


    @Override
    public void onStart() {
        // The window is made non-focusable before super.onStart shows it and is made focusable
        // again at the end. The dialog therefore appears without taking focus while the immersive
        // flags below are applied, keeping the system bars hidden.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE ,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE );
        super.onStart();
        Window window=this.getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics dm=new DisplayMetrics();
        WindowManager.LayoutParams layoutParams=window.getAttributes();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        layoutParams.gravity=Gravity.CENTER;
        // Sizes are in scaled dp. At scaledDensity 2, this account's bill view is 1800×1580 px and
        // the default is 1200 px wide with wrapped height. Lite mode wraps both dimensions.
        if(this.mode==MODE_BILL&&KdsCenter.account.equals("47104078")){
            layoutParams.width=(int)(900*dm.scaledDensity);
            layoutParams.height=(int)(790*dm.scaledDensity);
            window.setAttributes(layoutParams);
        }else if(this.mode==MODE_LITE){
            layoutParams.width=WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height=WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }
        else{
            layoutParams.width=(int)(600*dm.scaledDensity);
            layoutParams.height=WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }



        // Hides the status and navigation bars in sticky immersive mode, so a swipe shows them
        // only briefly.
        window.getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |View.SYSTEM_UI_FLAG_LAYOUT_STABLE |View.SYSTEM_UI_FLAG_FULLSCREEN |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE );
    }
}
