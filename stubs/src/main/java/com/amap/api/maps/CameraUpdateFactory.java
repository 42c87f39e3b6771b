// Stand-in for the AMap 3D map SDK (com.amap.api.maps): builds camera changes.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Moves the centre, keeping the zoom. */
    public static CameraUpdate changeLatLng(LatLng latLng) {
        return new CameraUpdate(CameraUpdate.CHANGE_LATLNG, latLng, 0, null, 0, 0, 0, 0);
    }

    /** Adds amount to the current zoom level. */
    public static CameraUpdate zoomBy(float amount) {
        return new CameraUpdate(CameraUpdate.ZOOM_BY, null, amount, null, 0, 0, 0, 0);
    }

    /** Fits the bounds into the map with the same padding (pixels) on every side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(CameraUpdate.LATLNG_BOUNDS, null, 0, bounds, padding, padding, padding, padding);
    }

    /** Fits the bounds into the map minus a padding (pixels) per side. */
    public static CameraUpdate newLatLngBoundsRect(LatLngBounds bounds, int paddingLeft, int paddingRight,
                                                   int paddingTop, int paddingBottom) {
        return new CameraUpdate(CameraUpdate.LATLNG_BOUNDS, null, 0, bounds,
                paddingLeft, paddingRight, paddingTop, paddingBottom);
    }
}
