// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting.charts.PieRadarChartBase): a round chart with rotation.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

public abstract class PieRadarChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends Chart<T> {
    private float mRotationAngle = 270f;
    protected boolean mRotateEnabled = true;

    public PieRadarChartBase(Context context) {
        super(context);
    }

    public PieRadarChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieRadarChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The start angle in degrees, normalised to 0..360. */
    public void setRotationAngle(float angle) {
        // Unlike the library, which also keeps the unnormalised angle for getRawRotationAngle,
        // only the normalised value is stored here.
        float normalized = angle % 360f;
        mRotationAngle = normalized < 0f ? normalized + 360f : normalized;
    }

    public float getRotationAngle() {
        return mRotationAngle;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotateEnabled = enabled;
    }

    public boolean isRotationEnabled() {
        return mRotateEnabled;
    }
}
