/*
 * Draws a row of password slots: empty slots as circles and filled slots as their digit. Digits
 * arrive through appendDigit and leave through deleteDigit or clearDigits, and each change
 * triggers a redraw. When the last slot fills, the joined string goes to the PasswordFullListener,
 * which must be set by then. The slot count comes from the passwordLength attribute.
 */
package com.zenvalix.x318.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.zenvalix.x318.R;
import com.zenvalix.x318.utils.ScreenUtils;

public class MyPasswordView extends View {

    private int boxWidth ;//单个方格的宽度
	private int boxHeight; //单个方格的高度
	private int boxSpacing; //方格间距
	private int textSize;
	/**
	 * Number of filled slots, from 0 to passwordLength. Slots below this index show their digit.
	 */
	private int inputCount = 0;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Font metrics of textPaint, used to centre the text vertically.
	 */
	private float fontTop, fontBottom;
	private String[] digits;
	private PasswordFullListener numberFullListener;
	private Paint textPaint = new Paint();
	private Paint borderPaint = new Paint();
	private Context context;
	private int passwordLength;

	public interface PasswordFullListener {
		void onPasswordFull(String password);
	}

	/**
	 * This constructor leaves passwordLength at 0 and digits null, so nothing is drawn.
	 */
	private MyPasswordView(Context context) {
		super(context);
		initSizes();
		initialize(context);
	}

	public MyPasswordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyCanvasNumber);
		// passwordLength is read as a string and parsed, so it must be present and numeric or
		// construction throws NumberFormatException.
		passwordLength = Integer.parseInt(typedArray.getString(R.styleable.MyCanvasNumber_passwordLength));
		digits = new String[passwordLength];
		typedArray.recycle();

		// initSizes must run before initialize, because initTextPaint reads textSize and derives
		// the font metrics from it.
		initSizes();
		initialize(context);
	}
	private void initSizes() {
		boxWidth = ScreenUtils.dp2px(20);
		boxHeight = ScreenUtils.dp2px(20);
		boxSpacing = ScreenUtils.dp2px(30);
		textSize = ScreenUtils.dp2px(40);
	}
	public void appendDigit(String digit) {
		// Digits that arrive after every slot is filled are ignored.
		if (inputCount >= passwordLength) {
			return;
		}
		digits[inputCount] = digit;
		inputCount++;
		invalidate();
		// Joins the slots in order; for example "1", "2", "3", "4" give "1234".
		if (inputCount == passwordLength) {
			String key = "";
			for (String s : digits) {
				key += s;
			}
			numberFullListener.onPasswordFull(key);
		}
	}
	public void deleteDigit() {
		if (inputCount <= 0 ) {
			return;
		}
		inputCount--;
		// A cleared slot holds "" rather than null.
		digits[inputCount] = "";
		invalidate();
	}
	public void clearDigits(){
		// Empties the slots from the last filled one down to the first, without notifying the
		// listener.
		while (inputCount > 0) {
			inputCount--;
			digits[inputCount] = "";
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		viewWidth = getWidth();
		viewHeight = getHeight();
		// Centres the row horizontally. With 6 slots of 20 dp and 30 dp spacing, the row spans
		// 6*20 + 5*30 = 270 dp, so startX is (width - 270 dp) / 2.
		float startX = (viewWidth-boxWidth*passwordLength - boxSpacing*(passwordLength-1)) / 2.0F;
		float startY = (viewHeight - boxHeight) / 2.0F;
		for(int i=0; i<passwordLength; i++) {

			RectF boxRectF = new RectF(i*(boxWidth+boxSpacing) + startX, startY,
					i*(boxWidth+boxSpacing) + startX + boxWidth, boxHeight + startY);
			// A filled slot draws its digit so the middle of the font's top-to-bottom span sits at
			// the box centre. An empty slot draws a full 360-degree outline arc, which is a circle
			// because the box is square.
			if (i < inputCount) {
				// 在边界中心距离画出
				float baseline = (boxRectF.top + boxRectF.bottom - fontTop - fontBottom) / 2.0F;
				canvas.drawText(digits[i], boxRectF.centerX(), baseline, textPaint);
			} else {
				// 画圆
				canvas.drawArc(boxRectF, 0, 360, false, borderPaint);
			}
		}
	}

	public void setOnNumberFullListener(PasswordFullListener listener) {
		this.numberFullListener = listener;
	}

	private void initialize(Context context) {
		this.context = context;
		initBorderPaint();
		initTextPaint();
	}
	private void initTextPaint(){
		textPaint.setColor(Color.parseColor("#f93a5a"));
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setStrokeWidth(1);
		Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
		fontTop = fontMetricsInt.top;
		fontBottom = fontMetricsInt.bottom;
	}

	private void initBorderPaint() {
		borderPaint.setColor(Color.parseColor("#93948d"));
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2);
	}

	/**
	 * Resolves a colour resource through the context stored by initialize.
	 */
	public int getColor(int colorId) {
		return ContextCompat.getColor(context, colorId);
	}


}
