// Stand-in for the AMap 3D map SDK (com.amap.api.maps): internal link from a map object (marker,
// polyline, circle) back to the map that draws it. Not part of the SDK's public API.
package com.amap.api.maps.model;

import android.content.Context;

public interface OverlayHost {
    Context getHostContext();

    /** Something drawn changed; the map redraws. */
    void overlayChanged();

    void overlayRemoved(Object overlay);

    void showInfoWindowOf(Marker marker);

    void hideInfoWindowOf(Marker marker);

    /** The position under a screen pixel for the current camera, or null before the map has a size. */
    LatLng positionAtPixel(int x, int y);
}
