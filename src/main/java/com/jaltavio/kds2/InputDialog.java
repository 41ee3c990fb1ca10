/*
 * Shows a numeric keypad dialog that builds a digit string and reports it through a
 * ResultCallback. onCreate wires the layout's buttons and shows the incoming value, as asterisks
 * when masked. It then empties value, so key presses build a fresh entry that replaces what was
 * shown. onKeyPressed appends digits or a single decimal point, or removes the last character, and
 * redraws the field each time. Every outcome button closes the dialog before calling the callback,
 * and clearMode and allowAll are read only in onCreate, so they must be set before the dialog is
 * first shown.
 */
package com.jaltavio.kds2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.support.ResultCallback;

import java.util.Collections;

public class InputDialog extends Dialog {
    // need to check null
    public Context context;
    public String title = "";

    /**
     * Holds the initial text until onCreate, then the typed entry; onKeyPressed calls methods on
     * it, which works because onCreate resets it to an empty string.
     */
    public String value;

    /**
     * When true the dot key is ignored, limiting entry to whole numbers.
     */
    public boolean noDecimal = false;

    /**
     * Read in onCreate: true makes the extra button report "0" through onClearClicked, false makes
     * it report "99" through onAllClicked.
     */
    public boolean clearMode = false;

    /**
     * When false, onCreate also hides the extra button, and onAllClicked then reports nothing.
     */
    public boolean allowAll = true;   //是否 可以输入全部

    public ResultCallback callback;

    /**
     * When true the field shows one asterisk per entered character, and OK returns value instead
     * of the field text.
     */
    public boolean masked = false;

    public EditText numberField;
    public TextView titleView;
    public Button button0,button1,button2,button3,button4,button5,button6,button7,button8,button9;
    public Button clearButton;

    /**
     * Shared by the digit, dot and backspace buttons; onKeyPressed tells them apart by view id.
     */
    public View.OnClickListener keyListener = view -> onKeyPressed(view);
    /**
     * Maps the pressed key to a suffix; backspace and a repeated dot leave the suffix empty, so
     * the final append changes nothing but the field is still redrawn. Example: on an empty entry,
     * dot gives "0.", then 5 gives "0.5", and backspace gives "0." again.
     */
    public final void onKeyPressed(View view) {
        String appender = "";
        if (view.getId() == R.id.B0) {
            appender = "0";
        } else if (view.getId() == R.id.B1) {
            appender = "1";
        } else if (view.getId() == R.id.B2) {
            appender = "2";
        } else if (view.getId() == R.id.B3) {
            appender = "3";
        } else if (view.getId() == R.id.B4) {
            appender = "4";
        } else if (view.getId() == R.id.B5) {
            appender = "5";
        } else if (view.getId() == R.id.B6) {
            appender = "6";
        } else if (view.getId() == R.id.B7) {
            appender = "7";
        } else if (view.getId() == R.id.B8) {
            appender = "8";
        } else if (view.getId() == R.id.B9) {
            appender = "9";
        } else if (view.getId() == R.id.B_dot) {
            if (noDecimal) {
                // Returns before redrawing, so the field stays as it was.
                return;
            }
            if (!value.contains(".")) {
                if (value.length() == 0) {
                    appender = "0.";
                } else {
                    appender = ".";
                }
            }
        } else if (view.getId() == R.id.B_bs1) {
            if (value.length() > 0) {
                // backspace
                value = value.substring(0, value.length()-1);
            }
        }
        value += appender;

        // Redraws the whole field from value, so the initial text shown by onCreate disappears on
        // the first key press.
        if (masked) {
            String mask = String.join("", Collections.nCopies(value.length(), "*"));
            numberField.setText(mask);
        } else {
            numberField.setText(value);
        }

    }

    /**
     * Closes the dialog and reports "0" whatever has been typed.
     */
    public final void onClearClicked(View view) {
        dismiss();
        callback.onSuccess("0");
    }

