package ru.drarelor.merchant.view.components.fields;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * Field for a short numeric code (such as the last digits of a card); it can be made read-only
 * and reports each change of its text to the listener.
 */
public class IInput extends AInput {

    private OnCodeInputListener listener;

    public IInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged also runs for setValue and clear, so the listener hears changes
                // made in code too.
                if (listener != null)
                    listener.onChanged(s.toString());
            }
        });
    }

    public void setValue(String value) {
        setText(value);
    }

    /**
     * Without focusability there is no typing or keyboard. setValue still changes the text.
     */
    public void setEditable(boolean editable) {
        setFocusable(editable);
        setFocusableInTouchMode(editable);
        setCursorVisible(editable);
    }

    public void setCodeInputListener(OnCodeInputListener listener) {
        this.listener = listener;
    }
}
