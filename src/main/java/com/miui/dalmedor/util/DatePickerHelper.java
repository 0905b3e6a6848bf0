/*
 * Shows a date picker dialog opened at a given time or at now, and reports the picked day to a
 * listener as local midnight in epoch milliseconds plus a string made by the supplied formatter.
 * Title strings looked up by resource id are cached. The last dialog shown is kept so
 * dismissDialog can close it.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.util.SparseArray;

import java.util.Calendar;
import java.util.Date;

import miuix.appcompat.app.DatePickerDialog;
import miuix.pickerwidget.widget.DatePicker;

public class DatePickerHelper {

    private final Context context;
    private final DateFormatter formatter;
    /**
     * Keyed by string resource id, so each title is read from resources once per helper.
     */
    private final SparseArray<String> titleCache = new SparseArray<>();
    private DatePickerDialog dialog;

    public DatePickerHelper(Context context, DateFormatter formatter) {
        this.context = context;
        this.formatter = formatter;
    }

    private String getCachedString(int stringRes) {
        String text = titleCache.get(stringRes);
        if (text == null) {
            text = context.getString(stringRes);
            titleCache.put(stringRes, text);
        }
        return text;
    }

    /**
     * The month is zero-based, as Calendar uses it and the dialog passes it; hours, minutes and
     * seconds are zeroed, so picking any day yields the epoch millis of 00:00:00.000 that day in
     * the default time zone.
     */
    private void onDatePicked(DateSelectListener listener, DatePicker view, int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.set(year, month, dayOfMonth, 0, 0, 0);
        // The six-argument set leaves milliseconds from getInstance untouched, so without this
        // line the result would carry the current millisecond.
        c.set(Calendar.MILLISECOND, 0);
        long time = c.getTime().getTime();

        listener.onDateSelected(formatter.formatTime(time), time);
    }

    public void dismissDialog() {
        // Acts only on the dialog from the most recent show call; nothing happens if none was
        // shown or it is already hidden.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismissWithoutAnimation();
        }
    }

    public void showDatePickerByResId(int titleRes, DateSelectListener listener) {
        showDatePicker(getCachedString(titleRes), listener);
    }

    public void showDatePickerAt(String title, long time, final DateSelectListener listener) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        DatePickerDialog.OnDateSetListener onDateSetListener = (view, year, monthOfYear, dayOfMonth) -> onDatePicked(listener, view, year, monthOfYear, dayOfMonth);

        // Calendar.DATE is the day of the month, so the dialog opens on the same day as time.
        dialog = new DatePickerDialog(context, onDateSetListener, c.get(Calendar.YEAR),
                c.get(Calendar.MONTH), c.get(Calendar.DATE));
        // Keeps the picker on the solar calendar.
        dialog.setLunarMode(false);
        dialog.setTitle(title);
        dialog.show();
    }

    public void showDatePicker(String title, final DateSelectListener listener) {
        showDatePickerAt(title, System.currentTimeMillis(), listener);
    }

    public interface DateFormatter {
        String formatTime(long time);
    }

    public interface DateSelectListener {
        void onDateSelected(String formattedTime, long time);
    }
}
