/*
 * Edits a KFilter in a modal dialog. configure must be called before it is shown, because
 * onCreateView reads the filter's desk, food, value and timer into the text fields. OK writes the
 * texts back, sets the command to "timeout" and gives the same filter object to the callback's
 * onSuccess. Cancel calls error with an empty string.
 */
package com.jaltavio.kds2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.support.ResultCallback;

import com.jaltavio.kds2.vo.KFilter;

public class FilterDialog extends DialogFragment {

    public TextView deskView;
    public TextView foodView;
    public TextView valueView;
    public TextView timerView;
    public KFilter filter;
    public ResultCallback callback;
    public Button cancelButton;
    public Button okButton;

    /**
     * Stores references only; the filter object is changed in place when OK is pressed.
     */
    public void configure(KFilter cl,ResultCallback back){
        callback = back;
        filter = cl;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Back presses and outside touches no longer close it, so it closes only through the two
        // buttons.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_filter, container);
        deskView = view.findViewById(R.id.edit_desk);
        foodView = view.findViewById(R.id.edit_food);
        valueView = view.findViewById(R.id.edit_value);
        timerView = view.findViewById(R.id.edit_doing);
        deskView.setText(filter.getDesk());
        foodView.setText(filter.getFood());
        valueView.setText(filter.getValue());
        timerView.setText(filter.getDoTimer());

        cancelButton = view.findViewById(R.id.B_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                // The callback may be null; the dialog still closes.
                if(FilterDialog.this.callback != null)FilterDialog.this.callback.error("");
            }
        });
        okButton = view.findViewById(R.id.B_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FilterDialog.this.filter.setFood(foodView.getText().toString());
                FilterDialog.this.filter.setDesk(deskView.getText().toString());
                // Every OK press sets the command to "timeout" whatever the fields hold.
                FilterDialog.this.filter.setCmd("timeout");
                FilterDialog.this.filter.setValue(valueView.getText().toString());
                FilterDialog.this.filter.setDoTimer(timerView.getText().toString());
                getDialog().dismiss();
                // The dialog is dismissed before the callback runs, and the callback receives the
                // edited filter.
                if(FilterDialog.this.callback != null)FilterDialog.this.callback.onSuccess(FilterDialog.this.filter);
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
