/*
 * show opens the framework date dialog at the given moment or at today. The set callback builds a
 * cleared Calendar from the chosen year, month and day and passes its Date to the listener, which
 * may be null.
 */
package com.zenvalix.x318.widget;

import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Date-only picker (the birthday). Starts at the given date, or today when it is null, and
 * reports the chosen day at 00:00 local time.
 */
public final class DatePickerDialog {

    public interface DatePickerListener {
        void onDateSelected(Date date);
    }

    private DatePickerDialog() {
    }

    public static void show(Context context, Long dateMillis, final DatePickerListener listener) {
        Calendar start = Calendar.getInstance();
        if (dateMillis != null) {
            start.setTimeInMillis(dateMillis);
        }
        new android.app.DatePickerDialog(context,
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar chosen = Calendar.getInstance();
                        // clear() zeroes every field, so the result is midnight with no leftover
                        // time of day. Picking 15 March 2000 gives 2000-03-15 00:00:00.000 local
                        // time.
                        chosen.clear();
                        // The dialog's month is already 0-based, as Calendar.set expects, so it
                        // passes straight through.
                        chosen.set(year, month, dayOfMonth);
                        if (listener != null) {
                            listener.onDateSelected(chosen.getTime());
                        }
                    }
                }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH)).show();
    }
}
