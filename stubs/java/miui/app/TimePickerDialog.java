// Stand-in for the maker's UI kit (miui.app): a platform alert dialog holding a time picker, reporting the time set.
package miui.app;

import android.content.Context;
import android.content.DialogInterface;

import miui.widget.TimePicker;

public class TimePickerDialog extends android.app.AlertDialog {
    private final TimePicker picker;

    public TimePickerDialog(Context context, final OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        super(context);
        picker = new TimePicker(context);
        picker.setIs24HourView(is24HourView);
        picker.setHour(hourOfDay);
        picker.setMinute(minute);
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    picker.clearFocus();
                    listener.onTimeSet(picker, picker.getHour(), picker.getMinute());
                }
            }
        });
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
    }

    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute);
    }
}
