// Stand-in for the AMap 3D map SDK (com.amap.api.maps): the map controller. Map objects (markers,
// polylines, circles) are kept in memory and drawn by MapView as plain shapes over a tile grid
// (no map data); camera and projection maths are real Web Mercator. Listener calls arrive on the
// main thread.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.OverlayHost;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Paints markers, shapes, the my-location dot and the scale bar itself in draw, and takes the
 * pans, taps and size events that MapView passes in; a fit-to-bounds update made before the view
 * has a size waits in pendingUpdates, and so does every update after it, until onSizeKnown applies
 * them in order.
 */
public final class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public static final int LOCATION_TYPE_LOCATE = 1;

    /** Beijing at zoom 10, where a new map looks. */
    private static final CameraPosition DEFAULT_CAMERA =
            new CameraPosition(new LatLng(39.924216, 116.3978653), 10f, 0f, 0f);

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        /** Return true to consume the click; false lets the map centre on the marker and show its info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);

        /** status 1: the map was drawn completely; 0: not (no size yet). */
        void onMapScreenShot(Bitmap bitmap, int status);
    }

    private final MapView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings;
    private final Host host = new Host();

    private final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
    private final List<Object> shapes = new CopyOnWriteArrayList<Object>();
    private final List<CameraUpdate> pendingUpdates = new ArrayList<CameraUpdate>();

    private volatile CameraPosition camera = DEFAULT_CAMERA;
    private volatile int mapType = MAP_TYPE_NORMAL;

    private volatile OnMapLoadedListener mapLoadedListener;
    private volatile OnMapClickListener mapClickListener;
    private volatile OnMarkerClickListener markerClickListener;
    private volatile InfoWindowAdapter infoWindowAdapter;
    private volatile OnInfoWindowClickListener infoWindowClickListener;
    private volatile OnCameraChangeListener cameraChangeListener;

    private volatile Marker infoWindowMarker;

    private AMapLocationClient myLocationClient;
    private volatile int myLocationType = LOCATION_TYPE_LOCATE;
    private volatile LatLng myLocation;
    private volatile boolean myLocationCentred;

    AMap(MapView view) {
        this.view = view;
        this.uiSettings = new UiSettings(view);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(host, options);
        markers.add(marker);
        view.postInvalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(host, options);
        shapes.add(polyline);
        view.postInvalidate();
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(host, options);
        shapes.add(circle);
        view.postInvalidate();
        return circle;
    }

    public void moveCamera(CameraUpdate update) {
        applyOrQueue(update);
    }

    /** Applied at once (no animation); the camera listener hears of it as for a finished animation. */
    public void animateCamera(CameraUpdate update) {
        applyOrQueue(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public void setMapType(int type) {
        mapType = type;
        view.postInvalidate();
    }

    public void setMyLocationType(int type) {
        myLocationType = type;
        myLocationCentred = false;
    }

    /**
     * Shows the device's position as a dot, found through AMapLocationClient. With
     * LOCATION_TYPE_LOCATE the camera moves to the first position found.
     */
    public void setMyLocationEnabled(final boolean enabled) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (enabled && myLocationClient == null) {
                    myLocationCentred = false;
                    myLocationClient = new AMapLocationClient(view.getContext());
                    AMapLocationClientOption option = new AMapLocationClientOption();
                    option.setInterval(2000);
                    myLocationClient.setLocationOption(option);
                    myLocationClient.setLocationListener(new AMapLocationListener() {
                        @Override
                        public void onLocationChanged(AMapLocation location) {
                            onMyLocation(location);
                        }
                    });
                    myLocationClient.startLocation();
                } else if (!enabled) {
                    stopMyLocation();
                    myLocation = null;
                    view.invalidate();
                }
            }
        });
    }

    /** Draws the map as it is now into a bitmap of the view's size. */
    public void getMapScreenShot(final OnMapScreenShotListener listener) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int w = view.getWidth();
                int h = view.getHeight();
                if (w <= 0 || h <= 0) {
                    listener.onMapScreenShot(null);
                    listener.onMapScreenShot(null, 0);
                    return;
                }
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                draw(new Canvas(bitmap), w, h);
                listener.onMapScreenShot(bitmap);
                listener.onMapScreenShot(bitmap, 1);
            }
        });
    }

    // ---- used by MapView ------------------------------------------------------------------

    void restoreCamera(CameraPosition saved) {
        camera = saved;
    }

    /** The map has a size: queued updates (fitting bounds) are applied in order. */
    void onSizeKnown() {
        List<CameraUpdate> queued;
        synchronized (pendingUpdates) {
            queued = new ArrayList<CameraUpdate>(pendingUpdates);
            pendingUpdates.clear();
        }
        for (CameraUpdate update : queued) {
            apply(update);
        }
    }

    void dispatchMapLoaded() {
        OnMapLoadedListener listener = mapLoadedListener;
        if (listener != null) {
            listener.onMapLoaded();
        }
    }

    /** The user dragged the map by (dx, dy) pixels. */
    void panBy(float dx, float dy) {
        CameraPosition current = camera;
        double world = WebMercator.worldSize(current.zoom);
        double x = WebMercator.x(current.target.longitude) - dx / world;
        double y = WebMercator.y(current.target.latitude) - dy / world;
        x = x - Math.floor(x);
        y = Math.max(0.0, Math.min(1.0, y));
        camera = new CameraPosition(WebMercator.toLatLng(x, y), current.zoom, current.tilt, current.bearing);
        view.onCameraMoved();
        OnCameraChangeListener listener = cameraChangeListener;
        if (listener != null) {
            listener.onCameraChange(camera);
        }
    }

    void panFinished() {
        OnCameraChangeListener listener = cameraChangeListener;
        if (listener != null) {
            listener.onCameraChangeFinish(camera);
        }
    }

    /** A tap that did not move: a marker under it gets the click, otherwise the map. */
    void onTap(float x, float y) {
        Marker hit = markerAt(x, y);
        if (hit != null) {
            OnMarkerClickListener listener = markerClickListener;
            boolean consumed = listener != null && listener.onMarkerClick(hit);
            if (!consumed) {
                LatLng position = hit.getPosition();
                if (position != null) {
                    apply(CameraUpdateFactory.changeLatLng(position));
                }
                hit.showInfoWindow();
            }
            return;
        }
        if (infoWindowMarker != null) {
            hideInfoWindow(infoWindowMarker);
        }
        OnMapClickListener listener = mapClickListener;
        if (listener != null) {
            listener.onMapClick(getProjection().fromScreen(x, y));
        }
    }

    void onInfoWindowClicked(Marker marker) {
        OnInfoWindowClickListener listener = infoWindowClickListener;
        if (listener != null) {
            listener.onInfoWindowClick(marker);
        }
    }

    Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** The screen point a marker is drawn at, or null when it has no position. */
    double[] screenPointOf(Marker marker) {
        LatLng position = marker.getPosition();
        if (position == null) {
            return null;
        }
        return getProjection().toScreen(position);
    }

    void destroy() {
        stopMyLocation();
        markers.clear();
        shapes.clear();
        infoWindowMarker = null;
    }

    // ---- drawing ------------------------------------------------------------------------

    void draw(Canvas canvas, int width, int height) {
        Projection projection = new Projection(camera, width, height);
        drawBackground(canvas, width, height);

        List<Object> sortedShapes = new ArrayList<Object>(shapes);
        Collections.sort(sortedShapes, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return Float.compare(zIndexOf(a), zIndexOf(b));
            }
        });
        for (Object shape : sortedShapes) {
            if (shape instanceof Polyline) {
                drawPolyline(canvas, projection, (Polyline) shape);
            } else if (shape instanceof Circle) {
                drawCircle(canvas, projection, (Circle) shape);
            }
        }

        for (Marker marker : markersByZIndex()) {
            drawMarker(canvas, projection, marker);
        }

        // Only a fixed blue dot with a white rim is drawn, unlike the SDK, whose my-location
        // display also shows an accuracy circle around the position.
        LatLng me = myLocation;
        if (me != null) {
            double[] p = projection.toScreen(me);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            canvas.drawCircle((float) p[0], (float) p[1], 11f, paint);
            paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
            canvas.drawCircle((float) p[0], (float) p[1], 8f, paint);
        }

        if (uiSettings.isScaleControlsEnabled()) {
            drawScaleBar(canvas, height);
        }
    }

    private void drawBackground(Canvas canvas, int width, int height) {
        // Satellite mode only swaps the background and grid colours here, unlike the SDK, which
        // shows satellite imagery.
        boolean satellite = mapType == MAP_TYPE_SATELLITE;
        canvas.drawColor(satellite ? Color.rgb(0x3B, 0x4A, 0x3A) : Color.rgb(0xF3, 0xF1, 0xEC));
        Paint grid = new Paint();
        grid.setColor(satellite ? Color.rgb(0x4C, 0x5C, 0x4A) : Color.rgb(0xE2, 0xDE, 0xD6));
        grid.setStrokeWidth(1f);
        // tile edges every 256 world pixels
        CameraPosition current = camera;
        double world = WebMercator.worldSize(current.zoom);
        double left = WebMercator.x(current.target.longitude) * world - width / 2.0;
        double top = WebMercator.y(current.target.latitude) * world - height / 2.0;
        double firstX = Math.ceil(left / 256.0) * 256.0 - left;
        for (double x = firstX; x < width; x += 256.0) {
            canvas.drawLine((float) x, 0, (float) x, height, grid);
        }
        double firstY = Math.ceil(top / 256.0) * 256.0 - top;
        for (double y = firstY; y < height; y += 256.0) {
            canvas.drawLine(0, (float) y, width, (float) y, grid);
        }
    }

    private void drawPolyline(Canvas canvas, Projection projection, Polyline polyline) {
        if (!polyline.isVisible()) {
            return;
        }
        List<LatLng> points = polyline.getPoints();
        if (points.size() < 2) {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            double[] p = projection.toScreen(points.get(i));
            if (i == 0) {
                path.moveTo((float) p[0], (float) p[1]);
            } else {
                path.lineTo((float) p[0], (float) p[1]);
            }
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(polyline.getWidth());
        paint.setColor(polyline.getColor());
        canvas.drawPath(path, paint);
    }

    private void drawCircle(Canvas canvas, Projection projection, Circle circle) {
        LatLng centre = circle.getCenter();
        if (centre == null) {
            return;
        }
        double[] p = projection.toScreen(centre);
        float radius = (float) (circle.getRadius() / WebMercator.metresPerPixel(centre.latitude, camera.zoom));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circle.getFillColor());
        canvas.drawCircle((float) p[0], (float) p[1], radius, paint);
        if (circle.getStrokeWidth() > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(circle.getStrokeWidth());
            paint.setColor(circle.getStrokeColor());
            canvas.drawCircle((float) p[0], (float) p[1], radius, paint);
        }
    }

    private void drawMarker(Canvas canvas, Projection projection, Marker marker) {
        LatLng position = marker.getPosition();
        if (position == null || marker.getAlpha() <= 0f) {
            return;
        }
        // Only the first icon is drawn, so a marker given several icons shows no frame animation
        // here, unlike the SDK, which cycles through the icon list.
        Bitmap icon = marker.getIcons().get(0).getBitmap();
        if (icon == null) {
            return;
        }
        double[] p = projection.toScreen(position);
        float left = (float) (p[0] - marker.getAnchorU() * icon.getWidth());
        float top = (float) (p[1] - marker.getAnchorV() * icon.getHeight());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(Math.round(marker.getAlpha() * 255));
        canvas.drawBitmap(icon, left, top, paint);
    }

    /** A bar of a round length in metres, about 100 pixels long, bottom left. */
    private void drawScaleBar(Canvas canvas, int height) {
        CameraPosition current = camera;
        double metresPerPixel = WebMercator.metresPerPixel(current.target.latitude, current.zoom);
        double target = metresPerPixel * 100;
        double unit = Math.pow(10, Math.floor(Math.log10(target)));
        double length = unit;
        if (target >= 5 * unit) {
            length = 5 * unit;
        } else if (target >= 2 * unit) {
            length = 2 * unit;
        }
        float pixels = (float) (length / metresPerPixel);
        float x = 16f;
        float y = height - 16f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(3f);
        canvas.drawLine(x, y, x + pixels, y, paint);
        canvas.drawLine(x, y, x, y - 8, paint);
        canvas.drawLine(x + pixels, y, x + pixels, y - 8, paint);
        paint.setTextSize(20f);
        String label = length >= 1000 ? (long) (length / 1000) + "公里" : (long) length + "米";
        canvas.drawText(label, x + 4, y - 12, paint);
    }

    private List<Marker> markersByZIndex() {
        List<Marker> sorted = new ArrayList<Marker>(markers);
        Collections.sort(sorted, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        return sorted;
    }

    private static float zIndexOf(Object shape) {
        if (shape instanceof Polyline) {
            return ((Polyline) shape).getZIndex();
        }
        if (shape instanceof Circle) {
            return ((Circle) shape).getZIndex();
        }
        return 0f;
    }

    /** The topmost visible marker whose icon covers the point. */
    private Marker markerAt(float x, float y) {
        Projection projection = getProjection();
        List<Marker> sorted = markersByZIndex();
        for (int i = sorted.size() - 1; i >= 0; i--) {
            Marker marker = sorted.get(i);
            LatLng position = marker.getPosition();
            if (position == null || marker.getAlpha() <= 0f) {
                continue;
            }
            BitmapDescriptor icon = marker.getIcons().get(0);
            int w = Math.max(icon.getWidth(), 24);
            int h = Math.max(icon.getHeight(), 24);
            double[] p = projection.toScreen(position);
            float left = (float) (p[0] - marker.getAnchorU() * w);
            float top = (float) (p[1] - marker.getAnchorV() * h);
            if (new RectF(left, top, left + w, top + h).contains(x, y)) {
                return marker;
            }
        }
        return null;
    }

    // ---- camera -------------------------------------------------------------------------

    private void applyOrQueue(CameraUpdate update) {
        if (update == null) {
            return;
        }
        synchronized (pendingUpdates) {
            if (!pendingUpdates.isEmpty() || (update.needsSize() && !view.hasSize())) {
                pendingUpdates.add(update);
                return;
            }
        }
        apply(update);
    }

    private void apply(CameraUpdate update) {
        camera = update.applyTo(camera, view.getWidth(), view.getHeight());
        view.onCameraMoved();
        final OnCameraChangeListener listener = cameraChangeListener;
        if (listener != null) {
            final CameraPosition position = camera;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCameraChange(position);
                    listener.onCameraChangeFinish(position);
                }
            });
        }
    }

    // ---- my location --------------------------------------------------------------------

    private void onMyLocation(AMapLocation location) {
        if (location == null || location.getErrorCode() != 0) {
            return;
        }
        myLocation = new LatLng(location.getLatitude(), location.getLongitude());
        if (myLocationType == LOCATION_TYPE_LOCATE && !myLocationCentred) {
            myLocationCentred = true;
            apply(CameraUpdateFactory.changeLatLng(myLocation));
        }
        view.invalidate();
    }

    private void stopMyLocation() {
        if (myLocationClient != null) {
            myLocationClient.stopLocation();
            myLocationClient.onDestroy();
            myLocationClient = null;
        }
    }

    // ---- info windows -------------------------------------------------------------------

    private void showInfoWindow(final Marker marker) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                View window = buildInfoWindow(marker);
                if (window == null) {
                    return;
                }
                infoWindowMarker = marker;
                view.showInfoWindowView(window, marker);
            }
        });
    }

    private void hideInfoWindow(final Marker marker) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (infoWindowMarker == marker) {
                    infoWindowMarker = null;
                    view.hideInfoWindowView();
                }
            }
        });
    }

    /**
     * The adapter's window, else its contents in the default frame, else the default window with
     * title and snippet; none when there is no adapter and neither text is set.
     */
    private View buildInfoWindow(Marker marker) {
        InfoWindowAdapter adapter = infoWindowAdapter;
        if (adapter != null) {
            View window = adapter.getInfoWindow(marker);
            if (window != null) {
                return window;
            }
            View contents = adapter.getInfoContents(marker);
            if (contents != null) {
                return view.wrapInDefaultFrame(contents);
            }
        } else if (marker.getTitle() == null && marker.getSnippet() == null) {
            return null;
        }
        return view.defaultInfoWindow(marker.getTitle(), marker.getSnippet());
    }

    private void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    private final class Host implements OverlayHost {
        @Override
        public Context getHostContext() {
            return view.getContext();
        }

        @Override
        public void overlayChanged() {
            view.onOverlaysChanged();
        }

        @Override
        public void overlayRemoved(Object overlay) {
            if (overlay instanceof Marker) {
                markers.remove(overlay);
                hideInfoWindow((Marker) overlay);
            } else {
                shapes.remove(overlay);
            }
            view.postInvalidate();
        }

        @Override
        public void showInfoWindowOf(Marker marker) {
            showInfoWindow(marker);
        }

        @Override
        public void hideInfoWindowOf(Marker marker) {
            hideInfoWindow(marker);
        }

        @Override
        public LatLng positionAtPixel(int x, int y) {
            if (!view.hasSize()) {
                return null;
            }
            return getProjection().fromScreen(x, y);
        }
    }
}
