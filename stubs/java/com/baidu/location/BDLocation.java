// Stand-in for Baidu location's BDLocation: one position fix.
package com.baidu.location;

public class BDLocation {
    private final double mLatitude, mLongitude;

    public BDLocation(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() { return mLatitude; }

    public double getLongitude() { return mLongitude; }
}
