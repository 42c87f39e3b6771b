// Stand-in for the AMap navi SDK (com.amap.api.navi): route and guidance from straight-line
// maths. A route is the straight legs start -> via points -> end. After startNavi, each position
// given to setExtraGPSData (WGS-84, moved to GCJ-02 as the SDK does) is matched to the nearest
// point of the route; listeners hear the matched position, the distance and time left, spoken
// texts before each bend, via point and the end (500 m and 100 m ahead), via-point and destination
// arrival, and a re-route from the position when it is more than 50 m off the route. All listener
// calls arrive on the main thread. Without setIsUseExtraGPSData(true) no position reaches it.
package com.amap.api.navi;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.enums.NaviType;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Simulates AMap guidance without any road data: calculate builds a Route of straight legs on the
 * main thread and reports it, startNavi arms it, and each converted position runs onPosition,
 * which matches it, re-routes, reports progress and prompts, then wakes the view observers that
 * AMapNaviView registers. The SDK instead plans and replans routes along real roads.
 */
public class AMapNavi {
    /** Error codes for onCalculateRouteFailure. */
    private static final int ERROR_START_POINT = 3;
    private static final int ERROR_END_POINT = 6;

    private static final double YAW_METRES = 50;
    private static final double ARRIVE_METRES = 20;
    private static final double DRIVE_SPEED = 50 / 3.6;
    private static final double RIDE_SPEED = 15 / 3.6;

    private static AMapNavi instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AMapNaviListener> listeners = new CopyOnWriteArrayList<AMapNaviListener>();
    private final List<Runnable> viewObservers = new CopyOnWriteArrayList<Runnable>();

    private boolean useExtraGps;
    private int nextRouteId = 1;

