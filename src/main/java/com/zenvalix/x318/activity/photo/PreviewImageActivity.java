/*
 * Shows one or more images full screen in a swipeable pager. The pages come from the
 * comma-separated URLs in the urls extra, and the url extra chooses the starting page. onCreate
 * makes each URL's photo view once and keeps it in photoViews, and the adapter only attaches and
 * detaches those views. Tapping a photo closes the screen, and a long press offers to save that
 * image.
 */
package com.zenvalix.x318.activity.photo;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;

import com.hyphenate.easeui.widget.photoview.EasePhotoView;
import com.hyphenate.easeui.widget.photoview.PhotoViewAttacher.OnPhotoTapListener;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.utils.ImageUtils;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.widget.CirclePageIndicator;
import com.zenvalix.x318.widget.ConfirmDialog;
import com.zenvalix.x318.widget.ViewPagerFixed;

import java.util.ArrayList;

public class PreviewImageActivity extends BaseActivity implements
		OnLongClickListener {

	public final static String urlsExtra = "urls";
	public final static String urlExtra = "url";
	private int currentIndex = 0;
	private ViewPagerFixed viewPager;
	/**
	 * One view per URL, in list order; the pages are these same instances and are not recreated.
	 */
	private ArrayList<View> photoViews;
	private CirclePageIndicator pageIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_image);

		viewPager = findViewById(R.id.view_pager);
		pageIndicator = (CirclePageIndicator) findViewById(R.id.view_indicator);
		photoViews = new ArrayList<>();
		String urls = getIntent().getStringExtra(urlsExtra);
		String currentUrl = getIntent().getStringExtra(urlExtra);
		if (!StringUtils.isEmpty(urls)) {
			// Each comma-separated piece becomes a page, so "a,b,c" gives three; an empty or
			// missing extra gives none.
			String[] avatars = urls.split(",");
			photoViews.clear();
			for (String url : avatars) {
				EasePhotoView photoView = new EasePhotoView(context);
				photoView.setOnPhotoTapListener(photoTapListener);
				photoView.setOnLongClickListener(PreviewImageActivity.this);
				// The URL is kept on the view so that onLongClick knows which image to save.
				photoView.setTag(R.id.tag_first, url);
				ImageUtils.load(url, photoView);
				// currentIndex takes the position this view is about to get. With a repeated URL
				// the last match wins: "a,b,a" with url "a" starts on page 2. With no match it
				// stays at page 0.
				if (url.equals(currentUrl)) {
					currentIndex = photoViews.size();
				}
				photoViews.add(photoView);
			}
		}

		// The indicator is shown only when there are two or more pages.
		if (photoViews.size() > 1) {
			pageIndicator.setVisibility(View.VISIBLE);
		}

		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(currentIndex);
		// Page changes are forwarded to the indicator so that its dots follow the pager.
		viewPager.addOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				pageIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageSelected(int position) {
				pageIndicator.onPageSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				pageIndicator.onPageScrollStateChanged(state);
			}
		});
		pageIndicator.setViewPager(viewPager);
		pageIndicator.setCurrentItem(currentIndex);// 圆圈
	}

	private OnPhotoTapListener photoTapListener = new OnPhotoTapListener() {
		@Override
		public void onPhotoTap(View view, float x, float y) {
			finish();
		}
	};

	private PagerAdapter pagerAdapter = new PagerAdapter() {

		@Override
		public int getCount() {
			return photoViews.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view; it stays in photoViews for reuse.
			container.removeView(photoViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			currentIndex = position;
			View view = photoViews.get(position);
			container.addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself, so identity decides the match.
			return view == object;
		}
	};

	@Override
	public boolean onLongClick(View v) {
		final String url = v.getTag(R.id.tag_first).toString();
		ConfirmDialog.show(this,
                getString(R.string.save_picture))
				.setChoiceListener(new ConfirmDialog.ChoiceListener() {

					@Override
					public void onChoice(int which) {
						// Choice 0 saves the image at the tagged URL; any other choice does
						// nothing.
						if (which == 0) {
								ImageUtils.saveImage(url);
						}
					}
				});
		// Returning false leaves the long press unconsumed.
		return false;
	}
}
