// Stand-in for Baidu map's BaiduMap: no tiles; it keeps the area asked for, which the stand-in MapView names.
package com.baidu.mapapi.map;

public class BaiduMap {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final MapView mView;
    private final UiSettings mUiSettings = new UiSettings();

    BaiduMap(MapView view) { mView = view; }

    public UiSettings getUiSettings() { return mUiSettings; }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        mView.post(new Runnable() {
            @Override
            public void run() { callback.onMapLoaded(); }
        });
    }

    public void animateMapStatus(MapStatusUpdate update) { mView.show(update.mBounds); }
}
