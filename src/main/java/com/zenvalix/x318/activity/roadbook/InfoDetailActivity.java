/*
 * Shows one info point passed in the intent: its name, a type label, its note, an avatar from the
 * passed user, and an image banner built from the JSON list in the model's images field. loadInfo
 * must run before initBanner, because the banner is handed imageUrls, which loadInfo fills.
 * Tapping a banner image opens the preview with every URL joined by commas, plus the tapped one.
 * Banner autoplay follows onStart and onStop.
 */
package com.zenvalix.x318.activity.roadbook;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.activity.photo.PreviewImageActivity;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.model.LineRecordInfoModel;
import com.zenvalix.x318.model.TweetImageModel;
import com.zenvalix.x318.utils.ImageUtils;
import com.zenvalix.x318.widget.CircleImageView;
import com.zenvalix.x318.widget.BannerImageLoader;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 详情界面
 */
public class InfoDetailActivity extends BaseActivity {

	private CircleImageView headImage;
	private TextView nameText;
	private TextView detailText;
	private TextView typeText;

	/**
	 * Keeps its previous empty list if the JSON parse throws. A null parse result is replaced with
	 * an empty list below.
	 */
	List<TweetImageModel> images = new ArrayList<TweetImageModel>();

	private String infoType;
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_point1);

		headImage = findViewById(R.id.iv_head);
		nameText = findViewById(R.id.tv_info_name);
		detailText = findViewById(R.id.tv_info_detail);
		typeText = findViewById(R.id.tv_info_type);

		loadInfo();
		initBanner();
	}

	private void loadInfo() {
		if (getIntent() != null) {
			info = (LineRecordInfoModel) getIntent().getSerializableExtra("key_Info_obj");
			infoType = getIntent().getStringExtra("key_Info_type");
			user = getIntent().getParcelableExtra("key_Info_user");
		}

		if (info != null) {
			nameText.setText(info.getName());
			typeText.setText(infoType);
			detailText.setText(info.getNote());

			try {
				images = new Gson().fromJson(info.getImages(), new TypeToken<List<TweetImageModel>>() {}.getType());
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (images == null) {
				images = new ArrayList<TweetImageModel>();
			}

			// The size check guarantees a trailing comma exists for the cut. URLs a and b give
			// "a,b,", which is cut to "a,b".
			if (images.size() > 0) {

				for (int i = 0; i < images.size(); i++) {
					imageUrls.add(images.get(i).getUrl());
					imageUrlsJoined += images.get(i).getUrl() + ",";
				}

				imageUrlsJoined = imageUrlsJoined.substring(0, imageUrlsJoined.lastIndexOf(","));
			}

		}

		if (user != null) {
			if (user.getEmail() != null) {
				// The head image is loaded from whatever user.getEmail() returns.
				ImageUtils.load(user.getEmail(), headImage);
			}
		}
	}

	Banner banner;
	private List<String> imageUrls = new ArrayList<String>();
	private String imageUrlsJoined = "";
	LineRecordInfoModel info;

	private void initBanner() {

		banner = findViewById(R.id.banner);
		// 设置图片加载器
		banner.setImageLoader(new BannerImageLoader());
		// 设置图片集合
		banner.setImages(imageUrls);
		banner.setOnBannerListener(new OnBannerListener() {
			@Override
			public void OnBannerClick(int position) {
				// Starts the preview from the application context, which requires
				// FLAG_ACTIVITY_NEW_TASK.
				Intent _intent = new Intent(MainApplication.getAppContext(), PreviewImageActivity.class);
				_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				_intent.putExtra("urls", imageUrlsJoined);
				// position indexes images, which is in the same order as imageUrls.
				_intent.putExtra("url", images.get(position).getUrl());
				MainApplication.getAppContext().startActivity(_intent);
			}
		});
		// 开始载入
		banner.start();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// banner is assigned in onCreate through initBanner, which runs before onStart.
		banner.startAutoPlay();
	}

	@Override
	protected void onStop() {
		super.onStop();
		banner.stopAutoPlay();
	}

}
