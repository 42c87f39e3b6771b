/*
 * Draws an altitude-by-distance line chart, with speed on a right axis when speed data exists, for
 * a ride whose locations are stored in a file. onCreate must run in order: setupChart styles the
 * chart, loadLocations reads and parses the JSON file named by the locations_file extra, and
 * loadChartData hands the parsed model to AltitudeCalculator. Progress and result callbacks are
 * posted to the UI thread, where the loading dialog is updated and drawChart fills the data sets
 * and axes. drawChart reads rideData.distance and getMaxSpeed for the axis bounds, so it depends
 * on loadLocations having set rideData.
 */
package com.zenvalix.x318.activity.tweet;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.model.LineLocationModel;
import com.zenvalix.x318.utils.AltitudeCalculator;
import com.zenvalix.x318.utils.FileUtils;
import com.zenvalix.x318.utils.JsonUtils;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.widget.LoadingDialog;

import java.util.ArrayList;

/**
 * 显示高程、速度图
 */
public class RideDetailChartActivity extends BaseActivity implements OnChartValueSelectedListener {
    private LineChart chartView;
    private Typeface chartFont;
    /**
     * Null until loadLocations runs, and also when the file cannot be parsed; loadChartData then
     * fails inside its try block.
     */
    LineLocationModel rideData;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_detail_chart);
        chartView = findViewById(R.id.chart);
        // Switches the window to full screen after the layout is set.
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setupChart();
        loadLocations();
        loadChartData();
    }

    private void loadLocations() {
        // The path comes from the caller; PublishActivity, for example, passes the file name
        // temp_latlons.
        String locatonPath = getIntent().getStringExtra("locations_file");
        String locationData = FileUtils.readFile(locatonPath);
        rideData = JsonUtils.fromJson(locationData, LineLocationModel.class);
    }

    /**
     * Builds the altitude and speed series from the location data. When the first point has fewer
     * than 5 values (up to [4] distance, see AltitudeCalculator), no chart is drawn. Any exception,
     * including null data or an empty point list, is only printed, closes the dialog and leaves the
     * chart empty.
     */
    private void loadChartData() {
        loadingDialog = LoadingDialog.show(this, getString(R.string.get_data_pls_waiting));
        try {
            if (rideData.getLatLons().get(0).length < 5) {
                loadingDialog.dismiss();
                return;
            }
            AltitudeCalculator.calculate(rideData, new AltitudeCalculator.ChartDataCallback() {
                @Override
                public void onChartReady(float maxAltitude, float minAltitude, final ArrayList<Entry> valuesAlti, final ArrayList<Entry> valuesSpeed, float speedMax) {
                    // The calculator callbacks are wrapped in runOnUiThread so chart and dialog
                    // changes run on the main thread, whichever thread reports them.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            drawChart(maxAltitude, minAltitude, valuesAlti, valuesSpeed);
                            // Shows 100% just before the dialog is dismissed.
                            loadingDialog.setMessage(getString(R.string.get_data_pls_waiting) + "(" + 100 + ")%");
                            loadingDialog.dismiss();
                        }
                    });
                }
            }, new AltitudeCalculator.ChartProgressCallback() {
                @Override
                public void onProgress(final double progress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // progress is a double shown as is, so a value like 42.5 appears as
                            // "(42.5)%".
                            loadingDialog.setMessage(getString(R.string.get_data_pls_waiting) + "(" + progress + ")%");
                        }

                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            loadingDialog.dismiss();
        }
    }

    private void setupChart() {
        // Loads the font from the app's assets; it is later applied to the legend and both Y axes.
        chartFont = Typeface.createFromAsset(getAssets(), "OpenSans-Light.ttf");
        chartView.setOnChartValueSelectedListener(this);
        chartView.setTouchEnabled(true);
        chartView.setDragDecelerationFrictionCoef(0.9f);
        // set dragging too
        chartView.setDragEnabled(true);
        // disable scale
        chartView.setScaleEnabled(false);
        // consider scale x only
        chartView.setScaleXEnabled(true);
        chartView.setDrawGridBackground(false);
        chartView.setHighlightPerDragEnabled(false);
        // With highlighting by tap and by drag both off, the selection callbacks below get nothing
        // to handle.
        chartView.setHighlightPerTapEnabled(false);
        Description mChartDesp = new Description();
        mChartDesp.setText(getString(R.string.latitude_show));
        mChartDesp.setTextColor(Color.WHITE);
        mChartDesp.setTextSize(16);
        // Puts the chart description at position (0, 0).
        mChartDesp.setPosition(0, 0);
        chartView.setDescription(mChartDesp);
        // if disabled, scaling can be done on x- and y-axis separately
        chartView.setPinchZoom(true);
    }

    /**
     * Fills the chart from the calculator's series. It updates the existing data sets in place
     * when the chart already has data, and otherwise builds new ones. Speed is added only when
     * valuesSpeed is non-empty. Left axis bounds come from the altitude range, and the X axis runs
     * from 0 to the ride distance.
     */
    private void drawChart(float maxAltitude, float minAltitude, ArrayList<Entry> valuesAlti, ArrayList<Entry> valuesSpeed) {
        // format the x-axis values as distance
        IAxisValueFormatter upFormatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Below 1000 the value is shown in meters. From 1000 up it is divided by 1000, so
                // 2500 becomes formatDecimal(2.5) plus "km".
                if (value < 1000) {
                    return StringUtils.formatInteger(value) + "m";
                } else {
                    return StringUtils.formatDecimal(value / 1000) + "km";
                }
            }
        };
        chartView.getXAxis().setValueFormatter(upFormatter);

        if (chartView.getData() != null &&
                chartView.getData().getDataSetCount() > 0) {
            ((LineDataSet) chartView.getData().getDataSetByIndex(0)).setValues(valuesAlti);
            if (valuesSpeed.size() > 0) {
                ((LineDataSet) chartView.getData().getDataSetByIndex(1)).setValues(valuesSpeed);
            }
            // Both notifications are needed: the first recomputes the data's ranges and the second
            // makes the chart reread them.
            chartView.getData().notifyDataChanged();
            chartView.notifyDataSetChanged();
        } else {
            LineDataSet setAlti = new LineDataSet(valuesAlti, "");
            // Stays null when there is no speed data; every use below is guarded by the same size
            // check.
            LineDataSet setSpeed = null;
            if (valuesSpeed.size() > 0) {
                setSpeed = new LineDataSet(valuesSpeed, "");
            }
            // Altitude is bound to the left axis and speed to the right, so each series is scaled
            // against its own range.
            setAlti.setAxisDependency(YAxis.AxisDependency.LEFT);
            setAlti.setColor(Color.parseColor("#1d4fd0"));
            setAlti.setCircleColor(Color.BLUE);
            setAlti.setLineWidth(1.5f);
            setAlti.setCircleRadius(3f);
            setAlti.setFillAlpha(65);
            setAlti.setFillColor(Color.WHITE);
            setAlti.setHighLightColor(Color.rgb(244, 117, 117));
            setAlti.setDrawCircleHole(false);
            setAlti.setDrawCircles(false);
            setAlti.setMode(LineDataSet.Mode.LINEAR);
            setAlti.setDrawValues(false);
            setAlti.setDrawFilled(true);
            if (valuesSpeed.size() > 0) {
                setSpeed.setAxisDependency(YAxis.AxisDependency.RIGHT);
                setSpeed.setColor(Color.parseColor("#47c420"));
                setSpeed.setCircleColor(Color.parseColor("#47c420"));
                setSpeed.setLineWidth(1.5f);
                setSpeed.setCircleRadius(3f);
                setSpeed.setFillAlpha(65);
                setSpeed.setFillColor(Color.WHITE);
                setSpeed.setHighLightColor(Color.rgb(244, 117, 117));
                setSpeed.setDrawCircleHole(false);
                setSpeed.setDrawCircles(false);
                setSpeed.setMode(LineDataSet.Mode.LINEAR);
                setSpeed.setDrawValues(false);
            }

            // set color of filled area
            if (Utils.getSDKInt() >= 18) {
                // drawables only supported on api level 18 and above
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.fade_gray);
                setAlti.setFillDrawable(drawable);
            }
            // create a data object with the datasets
            LineData data;
            if (valuesSpeed.size() > 0) {
                data = new LineData(setAlti, setSpeed);
            } else {
                data = new LineData(setAlti);
            }
            data.setValueTextColor(Color.WHITE);
            data.setValueTextSize(9f);
            // set data
            chartView.setData(data);
        }
        // Reveals the lines left to right over 1000 ms.
        chartView.animateX(1000);
        Legend l = chartView.getLegend();
