// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting.components.Description): the chart's description text.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.MPPointF;

public class Description extends ComponentBase {
    private String text = "Description Label";
    private MPPointF mPosition;

    public Description() {
        mTextSize = 8f;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setPosition(float x, float y) {
        if (mPosition == null) {
            mPosition = new MPPointF(x, y);
        } else {
            mPosition.x = x;
            mPosition.y = y;
        }
    }

    /** The custom position, or null when none was set. */
    public MPPointF getPosition() {
        return mPosition;
    }
}
