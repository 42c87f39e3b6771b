package com.zenvalix.x318.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * Pans (one finger) and pinch-zooms (two fingers) a ZoomState from touches on a view. Zoom is kept
 * between MIN_ZOOM and MAX_ZOOM.
 */
public class ImageTouchListener implements View.OnTouchListener {
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 8f;

    private ZoomState zoomState;
    private float lastX;
    private float lastY;
    private float lastSpan;
    private boolean pinching;

    public void setZoomState(ZoomState zoomState) {
        this.zoomState = zoomState;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (zoomState == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pinching = false;
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    pinching = true;
                    lastSpan = span(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Back to panning with the finger that stays down.
                pinching = false;
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinching && event.getPointerCount() >= 2) {
                    float span = span(event);
                    if (lastSpan > 0 && span > 0) {
                        float zoom = zoomState.getZoom() * span / lastSpan;
                        zoomState.setZoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
                        zoomState.notifyObservers();
                    }
                    lastSpan = span;
                } else if (!pinching && v.getWidth() > 0 && v.getHeight() > 0) {
                    float dx = (event.getX() - lastX) / v.getWidth();
                    float dy = (event.getY() - lastY) / v.getHeight();
                    // Dragging right moves the image right, so the centred point moves left.
                    zoomState.setPanX(zoomState.getPanX() - dx / zoomState.getZoom());
                    zoomState.setPanY(zoomState.getPanY() - dy / zoomState.getZoom());
                    zoomState.notifyObservers();
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private static float span(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
