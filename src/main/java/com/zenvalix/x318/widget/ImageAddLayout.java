/*
 * Grid of picked images, three per row, followed by an add tile, with a delete badge on each image
 * cell. Rows are horizontal LinearLayouts, and the rows list keeps them in the same order as they
 * appear in this vertical layout. addImage appends one cell at a time, while removeImage and
 * clearImages empty every row and rebuild it from the images list. Clicks on images, delete badges
 * and the add tile are routed by view id to one ImageActionListener. Add-tile clicks reach it only
 * after setOnImageClickListener is called.
 */
package com.zenvalix.x318.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvalix.x318.R;
import com.zenvalix.x318.model.TweetImageModel;
import com.zenvalix.x318.utils.DensityUtils;
import com.zenvalix.x318.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageAddLayout extends LinearLayout implements View.OnClickListener {
	
	private static final int IMAGES_PER_ROW = 3;
	/**
	 * These fields are static, so setImageCountMax and setImageSize affect every instance.
	 * imageSize is read only in the constructor, so a new value affects only instances created
	 * afterwards.
	 */
	private static int imageCountMax = 9;
	private static int imageSize = 70;
    private static final int GAP_DP = 20;
    private static final int MARGIN_DP = 5;
    
    /**
     * Row containers, where index i holds images 3i to 3i+2.
     */
    private List<LinearLayout> rows;
	private ImageView addButton;
	private List<TweetImageModel> images;
	private int gap;
	private int itemSize;
	private boolean isDeleting;
	private int itemMargin;
	private Context context;

	public ImageAddLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		this.context = context;
		// Pixel sizes: image side, delete badge side, and left margin of each cell.
		this.itemSize = DensityUtils.dp2px(imageSize);
		this.gap = DensityUtils.dp2px(GAP_DP);
		this.itemMargin = DensityUtils.dp2px(MARGIN_DP);
		images = new ArrayList<TweetImageModel>();
		showAddButton();
	}

	/**
	 * Creates the first row if needed and places the add tile in it. The add tile is created once
	 * and then reused.
	 */
	private void showAddButton() {
		LinearLayout ll;
		if (rows == null) {
			ll = new LinearLayout(context);
			ll.setOrientation(HORIZONTAL);
			rows = new ArrayList<LinearLayout>();
			rows.add(ll);
			addView(ll);
		} else {
			ll = rows.get(0);
		}

		if (addButton == null) {
			addButton = new ImageView(context);
			addButton.setId(R.id.img_add);
			addButton.setImageResource(R.drawable.ic_upload_img);
			ll.addView(addButton, itemSize, itemSize);
		}
				
	}

	public void addImage(TweetImageModel picImage) {
		// Row index of the new image, computed before it is added: with 2 images it is 0, and with
		// 3 it is 1.
		int row = images.size() / IMAGES_PER_ROW;
		images.add(picImage);
		addImageView(picImage.getUrl(),row);
		// At the maximum the add tile is detached; otherwise it moves behind the new image. For
		// example, adding a third image makes the size 3, and 3 % 3 == 0, so the tile moves to row
		// 1.
		if (images.size() == imageCountMax) {
			((LinearLayout)addButton.getParent()).removeView(addButton);
		} else {
			int newRow = row;
			if (images.size() % IMAGES_PER_ROW == 0) {
				newRow ++;
			}
			
			placeAddButton(newRow);
		}
	}
	
	public void setImageCountMax(int imageCountMax) {
		ImageAddLayout.imageCountMax = imageCountMax;
	}
	
	public void setImageSize(int imageSize) {
		ImageAddLayout.imageSize = imageSize;
	}
	
	/**
	 * Detaches the add tile first because a View can have only one parent. It then appends the
	 * tile to the given row, creating that row when row equals rows.size().
	 */
	private void placeAddButton(int row) {
		ViewParent p = addButton.getParent();
		if (p != null) {
			((LinearLayout)p).removeView(addButton);
		}
		LinearLayout ll;
		if (row == rows.size()) {
			ll = new LinearLayout(context);
			ll.setOrientation(HORIZONTAL);
			addView(ll);
			rows.add(ll);
		} else {
			ll = rows.get(row);
		}
		
		// Each cell is the image size plus half the badge size, so the centred image leaves room
		// for the badge in its corner.
		LayoutParams params = new LayoutParams(itemSize+gap/2, itemSize+gap/2);
		params.leftMargin = itemMargin;
		ll.addView(addButton, params);
	}

	/**
	 * Appends an image cell to a row. The row must be an existing index or rows.size(); the latter
	 * creates a new row.
	 */
	private void addImageView(String path, int row) {
		LinearLayout ll;
		if (row == rows.size()) {
			ll = new LinearLayout(context);
			ll.setOrientation(HORIZONTAL);
			addView(ll);
			rows.add(ll);
		} else {
			ll = rows.get(row);
		}
		
		View item = createImageItem(path);
		LayoutParams params = new LayoutParams(itemSize+gap/2, itemSize+gap/2);
		params.leftMargin = itemMargin;
		ll.addView(item, params);
	}
	
	/**
	 * The image and its badge both carry the path as their tag, and onClick reads it back to tell
	 * the listener which image was hit.
	 */
	private View createImageItem(String path) {
		FrameLayout fl = new FrameLayout(context);
		
		ImageView imgView = new ImageView(context);
		imgView.setId(R.id.img_view);
		imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imgView.setTag(path);
		imgView.setOnClickListener(this);
		ImageUtils.load(path,imgView);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemSize, itemSize);
		params.gravity = Gravity.CENTER;
		fl.addView(imgView, params);

		ImageView delButton = new ImageView(context);
		delButton.setId(R.id.img_del);
		delButton.setTag(path);
		delButton.setImageResource(R.drawable.ic_delete);
		delButton.setOnClickListener(this);
		FrameLayout.LayoutParams delParams = new FrameLayout.LayoutParams(gap, gap);
		delParams.gravity = Gravity.END;
		fl.addView(delButton, delParams);
		
		return fl;
	}

	/**
	 * Removes the first model with this URL, deletes the file at that path, then redraws.
	 * isDeleting makes a call that arrives while one is still running return at once.
	 */
	public void removeImage(String path) {
		if(isDeleting) return;
		isDeleting = true;
		
		for (TweetImageModel file : images) {
			if(file.getUrl().equals(path)){
				// Breaking right after remove stops the foreach iterator from throwing
				// ConcurrentModificationException.
				images.remove(file);
				break;
			}
		}

		File file = new File(path);
		file.delete();

		rebuildRows();
		isDeleting = false;
	}

    /**
     * 重建所有行布局
     */
    private void rebuildRows() {
		// Row containers are emptied but kept, so rows.size() never shrinks and trailing rows can
		// stay empty.
		for (LinearLayout ll : rows) {
			ll.removeAllViews();
		}

		int row = 0;
		int size = images.size();
		for (int i = 0; i < size; i++) {
			row = i / IMAGES_PER_ROW;
			addImageView(images.get(i).getUrl(),row);
		}
		// row ends as the last image's row. A full last row pushes the add tile into the next row.
		if(images.size()%IMAGES_PER_ROW==0){
			row = row+1;
		}
		placeAddButton(row);
    }

    public interface ImageActionListener {
    	void onImageRemove(String path);
    	void onImageClick(String path);
    	void onAddClick();
    }

	private ImageActionListener listener;
	public void setOnImageClickListener(ImageActionListener listener) {
		this.listener = listener;
		// The add tile is wired here, so its clicks do nothing before a listener is set.
		addButton.setOnClickListener(this);
	}

    public List<TweetImageModel> getImagePaths() {
        return images;
    }
    
    /**
     * 获取所有图片路径字符串
     * @return
     */
    public String getImagePathsStr() {
    	StringBuilder paths = new StringBuilder();
    	for (TweetImageModel im : images) {
    		paths.append(",").append(im.getUrl());
    	}
    	
    	// Drops the leading comma: images "a" and "b" give "a,b"; no images give "".
    	return paths.length() == 0 ? "" : paths.substring(1);
    }
    
    /**
     * Deletes each image's file on disk before clearing the list and redrawing.
     */
    public void clearImages() {
    	if (images == null || images.size()==0) return;
    	
    	for (TweetImageModel im : images) {
    		new File(im.getUrl()).delete();
    	}
    	images.clear();
    	rebuildRows();
    }

	@Override
	public void onClick(View v) {
		// Every click is ignored while no listener is set.
		if (this.listener == null)
			return;

		int id = v.getId();
		switch (id) {
			case R.id.img_view:
				listener.onImageClick(v.getTag().toString());
				break;
			case R.id.img_del:
				listener.onImageRemove(v.getTag().toString());
				break;
			case R.id.img_add:
				listener.onAddClick();
				break;
		}
	}
	
	public String getFirstLocalImageUrl(){
		for (TweetImageModel im : images) {
    		// Returns the URL of the first image whose type is 1, or null if there is none.
    		if(im.type == 1){
    			return im.getUrl();
    		}
    	}
		return null;
	}
}
