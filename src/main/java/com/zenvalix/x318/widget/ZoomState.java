package com.zenvalix.x318.widget;

import java.util.Observable;

/**
 * Pan and zoom of an image view. Pan is the point of the bitmap at the view's centre, as fractions
 * of its width and height (0.5 = centre); zoom 1 fits the bitmap in the view. Setters mark the
 * state changed; observers hear it on notifyObservers().
 */
public class ZoomState extends Observable {
    private float zoom = 1f;
    private float panX = 0.5f;
    private float panY = 0.5f;

    public float getPanX() {
        return panX;
    }

    public float getPanY() {
        return panY;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Horizontal zoom relative to the view for a given aspect quotient (bitmap aspect ratio over
     * view aspect ratio).
     */
    public float getZoomX(float aspectQuotient) {
        return Math.min(zoom, zoom * aspectQuotient);
    }

    public float getZoomY(float aspectQuotient) {
        return Math.min(zoom, zoom / aspectQuotient);
    }

    public void setPanX(float panX) {
        if (panX != this.panX) {
            this.panX = panX;
            setChanged();
        }
    }

    public void setPanY(float panY) {
        if (panY != this.panY) {
            this.panY = panY;
            setChanged();
        }
    }

    public void setZoom(float zoom) {
        if (zoom != this.zoom) {
            this.zoom = zoom;
            setChanged();
        }
    }

    /** Back to centred and fitted, and tells the observers. */
    public void reset() {
        zoom = 1f;
        panX = 0.5f;
        panY = 0.5f;
        setChanged();
        notifyObservers();
    }
}
