package com.zenvalix.x318.activity.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.zenvalix.x318.BackendTest;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.activity.person.Rides;

import org.junit.Test;

public class RideDetailChartActivityTest extends BackendTest {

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
        LineDataSet altitude = data.getDataSetByIndex(0);
        LineDataSet speed = data.getDataSetByIndex(1);
        assertEquals(5, altitude.getEntryCount());
        assertEquals(400, altitude.getEntryForIndex(4).getX(), 0.1);
        assertEquals(520, altitude.getEntryForIndex(2).getY(), 0.1);
        assertEquals(18, speed.getEntryForIndex(3).getY(), 0.1);
        assertEquals(400, view.getXAxis().getAxisMaximum(), 0.1);
    }
}
