// Stand-in for the AMap 3D map SDK (com.amap.api.maps): a polyline kept by the map in memory.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final OverlayHost host;
    private volatile List<LatLng> points;
    private final float width;
    private final int color;
    private final float zIndex;
    private volatile boolean visible = true;
    private volatile boolean removed;

    /** Made by AMap.addPolyline; the options' points are copied. */
    public Polyline(OverlayHost host, PolylineOptions options) {
        this.host = host;
        this.points = new ArrayList<LatLng>(options.points);
        this.width = options.width;
        this.color = options.color;
        this.zIndex = options.zIndex;
    }

    /** A copy of the points. */
    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    /** Replaces all points with a copy of the given list. */
    public void setPoints(List<LatLng> points) {
        this.points = points == null ? new ArrayList<LatLng>() : new ArrayList<LatLng>(points);
        host.overlayChanged();
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        host.overlayChanged();
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            host.overlayRemoved(this);
        }
    }
}
