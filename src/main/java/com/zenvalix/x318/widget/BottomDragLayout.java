package com.zenvalix.x318.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.View;
import android.widget.LinearLayout;

import com.zenvalix.x318.R;
import com.zenvalix.x318.utils.ThreadUtils;

/**
 * Vertical drag container whose dragViewId child rests at either openOffset or closedOffset;
 * opened records which end.
 */
public class BottomDragLayout extends LinearLayout {
    private static final String TAG = "BottomDragLayout";

    private ViewDragHelper dragHelper;
    private boolean opened;
    private int closedOffset;
    private int openOffset;
    private int dragViewId;
    private int bottomMargin;
    private int topMargin;
    private View dragView;
    private boolean animating;
    private DragCompleteListener dragCompleteListener;
    private BottomStatusListener bottomStatusListener;

    public BottomDragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BottomDragLayout, 0, 0);

        bottomMargin = (int) a.getDimension(R.styleable.BottomDragLayout_bottomMargin, 0);
        topMargin = (int) a.getDimension(R.styleable.BottomDragLayout_topMargin, 0);
        dragViewId = a.getResourceId(R.styleable.BottomDragLayout_dragView, 0);
        opened = a.getBoolean(R.styleable.BottomDragLayout_defaultOpened, true);

        dragHelper = ViewDragHelper.create(this, 1f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View view, int pointerId) {
                // No new drag can start while setOpened is animating, and only the dragViewId
                // child can be dragged.
                return !animating && view.getId() == dragViewId;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return 0;
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                // Clamps the position to 0..closedOffset. For example, with closedOffset 600, -20
                // becomes 0 and 700 becomes 600.
                top = Math.min(Math.max(top, 0), closedOffset);

                return top;
            }

            @Override
            public void onEdgeDragStarted(int pointerId, int activePointerId) {
                dragHelper.captureChildView(findViewById(dragViewId), activePointerId);
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                if (opened) {
                    // Closing needs a downward fling faster than 2200 or a release below a third
                    // of closedOffset. With closedOffset 600, that means below y 200.
                    if ((yvel > 2200) || (releasedChild.getY() > closedOffset / 3)) {
                        opened = false;
                        dragHelper.settleCapturedViewAt(0, closedOffset);
                    } else {
                        opened = true;
                        dragHelper.settleCapturedViewAt(0, openOffset);
                    }
                } else {
                    // Opening uses a lower bar: an upward fling faster than 500 or a release above
                    // that same third.
                    if ((yvel < -500) || (releasedChild.getY() < closedOffset / 3)) {
                        opened = true;
                        dragHelper.settleCapturedViewAt(0, openOffset);
                    } else {
                        opened = false;
                        dragHelper.settleCapturedViewAt(0, closedOffset);
                    }
                }

                if (dragCompleteListener != null) {
                    dragCompleteListener.onDragComplete(opened);
                }

                invalidate();
            }
        });
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_BOTTOM);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);

        // Consumes events while open, or while closed and at or below closedOffset. Touches above
        // the closed panel pass on to the views beneath.
        return opened || !(event.getY() < closedOffset);
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Offsets are measured once, on the first layout; later size or padding changes are not
        // picked up.
        if (dragView == null) {
            dragView = findViewById(dragViewId);
            closedOffset = dragView.getHeight() - dragView.getPaddingBottom() - bottomMargin;
            openOffset = dragView.getPaddingTop() + topMargin;
        }

        // Every layout re-pins the panel to its resting offset, so opened decides the position
        // after any relayout.
        if (opened) {
            dragView.layout(dragView.getLeft(), openOffset, dragView.getMeasuredWidth(), openOffset + dragView.getMeasuredHeight());
        } else {
            dragView.layout(dragView.getLeft(), closedOffset, dragView.getMeasuredWidth(), closedOffset + dragView.getMeasuredHeight());
        }
    }

    public void setOnDragCompleteListener(DragCompleteListener dragCompleteListener) {
        this.dragCompleteListener = dragCompleteListener;
    }

    public void setOnBottomStatusListener(BottomStatusListener bottomStatusListener) {
        this.bottomStatusListener = bottomStatusListener;
    }

    /**
     * 设置打开或关闭状态
     *
     * @param delayMs  delay before clearing the animating flag and invoking bottomStatusListener
     */
    public void setOpened(boolean opened, long delayMs) {
        // Does nothing when already in the requested state, so no status callback fires.
        if (this.opened == opened) {
            return;
        }

        // animating blocks new drags until delayMs elapses.
        animating = true;
        this.opened = opened;
        if (opened) {
            if (dragHelper.smoothSlideViewTo(dragView, 0, openOffset)) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        } else {
            if (dragHelper.smoothSlideViewTo(dragView, 0, closedOffset)) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }

        ThreadUtils.runDelayed(new Runnable() {
            @Override
            public void run() {
                animating = false;
            }
        }, delayMs);

        // The listener hears the new state after delayMs, not when the movement ends.
        postStatusCallback(opened, delayMs);
    }

    /**
     * opened is captured now, so the callback reports this value even if the state changes before
     * delayMs elapses.
     */
    public void postStatusCallback(final boolean opened, long delayMs) {
        ThreadUtils.runDelayed(new Runnable() {
            @Override
            public void run() {
                if (bottomStatusListener != null) {
                    bottomStatusListener.onStatusChanged(opened);
                }
            }
        }, delayMs);
    }

    public interface DragCompleteListener {
        void onDragComplete(boolean opened);
    }

    public interface BottomStatusListener {
        void onStatusChanged(boolean opened);
    }
}
