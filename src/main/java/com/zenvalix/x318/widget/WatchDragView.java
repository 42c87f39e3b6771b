/*
 * A FrameLayout that the user drags around by touch, kept inside the screen bounds minus four
 * margins from XML attributes. Each MOVE shifts the view by the change in raw screen coordinates
 * since the previous event. Pressing and releasing swap between two background resources and
 * report start and end to a DragListener. setDragListener must be called before the first touch.
 */
package com.zenvalix.x318.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.zenvalix.x318.R;

import java.util.ArrayList;
import java.util.List;

public class WatchDragView extends FrameLayout {

    public interface DragListener {
        void onDragStart();
        void onDragEnd();
    }

    /**
     * Called on press and on release or cancel. It is not null-checked.
     */
    DragListener dragListener;

    public WatchDragView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public WatchDragView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Screen size is read once here and used in onTouchEvent to clamp the view's position.
        displayMetrics = context.getResources().getDisplayMetrics();

        // Each margin defaults to 0.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WatchDragView, 0, 0);
        this.bottomMargin = ta.getDimension(R.styleable.WatchDragView_bottomMargin, 0);
        this.topMargin = ta.getDimension(R.styleable.WatchDragView_topMargin, 0);
        this.leftMargin = ta.getDimension(R.styleable.WatchDragView_leftMargin, 0);
        this.rightMargin = ta.getDimension(R.styleable.WatchDragView_rightMargin, 0);
        // A resource id of 0 is used when the attribute is absent and is passed to
        // setBackgroundResource unchanged.
        pressedBackgroundRes = ta.getResourceId(R.styleable.WatchDragView_downBackground, 0);
        normalBackgroundRes = ta.getResourceId(R.styleable.WatchDragView_upBackground, 0);
        ta.recycle();
    }


    private Paint paint;

    private float lastRawX;
    private float lastRawY;
    private float downX;
    private float downY;
    private int alpha = 0xFF;

    int paddingLeft;
    int paddingTop;
    int paddingRight;
    int paddingBottom;

    private boolean dragging = false;

    private List<String> leftItems = new ArrayList<String>();
    private List<String> rightItems = new ArrayList<String>();

    private DisplayMetrics displayMetrics;

    private float bottomMargin;
    private float topMargin;
    private float leftMargin;
    private float rightMargin;

    private int pressedBackgroundRes;
    private int normalBackgroundRes;

    /**
     * Returns true for every event, so this view keeps the whole gesture, including the MOVE and
     * UP events it relies on.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final int screenWidth = displayMetrics.widthPixels;
        final int screenHeight = displayMetrics.heightPixels;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                // The backgrounds only change while the view is enabled. The listener and dragging
                // run either way.
                if(isEnabled()) {
                    setBackgroundResource(pressedBackgroundRes);
                }
                // dragListener is called without a null check, so setDragListener must be
                // called before the first touch.
                dragListener.onDragStart();
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw coordinates are screen-based, so they do not shift as the view moves under
                // the finger. View-local coordinates would change with every setX and setY.
                final float diffX = event.getRawX() - lastRawX;  //拖动距离从点击屏幕位置算起,而非按钮位置
                final float diffY = event.getRawY() - lastRawY;
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();

                // Clamps to [leftMargin, screenWidth - width - rightMargin]. For example, with
                // screenWidth 1080, width 200 and margins of 20, x stays within [20, 860]. Y is
                // clamped the same way with the top and bottom margins.
                final float newX = Math.max(leftMargin, Math.min(getX() + diffX, screenWidth - getWidth() - rightMargin));
                final float newY = Math.max(topMargin, Math.min(getY() + diffY, screenHeight- getHeight() - bottomMargin));

                setX(newX);
                setY(newY);
                postInvalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(isEnabled()) {
                    setBackgroundResource(normalBackgroundRes);
                }
                dragListener.onDragEnd();
                break;
        }

        return true;
    }

    public void setDragListener(DragListener l) {
        this.dragListener = l;
    }
}
