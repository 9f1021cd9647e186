/*
 * Numeric field that accepts a decimal separator and passes its full text to one listener after
 * every edit, including text set from code.
 */
package ru.drarelor.merchant.view.components.fields;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * Field for an amount with a fractional part; reports every change of its text to the listener.
 */
public class NumberDecimalInput extends AInput {

    public interface OnNumberDecimalInputListener {
        void onChange(String newValue);
    }

    private OnNumberDecimalInputListener listener;

    public NumberDecimalInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Runs after each change, so the listener gets the whole new text rather than the
            // changed part; with no listener set, changes are ignored.
            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null)
                    listener.onChange(s.toString());
            }
        });
    }

    /**
     * Only one listener is kept; a later call replaces it and null stops the reports.
     */
    public void setOnInputListener(OnNumberDecimalInputListener listener) {
        this.listener = listener;
    }
}
