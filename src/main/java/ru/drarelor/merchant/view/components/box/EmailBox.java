/*
 * Compound email input that inflates its own layout, then wires an EditText to a check icon and to
 * two optional callbacks. Validation goes through SystemTools.checkEmail. The icon is shown for a
 * valid address after each edit and when focus leaves the field. An Enter release either reports
 * the address through OnAction or marks the field with an error. OnChange fires on each edit that
 * leaves the text valid. The host context must be an Activity, and the accessor methods rely on
 * the fields that are set during inflation.
 */
package ru.drarelor.merchant.view.components.box;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.utils.SystemTools;

public class EmailBox extends LinearLayout {

    public EmailBox(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private EditText emailEdit;
    private ImageView imgCheck;
    private OnAction onAction;
    private OnChange onChange;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.email_box, this);
        setupViewItems();
    }

    public void setOnAction(OnAction onAction) {
        this.onAction = onAction;
    }

    private void setupViewItems() {
        imgCheck = (ImageView) findViewById(R.id.imgCheck);
        emailEdit = (EditText) findViewById(R.id.edtEmail);
        emailEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean state) {
                // Only losing focus updates the icon; gaining focus leaves it as it is.
                if (!state) {
                    if (SystemTools.checkEmail(getEmail())) {
                        imgCheck.setVisibility(VISIBLE);
                    } else {
                        imgCheck.setVisibility(INVISIBLE);
                    }
                }
            }
        });
        emailEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of Enter is handled; the press and every other key return false
                // and keep their default behaviour.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    boolean isOk = true;
                    // An empty field does not count as an error; only non-empty text that fails
                    // the check gets the localized message.
                    if (emailEdit.getText().toString().length() > 0 && !SystemTools.checkEmail(emailEdit.getText().toString())) {
                        setError(getContext().getString(R.string.email_is_wrong));
                        isOk = false;
                    }
                    if (isOk && emailEdit.getText().length() > 0) {
                        if (onAction != null) {
                            onAction.onExecute(emailEdit.getText().toString());
                        }
                        return true;
                    } else {
                        // An invalid address consumes the key; an empty field lets it pass
                        return !isOk;
                    }
                }
                return false;
            }
        });
        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (SystemTools.checkEmail(getEmail())) {
                    imgCheck.setVisibility(VISIBLE);
                    // This fires on every keystroke that keeps the address valid, so it can run
                    // many times in a row; a change to an invalid address sends no notice.
                    if (onChange != null) {
                        onChange.change();
                    }
                } else {
                    imgCheck.setVisibility(INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Очистка поля
     */
    public void clear() {
        // Setting the text runs the watcher again, which recomputes the icon and may fire
        // OnChange.
        emailEdit.setText("");
    }

    /**
     * Емаил который в данное время введен
     *
     * @return Имеил
     */
    public String getEmail() {
        return this.emailEdit.getText().toString();
    }

    /**
     * Установка ошибки для поля
     */
    public void setError(String error) {
        emailEdit.setError(error);
    }

    /**
     * Установка UI фокуса на поле
     */
    public void emailRequestFocus() {
        emailEdit.requestFocus();
    }

    /**
     * Проверка корректности формата email
     *
     * @return true - корректный
     */
    public boolean isValid() {
        return SystemTools.checkEmail(getEmail());
    }

    public void setChange(OnChange onChange) {
        this.onChange = onChange;
    }
}
