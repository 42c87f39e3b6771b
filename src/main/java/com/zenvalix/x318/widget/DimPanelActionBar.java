/*
 * Segmented control of two or three buttons in a horizontal row, built in code from layout
 * attributes. The left and right buttons always exist, and the middle one is created only when the
 * middleText attribute is non-empty. Each click first restyles the buttons through selectButton,
 * so exactly one shows its focus background and text colour. It then reports LEFT, MIDDLE or RIGHT
 * to the optional listener. The left button starts selected, and this initial selection is not
 * reported.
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
import com.zenvalix.x318.utils.StringUtils;

public class DimPanelActionBar extends LinearLayout {

	/**
	 * Indexes passed to ItemClickListener.onItemClick. They name a position, not a child index, so
	 * MIDDLE is reported only when a middle button was created.
	 */
	public static final int LEFT = 0;
	public static final int MIDDLE = 1;
	public static final int RIGHT = 2;

	private static final int BUTTON_HEIGHT_DP = 34;
	public  interface ItemClickListener{
		void onItemClick(int index);
	}
	private ItemClickListener listener;
	public void setOnItemClickListener(ItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Fixed button height in pixels, converted from 34 dp when the instance is created.
	 */
	private int buttonHeight = ScreenUtils.dp2px(BUTTON_HEIGHT_DP);

	private Button leftButton;
	private Button middleButton;
	private Button rightButton;
	private String leftText;
	private String rightText;
	private String middleText;

	/**
	 * Text colours for unselected and selected buttons, read from attributes with resource
	 * fallbacks.
	 */
	private int defaultTextColor;
	private int focusTextColor;

	public DimPanelActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources resources = getResources();
		int textColorDefault = resources.getColor(R.color.black);
		int textColorChecked = resources.getColor(R.color.black_da);

		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.DimPanelActionBar, 0, 0);
		leftText = attributes.getString(R.styleable.DimPanelActionBar_leftText);
		rightText = attributes.getString(R.styleable.DimPanelActionBar_rightText);
		middleText = attributes.getString(R.styleable.DimPanelActionBar_middleText);
		// Fallbacks when the attributes are absent: the focus colour uses R.color.black and the
		// default colour uses R.color.black_da.
		focusTextColor = attributes.getColor(R.styleable.DimPanelActionBar_textColorFocus, textColorDefault);
		defaultTextColor = attributes.getColor(R.styleable.DimPanelActionBar_textColorDefault, textColorChecked);

		// Used as the text size, in pixels, of every button.
		float dimension = resources.getDimension(R.dimen.click_button_space);

		// Buttons after the first get this as a negative left margin, so neighbouring buttons
		// overlap by one dp.
		int margin = ScreenUtils.dp2px(1);

		leftButton = new Button(context);
		leftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimension);
		leftButton.setText(leftText);
		LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeight);
		addView(leftButton, params1);

		leftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectButton(leftButton, R.drawable.action_bar_btn_left_focus_round);
				if (DimPanelActionBar.this.listener != null) {
					DimPanelActionBar.this.listener.onItemClick(LEFT);
				}
			}
		});

		// When middleText is empty or missing, middleButton stays null and selectButton skips it.
		if (!StringUtils.isEmpty(middleText)) {
			middleButton = new Button(context);
			middleButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimension);
			middleButton.setText(middleText);
			LayoutParams params3 = new LayoutParams(LayoutParams.WRAP_CONTENT,
					buttonHeight);
			params3.leftMargin = -margin;
			addView(middleButton, params3);

			middleButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectButton(middleButton, R.drawable.action_bar_btn_middle_focus_round);
					if (DimPanelActionBar.this.listener != null) {
						DimPanelActionBar.this.listener.onItemClick(MIDDLE);
					}
				}
			});
		}

		rightButton = new Button(context);
		rightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimension);
		rightButton.setText(rightText);
		LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeight);
		params2.leftMargin = -margin;
		addView(rightButton, params2);

		rightButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectButton(rightButton, R.drawable.action_bar_btn_right_focus_round);
				if (DimPanelActionBar.this.listener != null) {
					DimPanelActionBar.this.listener.onItemClick(RIGHT);
				}
			}
		});

		// Sets the initial state directly, so the listener is not called here.
		selectButton(leftButton, R.drawable.action_bar_btn_left_focus_round);

		// Returns the TypedArray to the system once all attribute reads above are done.
		attributes.recycle();
	}

	/**
	 * Resets every button to its default background and colour, then applies the focus background
	 * and colour to the chosen one. The reset must come first because the chosen button is also
	 * one of those reset.
	 */
	private void selectButton(Button button, int focusBg) {
		leftButton.setBackgroundResource(R.drawable.action_bar_btn_left_default_round);
		leftButton.setTextColor(defaultTextColor);
		rightButton.setBackgroundResource(R.drawable.action_bar_btn_right_default_round);
		rightButton.setTextColor(defaultTextColor);
		if (middleButton != null) {
			middleButton.setBackgroundResource(R.drawable.action_bar_btn_middle_default_round);
			middleButton.setTextColor(defaultTextColor);
		}
		button.setBackgroundResource(focusBg);
		button.setTextColor(focusTextColor);
	}

	public void setLeftText(String text) {
		this.leftButton.setText(text);
	}

	/**
	 * Works only when the middle button was created from a non-empty middleText attribute.
	 */
	public void setMiddleText(String text) {
		this.middleButton.setText(text);
	}
	public void setRightText(String text) {
		this.rightButton.setText(text);
	}
}
