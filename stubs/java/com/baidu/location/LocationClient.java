// Stand-in for Baidu location's LocationClient: no Baidu server; start() reports the platform's last known fix, or null when there is none.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context mContext;
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private boolean mStarted;

    public LocationClient(Context context) { mContext = context; }

    /**
     * The option is ignored here, unlike Baidu's client, which applies its mode, coordinate type
     * and scan span.
     */
    public void setLocOption(LocationClientOption option) {}

    public void registerLocationListener(BDLocationListener listener) { mListeners.add(listener); }

    public void unRegisterLocationListener(BDLocationListener listener) { mListeners.remove(listener); }

    /**
     * A single fix is reported here; Baidu's client keeps reporting at the option's scan span.
     */
    public void start() {
        mStarted = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mStarted) return;
                Location fix = lastKnown();
                BDLocation location = fix == null ? null : new BDLocation(fix.getLatitude(), fix.getLongitude());
                for (BDLocationListener l : new ArrayList<BDLocationListener>(mListeners)) l.onReceiveLocation(location);
            }
        });
    }

    public void stop() { mStarted = false; }

    private Location lastKnown() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }
}
