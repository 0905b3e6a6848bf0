// Stand-in for the maker's UI kit (miuix.appcompat): a dialog holding a date picker, reporting the date set.
package miuix.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

import miuix.pickerwidget.widget.DatePicker;

public class DatePickerDialog extends AlertDialog {
    private final DatePicker picker;

    public DatePickerDialog(Context context, final OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context);
        picker = new DatePicker(context);
        picker.updateDate(year, monthOfYear, dayOfMonth);
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    picker.clearFocus();
                    listener.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                }
            }
        });
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
    }

    /** Whether the picker also shows lunar dates; the stand-in's picker shows the solar calendar only. */
    public void setLunarMode(boolean lunarMode) {
    }

    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }
}
