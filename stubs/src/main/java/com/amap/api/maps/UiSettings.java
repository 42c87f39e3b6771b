// Stand-in for the AMap 3D map SDK (com.amap.api.maps): which controls and gestures the map offers.
// This renderer acts on scroll (drag to pan) and the scale bar; the other switches are kept.
package com.amap.api.maps;

public final class UiSettings {
    private final MapView view;
    private volatile boolean scrollGestures = true;
    private volatile boolean zoomGestures = true;
    private volatile boolean rotateGestures = true;
    private volatile boolean tiltGestures = true;
    private volatile boolean scaleControls;
    private volatile boolean zoomControls = true;
    private volatile boolean myLocationButton;

    UiSettings(MapView view) {
        this.view = view;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGestures;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
        zoomGestures = enabled;
        rotateGestures = enabled;
        tiltGestures = enabled;
    }

    public void setScaleControlsEnabled(boolean enabled) {
        scaleControls = enabled;
        view.postInvalidate();
    }

    public boolean isScaleControlsEnabled() {
        return scaleControls;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }
}
