// Stand-in for the AMap 3D map SDK (com.amap.api.maps): a camera change made by CameraUpdateFactory.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

/**
 * Holds one of three kinds of change and works out the new position itself in applyTo; any other
 * kind leaves the camera as it was, while the SDK's factory also offers kinds such as zoomTo and
 * newCameraPosition.
 */
public final class CameraUpdate {
    static final int CHANGE_LATLNG = 1;
    static final int ZOOM_BY = 2;
    static final int LATLNG_BOUNDS = 3;

    final int kind;
    final LatLng latLng;
    final float amount;
    final LatLngBounds bounds;
    final int paddingLeft;
    final int paddingRight;
    final int paddingTop;
    final int paddingBottom;

    CameraUpdate(int kind, LatLng latLng, float amount, LatLngBounds bounds,
                 int paddingLeft, int paddingRight, int paddingTop, int paddingBottom) {
        this.kind = kind;
        this.latLng = latLng;
        this.amount = amount;
        this.bounds = bounds;
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;
    }

    /** Fitting bounds needs the map's size in pixels. */
    boolean needsSize() {
        return kind == LATLNG_BOUNDS;
    }

    CameraPosition applyTo(CameraPosition current, int width, int height) {
        switch (kind) {
            case CHANGE_LATLNG:
                return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
            case ZOOM_BY:
                return new CameraPosition(current.target, WebMercator.clampZoom(current.zoom + amount),
                        current.tilt, current.bearing);
            case LATLNG_BOUNDS:
                return fitBounds(width, height);
            default:
                return current;
        }
    }

    /**
     * The largest zoom at which the bounds fit inside the map minus the padding, centred in the
     * padded area. Tilt and bearing go back to 0.
     */
    private CameraPosition fitBounds(int width, int height) {
        double west = WebMercator.x(bounds.southwest.longitude);
        double east = WebMercator.x(bounds.northeast.longitude);
        double north = WebMercator.y(bounds.northeast.latitude);
        double south = WebMercator.y(bounds.southwest.latitude);
        double spanX = Math.abs(east - west);
        double spanY = Math.abs(south - north);
        double availableW = Math.max(1, width - paddingLeft - paddingRight);
        double availableH = Math.max(1, height - paddingTop - paddingBottom);

        float zoom;
        if (spanX <= 0 && spanY <= 0) {
            zoom = WebMercator.MAX_ZOOM;
        } else {
            double zx = spanX > 0 ? log2(availableW / (spanX * 256.0)) : Double.MAX_VALUE;
            double zy = spanY > 0 ? log2(availableH / (spanY * 256.0)) : Double.MAX_VALUE;
            zoom = WebMercator.clampZoom((float) Math.min(zx, zy));
        }
        double world = WebMercator.worldSize(zoom);
        double centreX = (west + east) / 2 - ((paddingLeft - paddingRight) / 2.0) / world;
        double centreY = (north + south) / 2 - ((paddingTop - paddingBottom) / 2.0) / world;
        return new CameraPosition(WebMercator.toLatLng(centreX, centreY), zoom, 0f, 0f);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
