/*
 * onDraw builds a circular clip path centred in the padded content area, draws the normal image
 * inside it and then restores the canvas, so corners outside the circle stay undrawn.
 */
package com.zenvalix.x318.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn inside the largest circle that fits its content area (a round avatar).
 */
public class CircleImageView extends ImageView {
    private final Path clip = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();
        // Half the shorter side: a 100 × 60 px content area gives a radius of 30, centred at (50,
        // 30) plus the padding.
        float radius = Math.min(width, height) / 2f;
        clip.reset();
        clip.addCircle(left + width / 2f, top + height / 2f, radius, Path.Direction.CW);
        // save and restore limit the clip to this image draw only.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
