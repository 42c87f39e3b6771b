// Stand-in for EaseUI's photo view (com.hyphenate.easeui.widget.photoview), the Hyphenate chat UI
// kit: watches taps on an ImageView and reports where on the photo they landed. Zooming is not
// rebuilt.
package com.hyphenate.easeui.widget.photoview;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener {

    /** Told about a single tap on the photo itself. */
    public interface OnPhotoTapListener {
        /**
         * @param x where the tap landed, as a fraction (0..1) of the photo's width
         * @param y where the tap landed, as a fraction (0..1) of the photo's height
         */
        void onPhotoTap(View view, float x, float y);
    }

    private final ImageView imageView;
    private final GestureDetector gestureDetector;
    private OnPhotoTapListener photoTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        gestureDetector = new GestureDetector(imageView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        return reportTap(e.getX(), e.getY());
                    }
                });
        imageView.setOnTouchListener(this);
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    /** Feeds the tap detector; the view's own handling (e.g. long click) still runs. */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return false;
    }

    private boolean reportTap(float x, float y) {
        RectF rect = displayRect();
        if (photoTapListener == null || rect == null || !rect.contains(x, y)) {
            return false;
        }
        photoTapListener.onPhotoTap(imageView, (x - rect.left) / rect.width(),
                (y - rect.top) / rect.height());
        return true;
    }

    /** Where the photo is drawn, in view coordinates, or null without a photo. */
    private RectF displayRect() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        RectF rect;
        if (w <= 0 || h <= 0) {
            rect = new RectF(0, 0, imageView.getWidth() - imageView.getPaddingLeft()
                    - imageView.getPaddingRight(), imageView.getHeight()
                    - imageView.getPaddingTop() - imageView.getPaddingBottom());
        } else {
            rect = new RectF(0, 0, w, h);
            imageView.getImageMatrix().mapRect(rect);
        }
        rect.offset(imageView.getPaddingLeft(), imageView.getPaddingTop());
        return rect.width() > 0 && rect.height() > 0 ? rect : null;
    }
}
