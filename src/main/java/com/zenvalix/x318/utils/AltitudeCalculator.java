package com.zenvalix.x318.utils;

import com.github.mikephil.charting.data.Entry;
import com.zenvalix.x318.model.LineLocationModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Altitude, slope and speed figures of a route, for the charts. Work runs on a background thread
 * and the callbacks come on it.
 * <p>
 * Point layout (double[]): [0] latitude, [1] longitude, [2] altitude in m; ride points also have
 * [3] speed in km/h and [4] distance from the start in m. Altitude lists from the server may also
 * be plain numbers.
 */
public final class AltitudeCalculator {

    private static final int ALTITUDE = 2;
    private static final int SPEED = 3;
    private static final int DISTANCE = 4;
    /** Grades within +-1 % count as flat. */
    private static final double FLAT_GRADE = 0.01;

    public interface AltitudeCallback {
        /** entries: x = distance along the route (points evenly spread), y = altitude. */
        void onResult(float max, float min, float average, ArrayList<Entry> entries);
    }

    public interface SlopeCallback {
        /** avgSlope in percent (total ascent / distance), ascent in m, maxAltitude in m. */
        void onSlopeCalculated(double avgSlope, float ascent, double maxAltitude);
    }

    public interface ChartDataCallback {
        /** Entries: x = distance from the start in m, y = altitude in m or speed in km/h. */
        void onChartReady(float maxAltitude, float minAltitude, ArrayList<Entry> altitudes,
                          ArrayList<Entry> speeds, float speedMax);
    }

    public interface ChartDataWithGradesCallback {
        /** Like ChartDataCallback, plus the metres ridden uphill, downhill and on the flat. */
        void onCalculated(float altitudeMax, float altitudeMin, float uphillDistance, float downhillDistance,
                          float flatDistance, ArrayList<Entry> altitudes, ArrayList<Entry> speeds,
                          float maxAltitude);
    }

    public interface ChartProgressCallback {
        /** percent 0..100 with one decimal */
        void onProgress(double percent);
    }

    private AltitudeCalculator() {
    }

    /**
     * Altitude profile of points spread evenly over distance metres: entry i lies at
     * i * distance / (n - 1).
     */
    public static void calculate(final double distance, final List<double[]> points, final AltitudeCallback callback) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<Entry> entries = new ArrayList<Entry>();
                int n = points == null ? 0 : points.size();
                float max = 0;
                float min = 0;
                double sum = 0;
                for (int i = 0; i < n; i++) {
                    float altitude = (float) altitudeOf(points.get(i));
                    float x = n > 1 ? (float) (i * distance / (n - 1)) : 0f;
                    entries.add(new Entry(x, altitude));
                    if (i == 0 || altitude > max) {
                        max = altitude;
                    }
                    if (i == 0 || altitude < min) {
                        min = altitude;
                    }
                    sum += altitude;
                }
                callback.onResult(max, min, n == 0 ? 0f : (float) (sum / n), entries);
            }
        });
    }

    /**
     * Average slope, total ascent and highest altitude of a route of distance metres with the
     * given altitude points (double[] points or numbers).
     */
    public static void calculateSlope(final double distance, final List<?> points, final SlopeCallback callback) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                double ascent = 0;
                double maxAltitude = 0;
                double previous = 0;
                int n = points == null ? 0 : points.size();
                for (int i = 0; i < n; i++) {
                    double altitude = altitudeOf(points.get(i));
                    if (i == 0 || altitude > maxAltitude) {
                        maxAltitude = altitude;
                    }
                    if (i > 0 && altitude > previous) {
                        ascent += altitude - previous;
                    }
                    previous = altitude;
                }
                double avgSlope = distance > 0 ? Math.round(ascent / distance * 100 * 100) / 100.0 : 0;
                callback.onSlopeCalculated(avgSlope, (float) ascent, maxAltitude);
            }
        });
    }

    /**
     * Altitude and speed series of a ride.
     */
    public static void calculate(final LineLocationModel ride, final ChartDataCallback callback,
                                 final ChartProgressCallback progress) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                Series series = series(ride.getLatLons(), progress);
                callback.onChartReady(series.maxAltitude, series.minAltitude, series.altitudes,
                        series.speeds, series.maxSpeed);
            }
        });
    }

    /**
     * Altitude and speed series of a ride, with the uphill, downhill and flat distances.
     */
    public static void calculate(final LineLocationModel ride, final ChartDataWithGradesCallback callback,
                                 final ChartProgressCallback progress) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                Series series = series(ride.getLatLons(), progress);
                callback.onCalculated(series.maxAltitude, series.minAltitude, series.uphill, series.downhill,
                        series.flat, series.altitudes, series.speeds, series.maxAltitude);
            }
        });
    }

    private static final class Series {
        final ArrayList<Entry> altitudes = new ArrayList<Entry>();
        final ArrayList<Entry> speeds = new ArrayList<Entry>();
        float maxAltitude;
        float minAltitude;
        float maxSpeed;
        float uphill;
        float downhill;
        float flat;
    }

    private static Series series(List<double[]> points, ChartProgressCallback progress) {
        Series s = new Series();
        int n = points == null ? 0 : points.size();
        int lastPercent = -1;
        double[] previous = null;
        for (int i = 0; i < n; i++) {
            double[] p = points.get(i);
            float x = (float) valueAt(p, DISTANCE);
            float altitude = (float) valueAt(p, ALTITUDE);
            float speed = (float) valueAt(p, SPEED);
            s.altitudes.add(new Entry(x, altitude));
            s.speeds.add(new Entry(x, speed));
            if (i == 0 || altitude > s.maxAltitude) {
                s.maxAltitude = altitude;
            }
            if (i == 0 || altitude < s.minAltitude) {
                s.minAltitude = altitude;
            }
            if (speed > s.maxSpeed) {
                s.maxSpeed = speed;
            }
            if (previous != null) {
                double run = valueAt(p, DISTANCE) - valueAt(previous, DISTANCE);
                if (run > 0) {
                    double grade = (valueAt(p, ALTITUDE) - valueAt(previous, ALTITUDE)) / run;
                    if (grade > FLAT_GRADE) {
                        s.uphill += run;
                    } else if (grade < -FLAT_GRADE) {
                        s.downhill += run;
                    } else {
                        s.flat += run;
                    }
                }
            }
            previous = p;
            int percent = (int) ((i + 1) * 100L / n);
            if (progress != null && percent != lastPercent) {
                lastPercent = percent;
                progress.onProgress(Math.round((i + 1) * 1000.0 / n) / 10.0);
            }
        }
        return s;
    }

    private static double valueAt(double[] point, int index) {
        return point != null && point.length > index ? point[index] : 0;
    }

    /**
     * Altitude of one point: index 2 of a point with three or more values, the value of a
     * one-value point, 0 otherwise; a number is the altitude itself.
     */
    private static double altitudeOf(Object point) {
        if (point instanceof double[]) {
            double[] p = (double[]) point;
            return p.length > ALTITUDE ? p[ALTITUDE] : p.length == 1 ? p[0] : 0;
        }
        if (point instanceof List) {
            List<?> p = (List<?>) point;
            Object value = p.size() > ALTITUDE ? p.get(ALTITUDE) : p.size() == 1 ? p.get(0) : null;
            return value instanceof Number ? ((Number) value).doubleValue() : 0;
        }
        if (point instanceof Number) {
            return ((Number) point).doubleValue();
        }
        return 0;
    }
}
