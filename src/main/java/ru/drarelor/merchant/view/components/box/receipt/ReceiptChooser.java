/*
 * Receipt contact picker where two buttons switch between an email EditText and an APhone field,
 * only one of which is shown at a time. Switching clears the field being hidden and recolours both
 * buttons to mark the chosen channel. getValues reads only the visible field and returns a
 * one-slot array. The other checks in the interface work on either field whatever its visibility.
 * Email validation calls SystemTools.checkEmail directly on the raw text.
 */
package ru.drarelor.merchant.view.components.box.receipt;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.utils.SystemTools;
import ru.drarelor.merchant.view.components.box.Contact;
import ru.drarelor.merchant.view.components.box.OnAction;
import ru.drarelor.merchant.view.components.fields.APhone;

public class ReceiptChooser extends LinearLayout implements IReceiptBox {

    public ReceiptChooser(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private EditText emailEdit;
    private APhone phoneEdit;
    private Button btnSms;
    private Button btnEmail;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.receipt_chooser, this);
        setupViewItems();
    }

    private void setupViewItems() {
        emailEdit = (EditText) findViewById(R.id.edtEmail);
        phoneEdit = (APhone) findViewById(R.id.edtPhone);
        btnSms = (Button) findViewById(R.id.phone);
        // btnEmail is assigned just below; the listener reads it only on a click, after
        // setupViewItems has returned, so it is set by then.
        btnSms.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSms.setTextColor(Color.parseColor("#ff436b"));
                btnEmail.setTextColor(Color.parseColor("#DDDDDD"));
                // Clearing the hidden field leaves no stale entry behind if the user switches
                // back.
                emailEdit.getText().clear();
                emailEdit.setVisibility(GONE);
                phoneEdit.setVisibility(VISIBLE);
                phoneEdit.requestFocus();
            }
        });
        btnEmail = (Button) findViewById(R.id.email);
        btnEmail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                btnEmail.setTextColor(Color.parseColor("#ff436b"));
                btnSms.setTextColor(Color.parseColor("#DDDDDD"));
                phoneEdit.clear();
                phoneEdit.setVisibility(GONE);
                emailEdit.setVisibility(VISIBLE);
                emailEdit.requestFocus();
            }
        });
    }

    @Override
    public void setOnAction(final OnAction action) {
        // Each call replaces any earlier key listener on the field. It must come after inflation,
        // because emailEdit is set there.
        emailEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    if (action != null) {
                        // The raw text is passed without validation, even when it is empty or
                        // malformed.
                        action.onExecute(emailEdit.getText().toString());
                    }
                }
                // Returning false lets Enter go on to its default handling after the action runs.
                return false;
            }
        });
    }

    @Override
    public boolean emailIsValid() {
        return SystemTools.checkEmail(emailEdit.getText().toString());
    }

    @Override
    public boolean phoneIsEmpty() {
        return phoneEdit.getPhone().length() == 0;
    }

    @Override
    public boolean phoneIsValid() {
        return phoneEdit.isValid();
    }

    @Override
    public boolean emailIsEmpty() {
        return emailEdit.getText().length() == 0;
    }

    @Override
    public void emailRequestFocus() {
        emailEdit.requestFocus();
    }

    @Override
    public void phoneRequestFocus() {
        phoneEdit.requestFocus();
    }

    @Override
    public void setPhoneError(String msg) {
        phoneEdit.setError(msg);
    }

    @Override
    public void setEmailError(String msg) {
        emailEdit.setError(msg);
    }

    @Override
    public Contact[] getValues() {
        Contact contact = null;
        // The choice follows email visibility: a hidden email field means the phone path. Example:
        // the phone field shown with a valid number gives {SMS contact}; with an invalid number it
        // gives {null}.
        if (emailEdit.getVisibility() == VISIBLE) {
            if (emailIsValid()) {
                contact = new Contact(emailEdit.getText().toString(), Contact.Type.EMAIL);
            }
        } else {
            if (phoneEdit.isValid()) {
                contact = new Contact(phoneEdit.getPhone(), Contact.Type.SMS);
            }
        }
        return new Contact[] {contact};
    }
}
