// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting.data.LineData): the line sets of a LineChart.
package com.github.mikephil.charting.data;

import java.util.Arrays;

public class LineData extends ChartData<LineDataSet> {
    public LineData(LineDataSet... dataSets) {
        super(Arrays.asList(dataSets));
    }
}
