package com.quabelix.android.helpers;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * A LocationListener that ignores every callback. Subclasses override only the callbacks they
 * need, for example onLocationChanged; a plain instance just keeps a provider registration alive.
 */
public class LocationAdapter implements LocationListener {

    @Override
    public void onLocationChanged(Location location) {
        // ignore this tracker
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // ignore this tracker
    }

    @Override
    public void onProviderEnabled(String provider) {
        // ignore this tracker
    }

    @Override
    public void onProviderDisabled(String provider) {
        // ignore this tracker
    }
}
