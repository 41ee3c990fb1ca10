/*
 * View holder with one extra helper that colors a view by id and returns itself so calls can be
 * chained.
 */
package com.jaltavio.kds2.holder;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;

import androidx.annotation.ColorInt;
import androidx.annotation.IdRes;
import androidx.core.view.ViewCompat;

import com.chad.library.adapter.base.BaseViewHolder;

public class ButtonViewHolder extends BaseViewHolder {
    public ButtonViewHolder(View itemView) {
        super(itemView);
    }

    // buttons get a background tint, other views a plain background color
    public BaseViewHolder setBackgroundOrTint(@IdRes int viewId, @ColorInt int color) {
        View view = getView(viewId);
        // A Button is tinted through ColorStateList.valueOf, which uses one color for every state,
        // so pressed and disabled states look the same. Any other view, including a null one,
        // reaches the else branch.
        if (view instanceof Button) {
            ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
        } else {
            view.setBackgroundColor(color);
        }
        return this;
    }
}
