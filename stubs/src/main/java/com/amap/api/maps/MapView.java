// Stand-in for the AMap 3D map SDK (com.amap.api.maps): the map view. It has no map data or native
// renderer: it draws the map objects held by its AMap over a tile grid, pans on drag, reports taps
// on markers and on the map, and shows info windows as child views. The host must forward
// onCreate/onResume/onPause/onSaveInstanceState/onDestroy; onMapLoaded fires once the view is
// created and laid out.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

public class MapView extends FrameLayout {
    private static final String STATE_CAMERA = "com.amap.api.maps.MapView.camera";

    private AMap map;
    private boolean created;
    private boolean loaded;
    private boolean destroyed;

    private View infoWindow;
    private Marker infoWindowMarker;

    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public AMap getMap() {
        if (map == null) {
            map = new AMap(this);
        }
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        destroyed = false;
        if (savedInstanceState != null) {
            double[] saved = savedInstanceState.getDoubleArray(STATE_CAMERA);
            if (saved != null && saved.length == 4) {
                getMap().restoreCamera(new CameraPosition(new LatLng(saved[0], saved[1]),
                        (float) saved[2], 0f, (float) saved[3]));
            }
        }
        maybeLoaded();
    }

    /**
     * Empty in this stub, whereas in the SDK onResume resumes the map's rendering.
     */
    public void onResume() {
    }

    /**
     * Empty in this stub, whereas in the SDK onPause pauses the map's rendering.
     */
    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            return;
        }
        CameraPosition camera = getMap().getCameraPosition();
        outState.putDoubleArray(STATE_CAMERA, new double[]{camera.target.latitude, camera.target.longitude,
                camera.zoom, camera.bearing});
    }

    public void onDestroy() {
        destroyed = true;
        if (map != null) {
            map.destroy();
        }
        hideInfoWindowView();
    }

    // ---- used by AMap ---------------------------------------------------------------------

    boolean hasSize() {
        return getWidth() > 0 && getHeight() > 0;
    }

    void onCameraMoved() {
        postInvalidate();
        if (infoWindow != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    void onOverlaysChanged() {
        onCameraMoved();
    }

    void showInfoWindowView(View window, final Marker marker) {
        hideInfoWindowView();
        infoWindow = window;
        infoWindowMarker = marker;
        window.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getMap().onInfoWindowClicked(marker);
            }
        });
        addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    void hideInfoWindowView() {
        if (infoWindow != null) {
            removeView(infoWindow);
            infoWindow = null;
            infoWindowMarker = null;
        }
    }

    View wrapInDefaultFrame(View contents) {
        FrameLayout frame = new FrameLayout(getContext());
        frame.setBackground(bubble());
        int pad = dp(8);
        frame.setPadding(pad, pad, pad, pad);
        frame.addView(contents);
        return frame;
    }

    View defaultInfoWindow(String title, String snippet) {
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(bubble());
        int pad = dp(8);
        box.setPadding(pad, pad, pad, pad);
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(getContext());
            titleView.setText(title);
            titleView.setTextColor(Color.BLACK);
            titleView.setTextSize(15);
            box.addView(titleView);
        }
        if (!TextUtils.isEmpty(snippet)) {
            TextView snippetView = new TextView(getContext());
            snippetView.setText(snippet);
            snippetView.setTextColor(Color.DKGRAY);
            snippetView.setTextSize(13);
            box.addView(snippetView);
        }
        return box;
    }

    // ---- view -----------------------------------------------------------------------------

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            getMap().onSizeKnown();
            maybeLoaded();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (infoWindow == null || infoWindowMarker == null) {
            return;
        }
        double[] p = getMap().screenPointOf(infoWindowMarker);
        if (p == null) {
            infoWindow.layout(0, 0, 0, 0);
            return;
        }
        BitmapDescriptor icon = infoWindowMarker.getIcons().get(0);
        int w = infoWindow.getMeasuredWidth();
        int h = infoWindow.getMeasuredHeight();
        int x = (int) Math.round(p[0] - w / 2.0);
        int y = (int) Math.round(p[1] - infoWindowMarker.getAnchorV() * icon.getHeight() - h);
        infoWindow.layout(x, y, x + w, y + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!destroyed) {
            getMap().draw(canvas, getWidth(), getHeight());
        }
    }

    /**
     * This stub handles only a one-finger drag and a tap, whereas the SDK also zooms on pinch and
     * double tap and rotates on a two-finger twist, subject to its UiSettings switches.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (destroyed || !isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                lastX = x;
                lastY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && getMap().getUiSettings().isScrollGesturesEnabled()
                        && Math.hypot(x - downX, y - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    getMap().panBy(x - lastX, y - lastY);
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    getMap().panFinished();
                } else if (Math.hypot(x - downX, y - downY) <= touchSlop) {
                    getMap().onTap(x, y);
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    getMap().panFinished();
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private void maybeLoaded() {
        if (loaded || !created || !hasSize()) {
            return;
        }
        loaded = true;
        post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    getMap().dispatchMapLoaded();
                }
            }
        });
    }

    private GradientDrawable bubble() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(6));
        background.setStroke(1, Color.LTGRAY);
        return background;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