    /**
     * Closes the dialog in every case but reports "99" only when allowAll is set.
     */
    public final void onAllClicked(View view) {
        dismiss();
        if (allowAll) {
            callback.onSuccess("99");
        }
    }

    /**
     * The masked field holds only asterisks, so the entry comes from value, which is empty if no
     * key was pressed; unmasked, the field text is returned, which is still the initial value when
     * nothing was typed.
     */
    public final void onOkClicked(View view) {
        dismiss();
        if (masked) {
            callback.onSuccess(value);
        } else {
            String newValue = numberField.getText().toString();
            callback.onSuccess(newValue);
        }

    }

    /**
     * Uses cancel rather than dismiss so a registered cancel listener runs, then reports failure
     * with an empty message.
     */
    public final void onCancelClicked(View view) {
        cancel();
        callback.error("");
    }

    /**
     * The callback must be set, here or through the field, before any outcome button is pressed.
     */
    public InputDialog(Context context) {
        super(context, R.style.dialog_theme);
        this.context = context;
    }
    public InputDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    public InputDialog(Context context, boolean cancelable,
                       DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public InputDialog(Context context, ResultCallback callback) {
        super(context, R.style.dialog_theme);
        this.context = context;
        this.callback = callback;
    }

    public InputDialog(Context context, String title, String value, ResultCallback callback) {
        super(context, R.style.dialog_theme);
        this.context = context;
        this.callback = callback;
        this.title = title;
        this.value = value;
    }

    public InputDialog(Context context, String title, String value, boolean allowAll, ResultCallback callback) {
        super(context, R.style.dialog_theme);
        this.context = context;
        this.callback = callback;
        this.title = title;
        this.value = value;
        this.allowAll = allowAll;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_number_enter);

        button0 = (Button) findViewById(R.id.B0);
        button1 = (Button) findViewById(R.id.B1);
        button2 = (Button) findViewById(R.id.B2);
        button3 = (Button) findViewById(R.id.B3);
        button4 = (Button) findViewById(R.id.B4);
        button5 = (Button) findViewById(R.id.B5);
        button6 = (Button) findViewById(R.id.B6);
        button7 = (Button) findViewById(R.id.B7);
        button8 = (Button) findViewById(R.id.B8);
        button9 = (Button) findViewById(R.id.B9);

        clearButton = (Button) findViewById(R.id.B_bs);
        if (allowAll) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.INVISIBLE);
        }
        if (clearMode) {
            clearButton.setText("沽清");
            clearButton.setOnClickListener(view -> onClearClicked(view));
        } else {
            clearButton.setText("全部");
            clearButton.setOnClickListener(view -> onAllClicked(view));
        }

        findViewById(R.id.B_bs1).setOnClickListener(keyListener);
        findViewById(R.id.B_dot).setOnClickListener(keyListener);
        findViewById(R.id.B_ok).setOnClickListener(view -> onOkClicked(view));
        findViewById(R.id.B_cancel).setOnClickListener(view -> onCancelClicked(view));

        numberField= (EditText) findViewById(R.id.numField);
        // The null check covers constructors that never set value; an unmasked null is passed
        // straight to setText.
        if (masked && value != null) {
            numberField.setText(String.join("", Collections.nCopies(value.length(), "*")));
        } else {
            numberField.setText(value);
        }
        // Reset so typing starts a new entry instead of extending the initial one.
        value = "";

        titleView = (TextView) findViewById(R.id.number_title);
        titleView.setText(title);

        // 禁用弹出输入法
        numberField.setFocusableInTouchMode(false);

        button0.setOnClickListener(keyListener);
        button1.setOnClickListener(keyListener);
        button2.setOnClickListener(keyListener);
        button3.setOnClickListener(keyListener);
        button4.setOnClickListener(keyListener);
        button5.setOnClickListener(keyListener);
        button6.setOnClickListener(keyListener);
        button7.setOnClickListener(keyListener);
        button8.setOnClickListener(keyListener);
        button9.setOnClickListener(keyListener);

        super.onCreate(savedInstanceState);
    }
}
