// Stand-in for AMap's DrivingRouteOverlay (in no served jar): start and end markers and the path's line on the served AMap.
package com.amap.api.maps.overlay;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;

import java.util.ArrayList;
import java.util.List;

public class DrivingRouteOverlay {
    private final AMap mAMap;
    private final List<LatLng> mPoints = new ArrayList<LatLng>();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private Polyline mLine;

    public DrivingRouteOverlay(Context context, AMap amap, DrivePath path, LatLonPoint start, LatLonPoint end) {
        mAMap = amap;
        mPoints.add(latLng(start));
        for (DriveStep step : path.getSteps()) for (LatLonPoint p : step.getPolyline()) mPoints.add(latLng(p));
        mPoints.add(latLng(end));
    }

    private static LatLng latLng(LatLonPoint p) { return new LatLng(p.getLatitude(), p.getLongitude()); }

    public void addToMap() {
        mLine = mAMap.addPolyline(new PolylineOptions().addAll(mPoints).width(12).color(Color.BLUE));
        for (LatLng p : new LatLng[]{mPoints.get(0), mPoints.get(mPoints.size() - 1)}) {
            Marker marker = mAMap.addMarker(new MarkerOptions().position(p));
            if (marker != null) mMarkers.add(marker);
        }
    }

    public void removeFromMap() {
        if (mLine != null) mLine.remove();
        mLine = null;
        for (Marker marker : mMarkers) marker.remove();
        mMarkers.clear();
    }

    public void zoomToSpan() {
        LatLngBounds.Builder b = LatLngBounds.builder();
        for (LatLng p : mPoints) b.include(p);
        mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 50));
    }
}