// modify the legend ...
        l.setEnabled(false);
        l.setForm(Legend.LegendForm.LINE);
        l.setTypeface(chartFont);
        l.setTextSize(12f);
        l.setTextColor(Color.BLUE);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setWordWrapEnabled(true);


        XAxis xAxis = chartView.getXAxis();
        xAxis.setTextSize(11f);
        xAxis.setTextColor(getResources().getColor(R.color.chart_x_line_color));
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisLineWidth(1);
        xAxis.setAxisLineColor(Color.parseColor("#cccccc"));
        xAxis.setDrawLabels(true);
        xAxis.setAvoidFirstLastClipping(true);
        // Forces exactly 12 evenly spaced labels, which are then formatted as m or km by
        // upFormatter.
        xAxis.setLabelCount(12, true);
        xAxis.setAxisMinimum(0);
        // The X axis spans the whole ride, from 0 to rideData.distance, in the same units the
        // formatter reads.
        xAxis.setAxisMaximum(rideData.distance);



        YAxis leftAxis = chartView.getAxisLeft();
        leftAxis.setTypeface(chartFont);
        leftAxis.setTextColor(Color.parseColor("#1d4fd0"));
        leftAxis.setAxisLineWidth(1);
        leftAxis.setAxisLineColor(Color.parseColor("#cccccc"));
        leftAxis.enableGridDashedLine(5, 5, 0);
        // The bounds come straight from the calculator, so the altitude line fills the full height
        // of the chart.
        leftAxis.setAxisMaximum(maxAltitude);
        leftAxis.setAxisMinimum(minAltitude);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setLabelCount(6, true);
        if (valuesSpeed.size() > 0) {
            YAxis rightAxis = chartView.getAxisRight();
            rightAxis.setTypeface(chartFont);
            rightAxis.setTextColor(Color.parseColor("#47c420"));
            rightAxis.setAxisLineWidth(1);
            rightAxis.setAxisLineColor(Color.parseColor("#cccccc"));
            rightAxis.enableGridDashedLine(5, 5, 0);
            // Rounds the top speed up and adds 1 for headroom; a maximum of 23.4 becomes ceil to
            // 24.0, then 24 + 1 = 25.
            rightAxis.setAxisMaximum(Float.parseFloat((Math.ceil(rideData.getMaxSpeed()) + "")) + 1);
            rightAxis.setAxisMinimum(0);
            rightAxis.setDrawGridLines(true);
            rightAxis.setGranularityEnabled(true);
            rightAxis.setLabelCount(6, true);
            // The right axis is turned off here and set again after fitScreen, based on whether
            // speed data exists.
            rightAxis.setEnabled(false);
        }
        // Resets any zoom or drag left from an earlier draw.
        chartView.fitScreen();

        // Shows the right axis only when a speed series exists; otherwise it stays hidden even if
        // an earlier draw turned it on.
        if (valuesSpeed.size() > 0) {
            chartView.getAxisRight().setEnabled(true);
        } else {
            chartView.getAxisRight().setEnabled(false);
        }
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
    }

    @Override
    public void onNothingSelected() {
    }
}
