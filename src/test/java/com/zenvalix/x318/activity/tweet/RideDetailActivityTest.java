/*
 * Tests the ride-detail screen on two rides. One is a merged ride uploaded and opened from the
 * records list. The other is a location file with no points and no segments, opened straight from
 * an intent. `merged` joins two rides into one track whose segments are the original rides.
 * `loaded` is the poll condition: a dialog has been shown and closed, and the line chart has data.
 * The merged test checks the map region, the totals, the up/down/flat split and the pie colours.
 * It also checks the segment list, and that sharing starts `PublishActivity` with a non-empty
 * route image.
 */
package com.zenvalix.x318.activity.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLngBounds;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.zenvalix.x318.BackendTest;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.activity.person.Rides;
import com.zenvalix.x318.model.LineLocationModel;
import com.zenvalix.x318.utils.FileUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * Native graphics makes drawing a view into a bitmap produce real pixels, which the pie-colour
 * checks through `RideDetailChartActivityTest.draws` depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RideDetailActivityTest extends BackendTest {

    /** Two rides merged as the records screen merges them: one track, the rides as segments. */
    private static LineLocationModel merged(LineLocationModel first, LineLocationModel second) {
        LineLocationModel model = new LineLocationModel();
        model.latLons.addAll(first.latLons);
        // Each point of the second ride is moved 0.005 along its first coordinate (the latitude
        // the map-bounds check reads). Its fifth value is raised by the first ride's distance plus
        // 100, which leaves the 100 m gap counted as flat below.
        for (double[] p : second.latLons) {
            model.latLons.add(new double[]{p[0] + 0.005, p[1], p[2], p[3], p[4] + first.distance + 100});
        }
        model.latLonCount = first.latLonCount + second.latLonCount;
        model.distance = first.distance + second.distance;
        model.rideTimeSec = first.rideTimeSec + second.rideTimeSec;
        model.startTime = first.startTime;
        model.endTime = second.endTime;
        model.speed = 18;
        model.maxSpeed = 18;
        // The segments keep their own totals but lose their points, so the points are carried only
        // once, by the merged track.
        first.latLons = new ArrayList<>();
        second.latLons = new ArrayList<>();
        model.mergeLocationModels.add(first);
        model.mergeLocationModels.add(second);
        return model;
    }

    /**
     * Both conditions are needed: the dialog must have been shown and then closed, and the chart
     * must hold data.
     */
    private static boolean loaded(Activity detail) {
        return ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing()
                && ((LineChart) detail.findViewById(R.id.chart)).getData() != null;
    }

    @Test
    public void aMergedRideShowsRouteTotalsChartsAndSegmentsAndIsShared() {
        loginAs("13800000064");
        // The first ride starts a day ago and the second an hour after it.
        long start = System.currentTimeMillis() - 86400000L;
        Rides.upload(merged(Rides.ride(start, 5), Rides.ride(start + 3600000L, 4)));
        Activity detail = Rides.openRide(Rides.openRecords(), 0, RideDetailActivity.class);
        assertTrue(Screens.await(() -> loaded(detail)));

        // the map shows the whole route
        LatLngBounds shown = ((MapView) detail.findViewById(R.id.map)).getMap().getProjection().getVisibleRegion().latLngBounds;
        // The visible latitude range must reach past both rides. The second ride lies 0.005
        // further along the latitude.
        assertTrue(shown.southwest.latitude < 30 && shown.northeast.latitude > 30.0077);
        assertEquals("700", ((TextView) detail.findViewById(R.id.txt_total_distance)).getText().toString());
        assertEquals(2, ((LineChart) detail.findViewById(R.id.chart)).getData().getDataSetCount());
        // up 300 m, down 300 m, flat 200 m (100 m of them between the two rides)
        assertEquals("0.3km", ((TextView) detail.findViewById(R.id.txt_updistance)).getText().toString());
        assertEquals("0.3km", ((TextView) detail.findViewById(R.id.txt_down_distance)).getText().toString());
        assertEquals("0.2km", ((TextView) detail.findViewById(R.id.txt_average_distance)).getText().toString());
        // Every colour in each pie's data set must appear as an exact pixel in that chart.
        for (int pie : new int[]{R.id.pine_chart, R.id.up_distance_chart, R.id.down_distance_chart, R.id.average_distance_chart}) {
            PieChart chart = detail.findViewById(pie);
            for (int colour : chart.getData().getDataSet().getColors()) {
                assertTrue(RideDetailChartActivityTest.draws(chart, colour));
            }
        }
        // One segment row for each of the two merged rides.
        assertEquals(2, ((RecyclerView) detail.findViewById(R.id.rv_ride_circle)).getAdapter().getItemCount());

        detail.findViewById(R.id.iv_share_activity).performClick();
        // Sharing completes asynchronously. Each poll idles, checks the started intent, and turns
        // a failed assertion into false so that `await` tries again.
        assertTrue(Screens.await(() -> {
            Rides.idle(100);
            try {
                Intent publish = Rides.started(detail, PublishActivity.class);
                assertEquals(17, publish.getIntExtra("from", 0));
                assertTrue(new File(publish.getStringExtra("ride_line_img")).length() > 0);
                return true;
            } catch (AssertionError notYet) {
                return false;
            }
        }));
    }

    @Test
    public void aRideWithoutPointsOrSegmentsOpensWithoutCrashing() {
        loginAs("13800000065");
        // Empty point list, null segment list and zero distance, written under the file name the
        // activity is told to read.
        FileUtils.writeFile("temp_latlons", "{\"latLons\":[],\"mergeLocationModels\":null,\"distance\":0}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RideDetailActivity.class);
        intent.putExtra(RideDetailActivity.LOCATIONS_FILE_KEY, "temp_latlons");
        intent.putExtra(RideDetailActivity.FROM_KEY, RideDetailActivity.FROM_RIDE_CIRCLE);
        Activity detail = Screens.start(intent);
        // Once the loading dialog closes, the activity must still be open with no segment rows.
        assertTrue(Screens.await(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertFalse(detail.isFinishing());
        assertEquals(0, ((RecyclerView) detail.findViewById(R.id.rv_ride_circle)).getAdapter().getItemCount());
    }
}
