/*
 * GridView that measures the full height of all its rows instead of scrolling.
 */
package com.zenvalix.x318.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 热门城市列表
 * 
 */
public class MyHitCityGridView extends GridView {

	public MyHitCityGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MAX_VALUE >> 2 fits the 30-bit size field of MeasureSpec, and AT_MOST lets the rows
		// claim all the height they need.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

}
