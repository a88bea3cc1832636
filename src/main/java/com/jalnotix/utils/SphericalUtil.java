/*
 * Turns a centre and a distance into a latitude and longitude bounding box. One shared computation
 * feeds both calculateBounds overloads, which wrap its four numbers in the com.amap and com.baidu
 * map model types.
 */
package com.jalnotix.utils;

/**
 * Geometry on the earth's sphere.
 */
public class SphericalUtil {

    private static final double EARTH_RADIUS = 6371009;

    /**
     * The [south, west, north, east] corners, in degrees, of the square whose sides lie the given
     * distance (m) from the centre.
     */
    private static double[] bounds(double latitude, double longitude, double meters) {
        // Arc length over radius gives the angle: 1000 m is about 0.009 degrees of latitude.
        double dLat = Math.toDegrees(meters / EARTH_RADIUS);
        // A degree of longitude shrinks with cos(latitude), so at 60° the same distance spans
        // twice the latitude offset.
        double dLng = Math.toDegrees(meters / (EARTH_RADIUS * Math.cos(Math.toRadians(latitude))));
        return new double[] {latitude - dLat, longitude - dLng, latitude + dLat, longitude + dLng};
    }

    public static com.amap.api.maps.model.LatLngBounds calculateBounds(com.amap.api.maps.model.LatLng center, double meters) {
        double[] b = bounds(center.latitude, center.longitude, meters);
        return new com.amap.api.maps.model.LatLngBounds(new com.amap.api.maps.model.LatLng(b[0], b[1]),
                new com.amap.api.maps.model.LatLng(b[2], b[3]));
    }

    public static com.baidu.mapapi.model.LatLngBounds calculateBounds(com.baidu.mapapi.model.LatLng center, double meters) {
        double[] b = bounds(center.latitude, center.longitude, meters);
        // Built from the south-west and north-east corners as the two included points.
        return new com.baidu.mapapi.model.LatLngBounds.Builder().include(new com.baidu.mapapi.model.LatLng(b[0], b[1]))
                .include(new com.baidu.mapapi.model.LatLng(b[2], b[3])).build();
    }
}
