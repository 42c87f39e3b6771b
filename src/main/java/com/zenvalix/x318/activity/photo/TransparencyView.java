/*
 * Paints a full-view overlay in a resource color and clears a square hole at its center. The
 * overlay is drawn into an offscreen layer: first the background bitmap, then a mask bitmap drawn
 * with CLEAR, which erases the layer under it. The half-size of the hole is radius, which comes
 * from the screen width, or from half the view width when useViewSize is set. Both bitmaps are
 * built lazily on the first draw and reused afterwards.
 */
package com.zenvalix.x318.activity.photo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.zenvalix.x318.R;
import com.zenvalix.x318.utils.ScreenUtils;

public class TransparencyView extends View {
    Shader shader;
    Bitmap background;
    Bitmap circleMask;
    Bitmap bitmap;
    Paint paint;
    PorterDuffXfermode clearMode;
    Rect circleBounds;
    /**
     * When true, each onDraw resets radius to half the view width. The mask is still the one built
     * on the first draw.
     */
    boolean useViewSize;
    int backgroundColor;
    Context context;
    int radius;

    public TransparencyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public TransparencyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TransparencyView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Fills the whole size x size square with an opaque color. Under CLEAR only the mask's
     * coverage counts, so the color never shows.
     */
    Bitmap createCircleBitmap(int radius) {
        int size = radius * 2;
        Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffffcc44);
        canvas.drawRect(0, 0, size, size, paint);
        return bm;
    }

    /**
     * An opaque full-size fill in backgroundColor, which onDraw copies into its layer.
     */
    Bitmap createBackgroundBitmap(int width, int height) {
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(backgroundColor);
        Rect rectF = new Rect(0, 0, width, height);
        canvas.drawRect(rectF, paint);
        return bm;
    }

    private void init(Context context) {
        this.context = context;
        // A 1080 px wide screen gives 540 * 4 / 5 = 432, which makes an 864 px square hole.
        int radius = (ScreenUtils.getScreenSize().x >> 1) * 4 / 5;
        setRadius(radius);
        this.clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        this.paint = new Paint();

        backgroundColor = context.getResources().getColor(R.color.avatar_preview_circle_background);
    }

    private void setRadius(int radius) {
        this.radius = radius;
        this.circleBounds = new Rect(0, 0, this.radius * 2, this.radius * 2);

    }

    public void setUseViewSize(boolean useViewSize) {
        this.useViewSize = useViewSize;
    }

    /**
     * Returns the current radius. After a draw with useViewSize set, this is width / 2.
     */
    public int getAvatarRadius() {
        return radius;
    }

    @Override
    @SuppressLint("DrawAllocation")
    public void onDraw(Canvas c) {
        int width = getWidth();
        int height = getHeight();

        if (useViewSize) {
            int radius = width / 2;
            setRadius(radius);
        }

        paint.setAntiAlias(true);
        
        // The separate layer makes CLEAR erase only the overlay's own pixels. restoreToCount then
        // composites the holed overlay onto whatever lies beneath.
        int saveCount = c.saveLayer(0, 0, width, height, null, Canvas.ALL_SAVE_FLAG);

        paint.setShader(null);

        // Sized from the first draw and not rebuilt if the view later changes size.
        if (this.background == null) {
            this.background = createBackgroundBitmap(width, height);
        }
        c.drawBitmap(this.background, 0, 0, paint);

        if (circleMask == null) {
            this.circleMask = createCircleBitmap(radius);
        }

        paint.setXfermode(this.clearMode);
        // Centers the mask. With width 1080 and radius 432, the left edge is 540 - 432 = 108.
        c.drawBitmap(this.circleMask, width / 2 - radius, height / 2
                - radius, paint);
        paint.setXfermode(null);

        c.restoreToCount(saveCount);
    }
}
