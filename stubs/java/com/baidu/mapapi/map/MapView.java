// Stand-in for Baidu map's MapView: no native map; a plain panel that names the area it is asked to show.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLngBounds;

import java.util.Locale;

public class MapView extends TextView {
    private final BaiduMap mMap = new BaiduMap(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xDD, 0xE8, 0xD0));
        setTextColor(Color.rgb(0x33, 0x33, 0x33));
        setGravity(Gravity.CENTER);
    }

    void show(LatLngBounds b) {
        setText(String.format(Locale.US, "%.4f, %.4f", (b.southwest.latitude + b.northeast.latitude) / 2,
                (b.southwest.longitude + b.northeast.longitude) / 2));
    }

    public BaiduMap getMap() { return mMap; }

    public void showZoomControls(boolean show) {}

    public void showScaleControl(boolean show) {}

    /**
     * These lifecycle calls do nothing here; Baidu's MapView uses them to pause, resume and free
     * its native map.
     */
    public void onResume() {}

    public void onPause() {}

    public void onDestroy() {}
}
