/*
 * A started service that subscribes to every enabled location provider in onStartCommand and
 * passes each fix to LocationUtils.save, which replaces the stored last location. onDestroy
 * unsubscribes the same listener.
 */
package ru.drarelor.merchant.geo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Listens for location fixes while it runs and stores each one for LocationUtils.
 */
public class LocationService extends Service implements LocationListener {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getProviders(true)) {
            try {
                // Asks for at most one update a minute, and only after a move of 100 metres.
                // Requesting again with the same listener and provider replaces the earlier
                // request.
                manager.requestLocationUpdates(provider, 60000, 100, this);
            } catch (SecurityException e) {
                // no location permission: nothing to listen to
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, so listening
        // resumes.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationUtils.save(this, location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so binding to this service gives clients no interface.
        return null;
    }
}
