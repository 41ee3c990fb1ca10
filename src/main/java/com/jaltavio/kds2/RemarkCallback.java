/*
 * Receives the remark chosen in FlavorSelectDialog and writes it to the bound dialog's dish and to
 * each of its union dishes. It then closes that dialog and reports "修改要求" to its callback.
 */
package com.jaltavio.kds2;

import app.support.ResultCallback;
import com.jaltavio.kds2.vo.Dish;

public class RemarkCallback implements ResultCallback {
    private final DishRFDialog dishDialog;

    public RemarkCallback(DishRFDialog dishDialog) {
        this.dishDialog = dishDialog;
    }

    @Override
    public void onSuccess(Object bz) {
        // The result must be a String; the cast throws on any other type.
        DishRFDialog.getDish(this.dishDialog).setBz((String)bz);
        if( DishRFDialog.getDish(this.dishDialog).getUnionItemSize()>0)
            for (Dish union:  DishRFDialog.getDish(this.dishDialog).getUnions())
                union.setBz((String) bz);
        this.dishDialog.getDialog().dismiss();


        DishRFDialog.getCallback(this.dishDialog).onSuccess("修改要求");
    }

    @Override
    public void error(Object errInfo) {

    }

}
