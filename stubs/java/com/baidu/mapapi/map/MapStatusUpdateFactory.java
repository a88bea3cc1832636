// Stand-in for Baidu map's MapStatusUpdateFactory.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdateFactory {
    /**
     * Width and height are ignored here, unlike Baidu's, which fits the bounds to that size.
     */
    public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds, int width, int height) { return new MapStatusUpdate(bounds); }
}
