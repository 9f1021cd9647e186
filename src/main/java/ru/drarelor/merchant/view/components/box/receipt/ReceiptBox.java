/*
 * Receipt contact box that shows an EmailBox and an APhone together and forwards each contract
 * call to the matching child. getValues always returns two slots, email first and phone second,
 * and a slot is null when its field fails validation.
 */
package ru.drarelor.merchant.view.components.box.receipt;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.view.components.box.Contact;
import ru.drarelor.merchant.view.components.box.EmailBox;
import ru.drarelor.merchant.view.components.box.OnAction;
import ru.drarelor.merchant.view.components.fields.APhone;

public class ReceiptBox extends LinearLayout implements IReceiptBox {

    public ReceiptBox(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private EmailBox emailBox;
    private APhone phoneBox;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.receipt_box, this);
        setupViewItems();
    }

    private void setupViewItems() {
        emailBox = (EmailBox) findViewById(R.id.email);
        // The email box asks for focus as soon as the children are found.
        emailBox.requestFocus();
        phoneBox = (APhone) findViewById(R.id.phone);
    }

    @Override
    public void setOnAction(OnAction action) {
        // Only the email child gets the action, so pressing Enter in the phone field triggers
        // nothing from here.
        emailBox.setOnAction(action);
    }

    @Override
    public boolean emailIsValid() {
        return emailBox.isValid();
    }

    @Override
    public boolean emailIsEmpty() {
        // Emptiness is plain zero length and is separate from validity, so callers can tell an
        // empty field from a malformed one.
        return emailBox.getEmail().length() == 0;
    }

    @Override
    public boolean phoneIsValid() {
        return phoneBox.isValid();
    }

    @Override
    public boolean phoneIsEmpty() {
        return phoneBox.getPhone().length() == 0;
    }

    @Override
    public void emailRequestFocus() {
        emailBox.emailRequestFocus();
    }

    @Override
    public void phoneRequestFocus() {
        phoneBox.phoneRequestFocus();
    }

    @Override
    public void setPhoneError(String msg) {
        phoneBox.setError(msg);
    }

    @Override
    public void setEmailError(String msg) {
        emailBox.setError(msg);
    }

    @Override
    public Contact[] getValues() {
        // Example: a valid email with an empty phone gives {email contact, null}; callers must
        // check each slot for null.
        Contact contactEmail = null;
        if (emailIsValid()) {
            contactEmail = new Contact(emailBox.getEmail(), Contact.Type.EMAIL);
        }
        Contact contactPhone = null;
        if (phoneIsValid()) {
            contactPhone = new Contact(phoneBox.getPhone(), Contact.Type.SMS);
        }
        return new Contact[] {contactEmail, contactPhone};
    }
}
