/*
 * Digit-only text field whose value is read back as the raw string, so empty input gives an empty
 * string, not a number.
 */
package ru.drarelor.merchant.view.components.fields;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * Field for a whole number (digits only).
 */
public class NumberInput extends AInput {

    public NumberInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public String getValue() {
        return getText().toString();
    }
}
