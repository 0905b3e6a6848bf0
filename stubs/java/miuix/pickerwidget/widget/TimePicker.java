// Stand-in for the maker's UI kit (miuix.pickerwidget): hands on to the platform TimePicker.
package miuix.pickerwidget.widget;

import android.content.Context;

public class TimePicker extends android.widget.TimePicker {
    public TimePicker(Context context) {
        super(context);
    }
}
