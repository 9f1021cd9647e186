package ru.drarelor.merchant.view.pages.secure;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.view.AActivity;
import ru.drarelor.merchant.view.components.notify.Notify;

/**
 * Sets the PIN after activation: the PIN, entered twice, encrypts the hash the server gave.
 * The activation gets success_activation with the "Pin" extra; an app user then goes to the
 * main menu, an external caller gets the result.
 */
public class SetupPinActivity extends AActivity {

    @Override
    protected void create() {
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not trimmed, so a space makes the PIN fail the four-digit check.
                String pin = ((EditText) findViewById(R.id.editPin)).getText().toString();
                if (!checkNewPin(getActivity(), pin, ((EditText) findViewById(R.id.editPin2)).getText().toString()))
                    return;
                try {
                    // The PIN is the key for the hash; on failure nothing below runs, so CheckPin
                    // stays off and no result is set.
                    HashStore.save(getActivity(), pin, settings.getEncryptHash());
                } catch (Exception e) {
                    Logger.log(e);
                    Notify.show(getActivity(), getString(R.string.unknown_error));
                    return;
                }
                settings.setUp(Settings.Key.CheckPin, true);
                // The result is set before either exit, so an external caller gets the PIN too.
                setResult(APIResult.success_activation.code, new Intent().putExtra("Pin", pin));
                // Both spellings of the extra mark an external caller.
                if (getIntent().hasExtra("packageName") || getIntent().hasExtra("PackageName"))
                    finish();
                else
                    ViewLocator.goHome(getActivity());
            }
        });
    }

    /**
     * A new PIN must have 4 digits and be entered the same twice; otherwise the user is told.
     */
    static boolean checkNewPin(Activity activity, String pin, String pin2) {
        // Exactly four characters, each 0–9; the format is checked first, so a bad PIN is reported
        // as such even when the two entries differ.
        if (!pin.matches("\\d{4}")) {
            Notify.show(activity, activity.getString(R.string.pin_must_be_4_digits));
            return false;
        }
        if (!pin.equals(pin2)) {
            Notify.show(activity, activity.getString(R.string.pins_do_not_match));
            return false;
        }
        return true;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected int getLayout() {
        return R.layout.setup_pin_act;
    }

    @Override
    protected String getTopBarTitle() {
        return getString(R.string.setup_pin_title);
    }
}
