// Stand-in for the AMap 3D map SDK (com.amap.api.maps): a circle kept by the map in memory.
package com.amap.api.maps.model;

/**
 * Every property is fixed when the circle is made, whereas the SDK's Circle also has setters such
 * as setCenter and setRadius.
 */
public final class Circle {
    private final OverlayHost host;
    private final LatLng center;
    private final double radius;
    private final int fillColor;
    private final int strokeColor;
    private final float strokeWidth;
    private final float zIndex;
    private volatile boolean removed;

    /** Made by AMap.addCircle. */
    public Circle(OverlayHost host, CircleOptions options) {
        this.host = host;
        this.center = options.center;
        this.radius = options.radius;
        this.fillColor = options.fillColor;
        this.strokeColor = options.strokeColor;
        this.strokeWidth = options.strokeWidth;
        this.zIndex = options.zIndex;
    }

    public LatLng getCenter() {
        return center;
    }

    /** Radius in metres. */
    public double getRadius() {
        return radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            host.overlayRemoved(this);
        }
    }
}
