/*
 * The dot state is currentPage plus pageOffset, a fraction of the way toward the next page; the
 * pager callbacks and setCurrentItem update that state and invalidate. onDraw reads the page count
 * from the pager's adapter on every draw, centres a row of faint dots and draws the filled dot at
 * currentPage + pageOffset. setViewPager only stores the pager and does not register this view, so
 * without forwarded events the filled dot does not move.
 */
package com.zenvalix.x318.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of the ViewPager given to setViewPager; the current page's dot is
 * filled and follows the scroll. The host forwards the pager's page-change events to this view.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 3 dp radius; the dots' centres are 10 dp apart.
     */
    private final float radius;
    private final float spacing;
    private ViewPager viewPager;
    private int currentPage;
    /**
     * Between 0 and 1 while scrolling, 0 once a page is selected.
     */
    private float pageOffset;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = DialogViews.dp(context, 3);
        spacing = DialogViews.dp(context, 10);
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(0x88FFFFFF);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFFFFFFFF);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        invalidate();
    }

    /** Moves the pager (when set) and the filled dot to item. */
    public void setCurrentItem(int item) {
        currentPage = item;
        pageOffset = 0;
        if (viewPager != null) {
            viewPager.setCurrentItem(item);
        }
        invalidate();
    }

    private int pageCount() {
        // With no pager or no adapter, the count is 0 and nothing is drawn.
        if (viewPager == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is the dot's diameter plus vertical padding plus one pixel, and the parent's
        // measure spec can override it.
        int height = (int) (radius * 2) + getPaddingTop() + getPaddingBottom() + 1;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        if (count == 0) {
            return;
        }
        // The distance from the first centre to the last: 3 pages with 30 px spacing give 60, so
        // in a 300 px wide view startX is 120 and the centres are at 120, 150 and 180.
        float rowWidth = (count - 1) * spacing;
        float startX = (getWidth() - rowWidth) / 2f;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * spacing, y, radius, pagePaint);
        }
        // Halfway from page 1 to page 2 (offset 0.5), the filled dot is at 120 + 1.5 × 30 = 165.
        canvas.drawCircle(startX + (currentPage + pageOffset) * spacing, y, radius, fillPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        pageOffset = 0;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
