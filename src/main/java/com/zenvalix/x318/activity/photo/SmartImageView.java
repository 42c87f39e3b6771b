/*
 * Draws a bitmap scaled and panned according to an observed ZoomState, and can also return a
 * centered square copied from its own drawing cache. setImage and setImageUri replace the bitmap,
 * recompute aspectRatio and invalidate. onLayout recomputes aspectRatio as well, because the ratio
 * depends on the view size. onDraw paints nothing until both an image and a zoom state are set.
 * setZoomState registers the view as an observer, so every change the state reports triggers a
 * redraw.
 */
package com.zenvalix.x318.activity.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;

import com.zenvalix.x318.utils.ScreenUtils;
import com.zenvalix.x318.utils.ImageUtils;
import com.zenvalix.x318.widget.ZoomState;

import java.util.Observable;
import java.util.Observer;

public class SmartImageView extends View implements Observer {

	private Context context;

	// state variables
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect srcRect = new Rect();
	private final Rect dstRect = new Rect();
	/**
	 * Image width/height divided by view width/height, passed to the ZoomState zoom getters.
	 * Example: a 1000x500 image in a 500x500 view gives 2.0 / 1.0 = 2.0. Before layout the view
	 * ratio is 0/0, so onLayout recomputes it once sizes exist.
	 */
	private float aspectRatio; // image ar / view ar
	// model variables
	private Bitmap image;
	private ZoomState zoomState;

	public SmartImageView(Context context) {
		super(context);
		setContext(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setContext(context);
	}

	public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setContext(context);
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Each call inserts the bitmap into the device media store to get a Uri, then loads it back
	 * through ImageUtils like setImageUri does.
	 */
	public void setImage(Bitmap bitmap) {
		// bitmap转uri
		Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(
				context.getContentResolver(), bitmap, null, null));
		image = ImageUtils.loadBitmap(uri);
		refresh();
	}

	public void setImageUri(Uri imageUri) {
		image = ImageUtils.loadBitmap(imageUri);
		refresh();
	}

	private void refresh() {
		updateAspectRatio();
		invalidate();
	}

	/**
	 * With createByCache true, enables the drawing cache and copies its centered square of side
	 * 2*bitmapSize into a new bitmap, or returns null if no cache is available. Otherwise it
	 * returns the loaded image at its own size.
	 */
	public Bitmap getCroppedBitmap(boolean createByCache) {
		// 获取cache
		if (createByCache) {
			setDrawingCacheEnabled(true);

			Bitmap cache = getDrawingCache();
			if (cache == null)
				return null;
			// cache 尺寸
			int cache_w = cache.getWidth();
			int cache_h = cache.getHeight();

			// Same formula as the TransparencyView radius: a 1080 px wide screen gives 540 * 4 / 5
			// = 432, so the result is 864x864.
			int bitmapSize = (ScreenUtils.getScreenSize().x >> 1) * 4 / 5;

			Bitmap bmp = Bitmap.createBitmap(bitmapSize * 2, bitmapSize * 2,
					Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmp);

			// cache 中截取尺寸
			int l = cache_w / 2 - bitmapSize;
			int t = cache_h / 2 - bitmapSize;
			int r = l + bitmapSize * 2;
			int b = t + bitmapSize * 2;

			Rect rect = new Rect(l, t, r, b);

			RectF rectF = new RectF(0, 0, bitmapSize * 2, bitmapSize * 2);

			// A fresh paint with no shader or transfer mode, so cache pixels are copied unchanged.
			Paint mPaint = new Paint();
			mPaint.setShader(null);
			mPaint.setXfermode(null);

			// cache 中取得中心区域的图片
			c.drawBitmap(cache, rect, rectF, mPaint);

			return bmp;

		} else {
			// return the loaded image
			return image;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (image != null && zoomState != null) {
			paint.setAntiAlias(true);
			Bitmap bitmap = image;
			final int vWidth = getWidth();
			final int vHeight = getHeight();
			final int bWidth = bitmap.getWidth();
			final int bHeight = bitmap.getHeight();
			final float zoomX = zoomState.getPanX();
			final float zoomY = zoomState.getPanY();
			// Bitmap-to-view scale, which is the zoom times the view/bitmap size. A zoom of 1 with
			// a 500 px view and a 1000 px bitmap gives 0.5.
			final float scaleX = zoomState.getZoomX(aspectRatio) * vWidth / bWidth;
			final float scaleY = zoomState.getZoomY(aspectRatio) * vHeight / bHeight;

			// The source window is centered on the pan point, taken as a fraction of the bitmap,
			// and spans view size / scale bitmap pixels. With pan 0.5, bWidth 1000, vWidth 500 and
			// scale 0.5, left = 500 - 500 = 0 and right = 0 + 1000 = 1000.
			srcRect.left = (int) (zoomX * bWidth - vWidth / (2 * scaleX));
			srcRect.top = (int) (zoomY * bHeight - vHeight / (2 * scaleY));
			srcRect.right = (int) (srcRect.left + vWidth / scaleX);
			srcRect.bottom = (int) (srcRect.top + vHeight / scaleY);

			dstRect.left = 0;
			dstRect.top = 0;
			dstRect.right = vWidth;
			dstRect.bottom = vHeight;

			// Where the window runs past a bitmap edge, it is clamped and the destination shrinks
			// by the overflow times the scale, so the image keeps its proportions and the
			// uncovered area stays blank. With left = -100 at scale 0.5, dstRect.left becomes 50.
			if (srcRect.left < 0) {
				dstRect.left += -srcRect.left * scaleX;
				srcRect.left = 0;
			}
			if (srcRect.right > bWidth) {
				dstRect.right -= (srcRect.right - bWidth) * scaleX;
				srcRect.right = bWidth;
			}
			if (srcRect.top < 0) {
				dstRect.top += -srcRect.top * scaleY;
				srcRect.top = 0;
			}
			if (srcRect.bottom > bHeight) {
				dstRect.bottom -= (srcRect.bottom - bHeight) * scaleY;
				srcRect.bottom = bHeight;
			}

			canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
		}
	}

	/**
	 * Requires a non-null state, since addObserver is called on it. Detaching from the previous
	 * state stops that state's updates from reaching this view.
	 */
	public void setZoomState(ZoomState state) {
		if (zoomState != null) {
			zoomState.deleteObserver(this);
		}
		zoomState = state;
		zoomState.addObserver(this);
		invalidate();
	}

	private void updateAspectRatio() {
		if (image != null) {
			final int vWidth = getWidth();
			final int vHeight = getHeight();
			final int bWidth = image.getWidth();
			final int bHeight = image.getHeight();
			aspectRatio = ((float) bWidth / bHeight) / ((float) vWidth / vHeight);
		}
	}

	/**
	 * Any notification from the zoom state just schedules a redraw, and the data argument is
	 * ignored.
	 */
	@Override
	public void update(Observable observable, Object data) {
		invalidate();
	}

	/**
	 * Recomputes the ratio for the new size but does not invalidate on its own.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateAspectRatio();
	}
}
