package com.jalnotix.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known position, from GPS or else the network; 0, 0 when there is none or
 * location access is not granted.
 */
public class GPSTracker {

    private Location mLocation;

    public GPSTracker(Context context) {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            mLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (mLocation == null) {
                mLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception e) {
        }
    }

    public double getLatitude() {
        return mLocation == null ? 0 : mLocation.getLatitude();
    }

    public double getLongitude() {
        return mLocation == null ? 0 : mLocation.getLongitude();
    }
}