    // state below is touched on the main thread only
    private Route route;
    private boolean navigating;
    private NaviLatLng position;
    private String lastText = "";
    private NaviInfo lastInfo;

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) {
            instance = new AMapNavi(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    private AMapNavi(Context context) {
        this.context = context;
    }

    public void setIsUseExtraGPSData(boolean use) {
        this.useExtraGps = use;
    }

    /** The listener is told onInitNaviSuccess once the engine is ready. */
    public void addAMapNaviListener(final AMapNaviListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onInitNaviSuccess();
                }
            }
        });
    }

    /** A route from the first start point through the via points to the first end point. */
    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints,
                                       int strategy) {
        NaviLatLng start = from == null || from.isEmpty() ? null : from.get(0);
        NaviLatLng end = to == null || to.isEmpty() ? null : to.get(0);
        // The strategy argument is ignored in this stub, while in the SDK it selects the route
        // preference, such as avoiding congestion or tolls.
        return calculate(start, end, wayPoints, DRIVE_SPEED);
    }

    public boolean calculateRideRoute(NaviLatLng from, NaviLatLng to) {
        return calculate(from, to, null, RIDE_SPEED);
    }

    /** Starts guidance along the last calculated route; only NaviType.GPS is offered. */
    public boolean startNavi(final int naviType) {
        // Only GPS guidance can start here; the SDK also offers NaviType.EMULATOR, simulated
        // driving along the route, which this stub refuses by returning false.
        if (naviType != NaviType.GPS) {
            return false;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (route == null) {
                    return;
                }
                navigating = true;
                for (AMapNaviListener l : listeners) {
                    l.onStartNavi(naviType);
                }
                speak(String.format(Locale.CHINA, "开始导航，全程%s", distanceText(route.total)));
                notifyViews();
            }
        });
        return true;
    }

    /** A GPS (WGS-84) position for navigation; used only after setIsUseExtraGPSData(true). */
    public void setExtraGPSData(Location location) {
        if (!useExtraGps || location == null) {
            return;
        }
        LatLng gcj = new CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(location.getLatitude(), location.getLongitude())).convert();
        final NaviLatLng point = new NaviLatLng(gcj.latitude, gcj.longitude);
        final float speedKmh = location.hasSpeed() ? location.getSpeed() * 3.6f : 0f;
        final float bearing = location.getBearing();
        final long time = location.getTime();
        runOnMain(new Runnable() {
            @Override
            public void run() {
                onPosition(point, speedKmh, bearing, time);
            }
        });
    }

    public void stopNavi() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                navigating = false;
                notifyViews();
            }
        });
    }

    public void destroy() {
        synchronized (AMapNavi.class) {
            if (instance == this) {
                instance = null;
            }
        }
        listeners.clear();
        runOnMain(new Runnable() {
            @Override
            public void run() {
                navigating = false;
                route = null;
                notifyViews();
                viewObservers.clear();
            }
        });
    }

    // ---- used by AMapNaviView ---------------------------------------------------------------

    void addViewObserver(Runnable observer) {
        viewObservers.add(observer);
    }

    void removeViewObserver(Runnable observer) {
        viewObservers.remove(observer);
    }

    List<NaviLatLng> routePoints() {
        return route == null ? new ArrayList<NaviLatLng>() : new ArrayList<NaviLatLng>(route.points);
    }

    NaviLatLng currentPosition() {
        return position;
    }

    String lastText() {
        return lastText;
    }

    NaviInfo lastInfo() {
        return lastInfo;
    }

    // ---- route ------------------------------------------------------------------------------

    private boolean calculate(final NaviLatLng start, final NaviLatLng end, List<NaviLatLng> wayPoints,
                              final double speed) {
        final List<NaviLatLng> via = wayPoints == null ? new ArrayList<NaviLatLng>()
                : new ArrayList<NaviLatLng>(wayPoints);
        final int routeId;
        synchronized (this) {
            routeId = nextRouteId++;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (start == null || end == null) {
                    for (AMapNaviListener l : listeners) {
                        l.onCalculateRouteFailure(start == null ? ERROR_START_POINT : ERROR_END_POINT);
                    }
                    return;
                }
                route = new Route(start, via, end, speed);
                navigating = false;
                for (AMapNaviListener l : listeners) {
                    l.onCalculateRouteSuccess(new int[]{routeId});
                }
                notifyViews();
            }
        });
        return true;
    }

    private void onPosition(NaviLatLng point, float speedKmh, float bearing, long time) {
        position = point;
        if (!navigating || route == null) {
            notifyViews();
            return;
        }
        Route.Match match = route.match(point);
        if (match.offRoute > YAW_METRES) {
            for (AMapNaviListener l : listeners) {
                l.onReCalculateRouteForYaw();
            }
            // Unlike the SDK, which asks its routing service for a new road route, this stub joins
            // the position to the remaining via points and the end with straight legs.
            route = route.rerouteFrom(point, match.leg);
            int routeId;
            synchronized (this) {
                routeId = nextRouteId++;
            }
            for (AMapNaviListener l : listeners) {
                l.onCalculateRouteSuccess(new int[]{routeId});
            }
            match = route.match(point);
        }

        NaviLatLng onRoute = match.point;
        AMapNaviLocation naviLocation = new AMapNaviLocation(onRoute, speedKmh, bearing, time, true);
        for (AMapNaviListener l : listeners) {
            l.onLocationChange(naviLocation);
        }

        double left = Math.max(0, route.total - match.progress);
        int nextVertex = match.leg + 1;
        double toNext = Math.max(0, route.cumulative[nextVertex] - match.progress);
        lastInfo = new NaviInfo((int) Math.round(left), (int) Math.round(left / route.speed),
                (int) Math.round(toNext), match.leg, onRoute);
        for (AMapNaviListener l : listeners) {
            l.onNaviInfoUpdate(lastInfo);
        }

        // via points passed
        for (int v = 1; v < route.points.size() - 1; v++) {
            if (route.viaIndex[v] >= 0 && !route.arrived[v] && match.progress >= route.cumulative[v] - ARRIVE_METRES) {
                route.arrived[v] = true;
                for (AMapNaviListener l : listeners) {
                    l.onArrivedWayPoint(route.viaIndex[v]);
                }
                speak("已到达途经点");
            }
        }

        if (left <= ARRIVE_METRES) {
            navigating = false;
            speak("到达目的地，本次导航结束");
            for (AMapNaviListener l : listeners) {
                l.onArriveDestination();
            }
            notifyViews();
            return;
        }

        // prompts 500 m and 100 m before the next vertex
        String action = route.actionAt(nextVertex);
        if (action != null) {
            if (toNext <= 100 && (route.prompted[nextVertex] & 2) == 0) {
                route.prompted[nextVertex] |= 3;
                speak(String.format(Locale.CHINA, "前方%d米%s", roundTen(toNext), action));
            } else if (toNext <= 500 && toNext > 100 && (route.prompted[nextVertex] & 1) == 0) {
                route.prompted[nextVertex] |= 1;
                speak(String.format(Locale.CHINA, "前方%d米%s", roundTen(toNext), action));
            }
        }
        notifyViews();
    }

    private void speak(String text) {
        lastText = text;
        for (AMapNaviListener l : listeners) {
            l.onGetNavigationText(1, text);
        }
    }

    private void notifyViews() {
        for (Runnable observer : viewObservers) {
            observer.run();
        }
    }

    private void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    private static int roundTen(double metres) {
        return (int) (Math.round(metres / 10.0) * 10);
    }

    private static String distanceText(double metres) {
        if (metres >= 1000) {
            return String.format(Locale.CHINA, "%.1f公里", metres / 1000.0);
        }
        return roundTen(metres) + "米";
    }

    static float distance(NaviLatLng a, NaviLatLng b) {
        return AMapUtils.calculateLineDistance(new LatLng(a.getLatitude(), a.getLongitude()),
                new LatLng(b.getLatitude(), b.getLongitude()));
    }

    /** Straight legs between the points; distances in metres along the route. */
    private static final class Route {
        final List<NaviLatLng> points = new ArrayList<NaviLatLng>();
        /** For each point: its index among the via points, or -1 (start, end, re-route start). */
        final int[] viaIndex;
        final double[] cumulative;
        final boolean[] arrived;
        /** Per point: bit 1 = 500 m prompt given, bit 2 = 100 m prompt given. */
        final int[] prompted;
        final double total;
        final double speed;

        Route(NaviLatLng start, List<NaviLatLng> via, NaviLatLng end, double speed) {
            this(start, via, viaIndices(via.size()), end, speed);
        }

        private Route(NaviLatLng start, List<NaviLatLng> via, int[] viaIds, NaviLatLng end, double speed) {
            this.speed = speed;
            points.add(start);
            points.addAll(via);
            points.add(end);
            int n = points.size();
            viaIndex = new int[n];
            viaIndex[0] = -1;
            viaIndex[n - 1] = -1;
            System.arraycopy(viaIds, 0, viaIndex, 1, viaIds.length);
            cumulative = new double[n];
            for (int i = 1; i < n; i++) {
                cumulative[i] = cumulative[i - 1] + distance(points.get(i - 1), points.get(i));
            }
            arrived = new boolean[n];
            prompted = new int[n];
            total = cumulative[n - 1];
        }

        private static int[] viaIndices(int count) {
            int[] ids = new int[count];
            for (int i = 0; i < count; i++) {
                ids[i] = i;
            }
            return ids;
        }

        /** A new route from the position to the rest of this one, after the leg it strayed from. */
        Route rerouteFrom(NaviLatLng from, int leg) {
            List<NaviLatLng> via = new ArrayList<NaviLatLng>();
            List<Integer> ids = new ArrayList<Integer>();
            for (int i = leg + 1; i < points.size() - 1; i++) {
                via.add(points.get(i));
                ids.add(viaIndex[i]);
            }
            int[] viaIds = new int[ids.size()];
            for (int i = 0; i < viaIds.length; i++) {
                viaIds[i] = ids.get(i);
            }
            Route next = new Route(from, via, viaIds, points.get(points.size() - 1), speed);
            for (int i = 1; i < next.points.size() - 1; i++) {
                // a via point already reached stays reached
                int old = leg + i;
                next.arrived[i] = arrived[old];
            }
            return next;
        }

        static final class Match {
            int leg;
            double progress;
            double offRoute;
            NaviLatLng point;
        }

        /** The nearest point of the route (flat projection around the position). */
        Match match(NaviLatLng p) {
            Match best = new Match();
            best.offRoute = Double.MAX_VALUE;
            double cosLat = Math.cos(Math.toRadians(p.getLatitude()));
            for (int i = 0; i < points.size() - 1; i++) {
                NaviLatLng a = points.get(i);
                NaviLatLng b = points.get(i + 1);
                double ax = a.getLongitude() * cosLat;
                double ay = a.getLatitude();
                double dx = b.getLongitude() * cosLat - ax;
                double dy = b.getLatitude() - ay;
                double lengthSq = dx * dx + dy * dy;
                double t = lengthSq == 0 ? 0
                        : ((p.getLongitude() * cosLat - ax) * dx + (p.getLatitude() - ay) * dy) / lengthSq;
                t = Math.max(0, Math.min(1, t));
                NaviLatLng onLeg = new NaviLatLng(a.getLatitude() + t * (b.getLatitude() - a.getLatitude()),
                        a.getLongitude() + t * (b.getLongitude() - a.getLongitude()));
                double off = distance(p, onLeg);
                if (off < best.offRoute) {
                    best.offRoute = off;
                    best.leg = i;
                    best.point = onLeg;
                    best.progress = cumulative[i] + t * (cumulative[i + 1] - cumulative[i]);
                }
            }
            return best;
        }

        /** What to say before reaching point v: the turn there, a via point, or the end. */
        String actionAt(int v) {
            if (v >= points.size() - 1) {
                return "到达目的地";
            }
            if (viaIndex[v] >= 0) {
                return arrived[v] ? null : "到达途经点";
            }
            double in = bearing(points.get(v - 1), points.get(v));
            double out = bearing(points.get(v), points.get(v + 1));
            double turn = ((out - in) % 360 + 540) % 360 - 180;
            double a = Math.abs(turn);
            if (a < 20) {
                return "直行";
            }
            String side = turn > 0 ? "右" : "左";
            if (a < 60) {
                return "向" + side + "前方行驶";
            }
            if (a < 135) {
                return side + "转";
            }
            if (a < 170) {
                return "向" + side + "后方行驶";
            }
            return "掉头";
        }

        private static double bearing(NaviLatLng a, NaviLatLng b) {
            double lat1 = Math.toRadians(a.getLatitude());
            double lat2 = Math.toRadians(b.getLatitude());
            double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
            double y = Math.sin(dLon) * Math.cos(lat2);
            double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
            return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
        }
    }
}
