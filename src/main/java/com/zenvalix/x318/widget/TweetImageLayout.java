/*
 * setImages turns JSON into one ImageView per image that has a URL and keeps the same URLs
 * comma-joined in urls. Each thumbnail's tag holds its URL, so a tap opens the preview with the
 * whole list and the tapped URL. onMeasure and onLayout both place child i at column i % 3 and row
 * i / 3 with the same size and gap, so the measured box fits exactly what is laid out. Changing
 * the size or the images calls requestLayout so both run again.
 */
package com.zenvalix.x318.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenvalix.x318.activity.photo.PreviewImageActivity;
import com.zenvalix.x318.model.TweetImageModel;
import com.zenvalix.x318.utils.ImageUtils;
import com.zenvalix.x318.utils.JsonUtils;

/**
 * Thumbnails of a comment's images, three per row, each imageSize dp square. A tap opens
 * PreviewImageActivity on that image with all of them as pages.
 */
public class TweetImageLayout extends ViewGroup implements View.OnClickListener {
    private static final int COLUMNS = 3;
    private static final int DEFAULT_IMAGE_SIZE_DP = 70;

    /**
     * Side of each thumbnail in pixels, 70 dp unless setImageSize changes it.
     */
    private int imageSize;
    /**
     * Space in pixels between neighbouring thumbnails, both across and down.
     */
    private final int gap;
    /**
     * Comma-joined URLs of the thumbnails in order, passed as the preview's pages.
     */
    private String urls = "";

    public TweetImageLayout(Context context) {
        this(context, null);
    }

    public TweetImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageSize = DialogViews.dp(context, DEFAULT_IMAGE_SIZE_DP);
        gap = DialogViews.dp(context, 4);
    }

    /** Thumbnail side in dp. */
    public void setImageSize(int dp) {
        // Takes dp and stores pixels.
        imageSize = DialogViews.dp(getContext(), dp);
        requestLayout();
    }

    /**
     * Shows the images of imagesJson, a JSON array of TweetImageModel; null, empty or unreadable
     * JSON shows none.
     */
    public void setImages(String imagesJson) {
        // Old thumbnails go first, so a reused row never keeps the images of its previous content.
        removeAllViews();
        TweetImageModel[] images = JsonUtils.fromJson(imagesJson, TweetImageModel[].class);
        StringBuilder joined = new StringBuilder();
        if (images != null) {
            for (TweetImageModel image : images) {
                // Entries without a URL get neither a thumbnail nor a place in the list, so urls
                // and the children stay in step.
                if (image == null || image.getUrl() == null) {
                    continue;
                }
                if (joined.length() > 0) {
                    joined.append(',');
                }
                joined.append(image.getUrl());
                ImageView view = new ImageView(getContext());
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setBackgroundColor(0xFFEEEEEE);
                // onClick reads this tag to know which image was tapped.
                view.setTag(image.getUrl());
                view.setOnClickListener(this);
                ImageUtils.load(image.getUrl(), view);
                addView(view);
            }
        }
        urls = joined.toString();
        requestLayout();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getContext(), PreviewImageActivity.class);
        intent.putExtra(PreviewImageActivity.urlsExtra, urls);
        intent.putExtra(PreviewImageActivity.urlExtra, (String) v.getTag());
        getContext().startActivity(intent);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        // Every child is measured at exactly imageSize by imageSize, whatever the parent allows.
        int spec = MeasureSpec.makeMeasureSpec(imageSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(spec, spec);
        }
        int columns = Math.min(count, COLUMNS);
        // Rows round up: 4 images need (4 + 2) / 3 = 2 rows.
        int rows = (count + COLUMNS - 1) / COLUMNS;
        // For example 5 images at 210 px with a 12 px gap: 3 columns and 2 rows, so 3 * 210 + 2 *
        // 12 = 654 wide and 2 * 210 + 12 = 432 tall; with no images both are 0.
        int width = columns == 0 ? 0 : columns * imageSize + (columns - 1) * gap;
        int height = rows == 0 ? 0 : rows * imageSize + (rows - 1) * gap;
        // resolveSize keeps the result within what the parent's spec allows.
        setMeasuredDimension(
                resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            // Child 4 lands in column 1 of row 1, one imageSize + gap right of and below the first
            // thumbnail.
            int left = getPaddingLeft() + (i % COLUMNS) * (imageSize + gap);
            int top = getPaddingTop() + (i / COLUMNS) * (imageSize + gap);
            getChildAt(i).layout(left, top, left + imageSize, top + imageSize);
        }
    }
}
