// Stand-in for the maker's UI kit (miuix.pickerwidget): hands on to the platform DatePicker.
package miuix.pickerwidget.widget;

import android.content.Context;

public class DatePicker extends android.widget.DatePicker {
    public DatePicker(Context context) {
        super(context);
    }
}
