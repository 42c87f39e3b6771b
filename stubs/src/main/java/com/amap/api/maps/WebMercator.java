// Stand-in for the AMap 3D map SDK (com.amap.api.maps): Web Mercator maths shared by the camera,
// the projection and the renderer (256-pixel tiles; the world is 256 * 2^zoom pixels wide).
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

final class WebMercator {
    static final double MAX_LATITUDE = 85.05112878;
    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 20f;

    private WebMercator() {
    }

    static double worldSize(float zoom) {
        return 256.0 * Math.pow(2.0, zoom);
    }

    /** x in [0, 1) from west to east. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** y in [0, 1] from north to south. */
    static double y(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return 90.0 - 360.0 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
    }

    static LatLng toLatLng(double x, double y) {
        return new LatLng(latitude(y), longitude(x));
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** Metres covered by one screen pixel at a latitude and zoom. */
    static double metresPerPixel(double latitude, float zoom) {
        return Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * 6378137.0 / worldSize(zoom);
    }
}
