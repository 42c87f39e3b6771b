package com.zenvalix.x318.widget;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Date and time picker: a date dialog followed by a 24-hour time dialog, both starting at the
 * given date (now when null). The listener hears the combined date once the time is set;
 * cancelling either step reports nothing.
 */
public final class DateTimePickerDialog {

    public interface DateSelectListener {
        void onDateChanged(Date date);
    }

    private DateTimePickerDialog() {
    }

    public static void show(final Context context, Date initial, final DateSelectListener listener) {
        final Calendar chosen = Calendar.getInstance();
        if (initial != null) {
            chosen.setTime(initial);
        }
        chosen.set(Calendar.SECOND, 0);
        chosen.set(Calendar.MILLISECOND, 0);
        new android.app.DatePickerDialog(context, new android.app.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                chosen.set(year, month, dayOfMonth);
                new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        chosen.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        chosen.set(Calendar.MINUTE, minute);
                        if (listener != null) {
                            listener.onDateChanged(chosen.getTime());
                        }
                    }
                }, chosen.get(Calendar.HOUR_OF_DAY), chosen.get(Calendar.MINUTE), true).show();
            }
        }, chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH)).show();
    }
}
