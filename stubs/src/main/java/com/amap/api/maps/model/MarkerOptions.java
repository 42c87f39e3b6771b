// Stand-in for the AMap 3D map SDK (com.amap.api.maps): settings for a new marker.
package com.amap.api.maps.model;

public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    float anchorU = 0.5f;
    float anchorV = 1.0f;
    float zIndex;
    boolean draggable;
    boolean flat;
    boolean gps;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    /** A flat marker lies on the map plane; the 2-D renderer draws it the same. */
    public MarkerOptions setFlat(boolean flat) {
        this.flat = flat;
        return this;
    }

    /** Whether the position is a raw GPS (WGS-84) coordinate. */
    public MarkerOptions setGps(boolean gps) {
        this.gps = gps;
        return this;
    }
}
