/*
 * Accepts exactly four characters that decrypt the stored hash, which leaves the plain hash in
 * HashStore; any other input clears the field and shows an error. What follows depends on the
 * goHome extra, and CheckUpdate is asked on create.
 */
package ru.drarelor.merchant.view.pages.secure;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.utils.bg.ofd.OFDRegStatusService;
import ru.drarelor.merchant.utils.bg.settings.SyncSettingsService;
import ru.drarelor.merchant.utils.updateapp.CheckUpdate;
import ru.drarelor.merchant.view.AActivity;
import ru.drarelor.merchant.view.components.notify.Notify;

/**
 * PIN entry. With Extras.goHome (app start) a good PIN opens the main menu and starts the
 * background syncs; otherwise the caller gets pin_verified with the "Pin" extra.
 */
public class PinActivity extends AActivity {

    @Override
    protected void create() {
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edit = (EditText) findViewById(R.id.editPin);
                String pin = edit.getText().toString();
                // The length test comes first, so a PIN of the wrong length never reaches
                // decryption.
                if (pin.length() != 4 || !HashStore.check(pin, settings.getEncryptHash())) {
                    edit.setText("");
                    Notify.show(getActivity(), getString(R.string.pin_wrong));
                    return;
                }
                // setUpPin is called before either branch, so it runs on every accepted PIN.
                setUpPin(pin);
                if (getIntent().getBooleanExtra(Extras.goHome, false)) {
                    // Both services get the plain hash as the hash extra; OFDRegStatusService
                    // starts only when the ofd_available boolean resource is true.
                    startService(new Intent(getApplicationContext(), SyncSettingsService.class).putExtra("hash", HashStore.getHash(getActivity())));
                    if (getResources().getBoolean(R.bool.ofd_available))
                        startService(new Intent(getApplicationContext(), OFDRegStatusService.class).putExtra("hash", HashStore.getHash(getActivity())));
                    ViewLocator.goHome(getActivity());
                } else {
                    // The PIN is returned in the Pin extra, the name HashStore.getHash reads from
                    // a screen's intent.
                    setResult(APIResult.pin_verified.code, new Intent().putExtra("Pin", pin));
                    finish();
                }
            }
        });
        CheckUpdate.needUpdate(this);
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected int getLayout() {
        return R.layout.pin_act;
    }

    @Override
    protected String getTopBarTitle() {
        return getString(R.string.pin_title);
    }
}
