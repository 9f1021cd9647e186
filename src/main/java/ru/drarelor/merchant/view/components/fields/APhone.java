package ru.drarelor.merchant.view.components.fields;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * Phone number field; the number is taken as its digits, valid when there are 11 of them
 * (country code included).
 */
public class APhone extends AInput {

    public APhone(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_PHONE);
    }

    public void setValue(String phone) {
        setText(PhoneFormatter.format(phone));
    }

    /// The digits of the number entered
    public String getPhone() {
        // Every non-digit goes: "+7 (123) 456-78-90" gives "71234567890".
        return getText().toString().replaceAll("\\D", "");
    }

    public boolean isValid() {
        // Counts digits only, so formatting characters do not matter.
        return getPhone().length() == 11;
    }

    public void phoneRequestFocus() {
        requestFocus();
    }
}
