// Stand-in for the AMap 3D map SDK (com.amap.api.maps): a marker kept by the map in memory.
package com.amap.api.maps.model;

import java.util.ArrayList;

public final class Marker {
    private final OverlayHost host;
    private volatile LatLng position;
    private volatile boolean pinnedToScreen;
    private volatile int pinX;
    private volatile int pinY;
    private volatile String title;
    private volatile String snippet;
    private volatile BitmapDescriptor icon;
    private volatile float anchorU;
    private volatile float anchorV;
    private volatile float alpha = 1f;
    private volatile float zIndex;
    private volatile boolean removed;

    /** Made by AMap.addMarker. */
    public Marker(OverlayHost host, MarkerOptions options) {
        this.host = host;
        // The options' gps, draggable and flat settings are not read here, so a GPS position is
        // placed as given and the marker cannot be dragged, whereas the SDK converts a position
        // marked with setGps(true) and lets a draggable marker be moved by a long press.
        this.position = options.position;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.zIndex = options.zIndex;
    }

    /** For a marker placed by pixels, the position under that pixel for the current camera. */
    public LatLng getPosition() {
        if (pinnedToScreen) {
            LatLng atPixel = host.positionAtPixel(pinX, pinY);
            return atPixel != null ? atPixel : position;
        }
        return position;
    }

    public void setPosition(LatLng position) {
        this.pinnedToScreen = false;
        this.position = position;
        host.overlayChanged();
    }

    /** Fixes the marker to a screen pixel: it stays there while the map moves under it. */
    public void setPositionByPixels(int x, int y) {
        this.pinX = x;
        this.pinY = y;
        this.pinnedToScreen = true;
        LatLng atPixel = host.positionAtPixel(x, y);
        if (atPixel != null) {
            this.position = atPixel;
        }
        host.overlayChanged();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        host.overlayChanged();
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        host.overlayChanged();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        host.overlayChanged();
    }

    /** The marker's icon images (the default pin when none was set), decoded for drawing. */
    public ArrayList<BitmapDescriptor> getIcons() {
        BitmapDescriptor current = icon;
        if (current == null) {
            current = BitmapDescriptorFactory.defaultIcon();
        }
        current.resolve(host.getHostContext());
        ArrayList<BitmapDescriptor> icons = new ArrayList<BitmapDescriptor>();
        icons.add(current);
        return icons;
    }

    public void setAnchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        host.overlayChanged();
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public void setAlpha(float alpha) {
        this.alpha = Math.max(0f, Math.min(1f, alpha));
        host.overlayChanged();
    }

    public float getAlpha() {
        return alpha;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        host.overlayChanged();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void showInfoWindow() {
        if (!removed) {
            host.showInfoWindowOf(this);
        }
    }

    public void hideInfoWindow() {
        host.hideInfoWindowOf(this);
    }

    public void remove() {
        if (!removed) {
            removed = true;
            host.overlayRemoved(this);
        }
    }
}
