// Stand-in for Baidu map's MapStatusUpdate: the area the map is to show.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
    final LatLngBounds mBounds;

    MapStatusUpdate(LatLngBounds bounds) { mBounds = bounds; }
}
