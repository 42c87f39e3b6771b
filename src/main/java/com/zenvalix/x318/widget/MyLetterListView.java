/*
 * Builds its entry list once in the constructor and keeps it fixed. onDraw and dispatchTouchEvent
 * split the view's height into the same number of equal cells, one per entry, so a cell that is
 * drawn and a cell that is touched are always the same entry. The touchedIndex field is shared
 * between them: touch handling sets it and calls invalidate, and drawing reads it to pick the
 * highlight. The listener hears only about changes of entry, not about every move event.
 */
package com.zenvalix.x318.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenvalix.x318.R;

/**
 * Index bar of the city list: the section titles (current location, recent, hot, all cities),
 * then "A".."Z" and "#", top to bottom. Touching or sliding over it reports the entry under the
 * finger each time it changes; the touched entry is highlighted and the bar gets a grey backdrop
 * while touched.
 */
public class MyLetterListView extends View {

    public interface OnLetterTouchListener {
        void onLetterTouched(String letter);
    }

    private final String[] letters;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnLetterTouchListener listener;
    /**
     * Index of the highlighted entry, or -1 while nothing is touched; this also makes the first
     * ACTION_DOWN always count as a change.
     */
    private int touchedIndex = -1;

    public MyLetterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The four section titles come first, in this order, ahead of the letters.
        String[] sections = {
                context.getString(R.string.positions),
                context.getString(R.string.recent),
                context.getString(R.string.hot_city),
                context.getString(R.string.all_city)};
        // 4 section titles, then 26 letters, then "#": 31 entries in total.
        letters = new String[sections.length + 27];
        System.arraycopy(sections, 0, letters, 0, sections.length);
        for (int i = 0; i < 26; i++) {
            letters[sections.length + i] = String.valueOf((char) ('A' + i));
        }
        letters[letters.length - 1] = "#";
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchingLetterChangedListener(OnLetterTouchListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each entry gets an equal slice of the height; for example a 620 px tall bar gives 620 /
        // 31 = 20 px per entry.
        float cell = (float) getHeight() / letters.length;
        // The text fills 80% of a cell but never exceeds 12 dp, so a tall bar does not get
        // oversized letters.
        paint.setTextSize(Math.min(cell * 0.8f, DialogViews.dp(getContext(), 12)));
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(i == touchedIndex ? DialogViews.ACCENT_COLOR : 0xFF666666);
            paint.setFakeBoldText(i == touchedIndex);
            // Section titles show at most two characters, e.g. "全部城市" as "全部".
            String text = letters[i].length() > 2 ? letters[i].substring(0, 2) : letters[i];
            // Baseline at 80% of the way down entry i's cell, centred horizontally.
            canvas.drawText(text, getWidth() / 2f, cell * i + cell * 0.8f, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Maps the finger's y to a cell by the same split as onDraw: for y = 130 on a 620 px bar,
        // 130 / 620 * 31 = 6.5, which becomes 6, and letters[6] is "C".
        int index = (int) (event.getY() / getHeight() * letters.length);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setBackgroundColor(0x22000000);
                // A y above or below the bar can give an index outside 0..30; those are ignored,
                // and the last entry stays highlighted.
                if (index != touchedIndex && index >= 0 && index < letters.length) {
                    touchedIndex = index;
                    if (listener != null) {
                        listener.onLetterTouched(letters[index]);
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundColor(Color.TRANSPARENT);
                touchedIndex = -1;
                invalidate();
                break;
            default:
                break;
        }
        // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
        // this view.
        return true;
    }
}
