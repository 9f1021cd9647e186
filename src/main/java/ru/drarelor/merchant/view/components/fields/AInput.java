package ru.drarelor.merchant.view.components.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Base text field of the app's forms.
 */
public class AInput extends EditText {

    public AInput(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /// Puts the focus on the field with the cursor after the text
    public void focus() {
        requestFocus();
        // A selection at the text length puts the cursor after the last character.
        setSelection(getText().length());
    }

    public void clear() {
        setText("");
    }
}
