/*
 * Checks the old PIN against the stored encrypted hash, which also keeps the plain hash in
 * HashStore, then validates the new PIN through SetupPinActivity.checkNewPin and stores the hash
 * again encrypted with it. The screen closes only after a successful save.
 */
package ru.drarelor.merchant.view.pages.secure;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.view.AActivity;
import ru.drarelor.merchant.view.components.notify.Notify;

/**
 * Changes the PIN from the settings: the old PIN opens the hash, which the new one encrypts.
 */
public class ChangePinActivity extends AActivity {

    @Override
    protected void create() {
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPin = ((EditText) findViewById(R.id.editOldPin)).getText().toString();
                String pin = ((EditText) findViewById(R.id.editPin)).getText().toString();
                // This check must succeed before the save below, since getHash there returns the
                // plain hash that this check has just kept.
                if (!HashStore.check(oldPin, settings.getEncryptHash())) {
                    Notify.show(getActivity(), getString(R.string.pin_wrong));
                    return;
                }
                if (!SetupPinActivity.checkNewPin(getActivity(), pin, ((EditText) findViewById(R.id.editPin2)).getText().toString()))
                    return;
                // If encryption or storing throws, the error is logged and the screen stays open
                // so the user can try again.
                try {
                    HashStore.save(getActivity(), pin, HashStore.getHash(getActivity()));
                } catch (Exception e) {
                    Logger.log(e);
                    Notify.show(getActivity(), getString(R.string.unknown_error));
                    return;
                }
                Notify.show(getActivity(), getString(R.string.pin_changed));
                finish();
            }
        });
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected int getLayout() {
        return R.layout.change_pin_act;
    }

    @Override
    protected String getTopBarTitle() {
        return getString(R.string.change_pin_title);
    }
}
