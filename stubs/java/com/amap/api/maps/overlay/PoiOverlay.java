// Stand-in for AMap's PoiOverlay (in no served jar): one marker per POI on the served AMap.
package com.amap.api.maps.overlay;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiOverlay {
    private final AMap mAMap;
    private final List<PoiItem> mPois;
    private final List<Marker> mMarkers = new ArrayList<Marker>();

    public PoiOverlay(AMap amap, List<PoiItem> pois) {
        mAMap = amap;
        mPois = pois;
    }

    public void addToMap() {
        for (PoiItem poi : mPois) {
            Marker marker = mAMap.addMarker(new MarkerOptions().title(poi.getTitle()).snippet(poi.getSnippet())
                    .position(new LatLng(poi.getLatLonPoint().getLatitude(), poi.getLatLonPoint().getLongitude())));
            if (marker != null) mMarkers.add(marker);
        }
    }

    public void removeFromMap() {
        for (Marker marker : mMarkers) marker.remove();
        mMarkers.clear();
    }

    public void zoomToSpan() {
        if (mPois.isEmpty()) return;
        LatLngBounds.Builder b = LatLngBounds.builder();
        for (PoiItem poi : mPois) b.include(new LatLng(poi.getLatLonPoint().getLatitude(), poi.getLatLonPoint().getLongitude()));
        mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 5));
    }
}
