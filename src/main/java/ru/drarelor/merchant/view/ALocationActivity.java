package ru.drarelor.merchant.view;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.view.components.dialogs.ConfirmAlert;

/**
 * Base of the screens that use the device location: asks for location to be turned on, and tells
 * a subclass when the system recreates it.
 */
public abstract class ALocationActivity extends AActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // restore runs only when a saved state exists, that is, on recreation.
        if (savedInstanceState != null) restore();
    }

    /**
     * Called after create() when the screen is recreated from a saved state.
     */
    protected void restore() {
    }

    /**
     * Offers the location settings when no location provider is on.
     */
    protected void needLocationSettingsDialog() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being on is enough.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            return;
        ConfirmAlert.show(getString(R.string.attention), getString(R.string.location_is_off), getString(R.string.ok),
                getString(R.string.cancel), new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }, new Handler(), this);
    }
}
