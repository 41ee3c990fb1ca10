/*
 * Reacts to printer status broadcasts: every info string is uploaded as a log, and a failed print
 * flags the last printed dish for a reprint.
 */
package com.jaltavio.kds2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.util.KdsCenter;

import es.dmoral.toasty.Toasty;

public class PrinterReceiver extends BroadcastReceiver {

    public static final String PRINTER_RECEIVER_ACTION = "com.jaltavio.PRINTER_RECEIVER";

    @Override
    public void onReceive(Context context, Intent intent) {
        String info = intent.getStringExtra("info");
        KdsCenter.uploadLog("打印",info);
        // Any message without the completion text counts as a failure. On failure, only a dish
        // still held in KdsUtils.lastPrintedDish is changed.
        if(!info.contains("打印完成")){
            Dish dish = KdsUtils.lastPrintedDish;
            if(dish!=null){
                dish.setIsprint(-1);
                Toasty.error(context, "出品正常，打印失败，请补打").show();
            }
        }
    }
}
