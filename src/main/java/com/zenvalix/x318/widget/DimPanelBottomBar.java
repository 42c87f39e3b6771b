/*
 * Two equal-width buttons in a row, configured by layout attributes, each reporting a fixed index
 * to an optional listener. Button backgrounds depend on the styleName attribute. Text colours and
 * backgrounds can be replaced later through the setters, and both buttons are also public fields.
 */
package com.zenvalix.x318.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenvalix.x318.R;
import com.zenvalix.x318.utils.ScreenUtils;

public class DimPanelBottomBar extends LinearLayout {
	/**
	 * RIGHT reports 0 and LEFT reports 1, the reverse of the order in DimPanelActionBar.
	 */
	public static final int RIGHT = 0;
	public static final int LEFT = 1;

	private static final int BUTTON_HEIGHT_DP = 40;
	public  interface ButtonClickListener{
		void onItemClick(int index);
	}
	private ButtonClickListener listener;
	public void setOnItemClickListener(ButtonClickListener listener) {
		this.listener = listener;
	}
	
	private int buttonHeight = ScreenUtils.dp2px(BUTTON_HEIGHT_DP);

	public Button leftButton;
	public Button rightButton;
	private String leftText;
	private String rightText;
	
	private int leftTextColor;
	private int rightTextColor;
	
	private String style;

	public DimPanelBottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray attributes = context.obtainStyledAttributes(attrs,R.styleable.DimPanelBottomBar, 0, 0);
		leftText = attributes.getString(R.styleable.DimPanelBottomBar_leftText);
		rightText = attributes.getString(R.styleable.DimPanelBottomBar_rightText);
		// Defaults when the attributes are absent: opaque grey text on the left, opaque white text
		// on the right.
		leftTextColor = attributes.getColor(R.styleable.DimPanelBottomBar_leftTextColor, 0xFF999999);
		rightTextColor = attributes.getColor(R.styleable.DimPanelBottomBar_rightTextColor, 0xFFFFFFFF);
		
		// Chooses the backgrounds below. A null style uses the _3_ drawables, "dark" in any letter
		// case uses the plain round drawables, and any other value sets no background, so the
		// Button keeps its default.
		style = attributes.getString(R.styleable.DimPanelBottomBar_styleName);
		
		Resources resources = context.getResources();
		float dimension = resources.getDimension(R.dimen.click_button_text_size);
		
		leftButton = new Button(context);
		leftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,dimension);
		if(style!=null){
			if(style.equalsIgnoreCase("dark")){
				leftButton.setBackgroundResource(R.drawable.click_btn_bg_left_round);
			}
		}else{
			leftButton.setBackgroundResource(R.drawable.click_btn_bg_3_left_round);
		}
		leftButton.setTextColor(leftTextColor);
		leftButton.setText(leftText);
		// Width 0 with weight 1 on both buttons splits the row's width evenly between them.
		LayoutParams params1 = new LayoutParams(0,buttonHeight);
		params1.weight = 1;
		// These margins are raw pixels, not converted from dp: 25 on the outer edge and 10 toward
		// the other button.
		params1.setMargins(25, 0, 10, 0);
		addView(leftButton, params1);
		
		leftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (DimPanelBottomBar.this.listener != null) {
					DimPanelBottomBar.this.listener.onItemClick(LEFT);
				}
			}
		});
		

		rightButton = new Button(context);
		rightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,dimension);
		if(style!=null){
			if(style.equalsIgnoreCase("dark")){
				rightButton.setBackgroundResource(R.drawable.click_btn_bg_right_round);
			}
		}else{
			rightButton.setBackgroundResource(R.drawable.click_btn_bg_3_right_round);
		}
		rightButton.setTextColor(rightTextColor);
		rightButton.setText(rightText);
		LayoutParams params2 = new LayoutParams(0,buttonHeight);
		params2.leftMargin = -1;
		params2.weight = 1;
		// Mirrors the left button: 10 px toward the centre and 25 px on the outer edge.
		params2.setMargins(10, 0, 25, 0);
		addView(rightButton, params2);

		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DimPanelBottomBar.this.listener != null) {
					DimPanelBottomBar.this.listener.onItemClick(RIGHT);
				}
			}
		});
		
		
		attributes.recycle();
	}
	
	/**
	 * Replaces the colour read from the attribute. The background setters likewise replace the
	 * drawable chosen in the constructor with a flat colour.
	 */
	public void setLeftTextColor(int color){
		leftButton.setTextColor(color);
	}
	/**
	 * 设置左侧背景颜色
	 * @param color
	 */
	public void setLeftBackgroundColor(int color){
		leftButton.setBackgroundColor(color);
	}
	
	public void setRightTextColor(int color){
		rightButton.setTextColor(color);
	}
	
	public void setRightBackgroundColor(int color){
		rightButton.setBackgroundColor(color);
	}
	
}
