/*
 * Tests the altitude-and-speed chart opened from a ride's detail screen, and the same screen
 * started on a file with no points. `draws` renders a view into a bitmap at its current size and
 * looks for a pixel of an exact colour. The ride-detail tests use it too. The chart test uploads a
 * five-point ride, opens its detail and then the chart. It reads the two line data sets and checks
 * their entries, the x-axis end and that both lines appear in the rendering.
 */
package com.zenvalix.x318.activity.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.zenvalix.x318.BackendTest;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.activity.person.Rides;
import com.zenvalix.x318.utils.FileUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RideDetailChartActivityTest extends BackendTest {

    /** Whether the view, drawn at its size, shows a pixel of this colour. */
    static boolean draws(View view, int colour) {
        // Uses the view's laid-out size; an unlaid view of width or height 0 would make
        // `createBitmap` throw, so callers must wait until the view has been laid out.
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        // Only an exact ARGB match counts, so anti-aliased edge pixels of a blended shade are not
        // enough.
        return Arrays.stream(pixels).anyMatch(p -> p == colour);
    }

    @Test
    public void altitudeAndSpeedAreDrawnOverTheDistance() {
        loginAs("13800000066");
        Rides.upload(Rides.ride(System.currentTimeMillis() - 86400000L, 5));
        Activity detail = Rides.openRide(Rides.openRecords(), 0, RideDetailActivity.class);
        assertTrue(Screens.await(() -> ((LineChart) detail.findViewById(R.id.chart)).getData() != null));

        detail.findViewById(R.id.tv_to_chart_detail).performClick();
        Activity chart = Rides.open(detail, RideDetailChartActivity.class);
        LineChart view = (LineChart) chart.findViewById(R.id.chart);
        assertTrue(Screens.await(() -> view.getData() != null));
        LineData data = view.getData();
        // Data set 0 is read as altitude and data set 1 as speed.
        LineDataSet altitude = data.getDataSetByIndex(0);
        LineDataSet speed = data.getDataSetByIndex(1);
        // The ride's five points give five altitude entries. The last entry's x of 400 must also
        // be the x-axis maximum, so the axis ends at the last point.
        assertEquals(5, altitude.getEntryCount());
        assertEquals(400, altitude.getEntryForIndex(4).getX(), 0.1);
        assertEquals(520, altitude.getEntryForIndex(2).getY(), 0.1);
        assertEquals(18, speed.getEntryForIndex(3).getY(), 0.1);
        assertEquals(400, view.getXAxis().getAxisMaximum(), 0.1);
        assertTrue(draws(view, altitude.getColor()) && draws(view, speed.getColor()));
    }

    @Test
    public void aRideWithoutPointsClosesTheLoadingDialog() {
        FileUtils.writeFile("temp_latlons", "{\"latLons\":[]}");
        Screens.start(new Intent(RuntimeEnvironment.getApplication(), RideDetailChartActivity.class).putExtra("locations_file", "temp_latlons"));
        // No `await` here: the dialog must already be closed when `start` returns.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
