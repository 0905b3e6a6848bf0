// Stand-in for the maker's UI kit (miui.widget): hands on to the platform TimePicker.
package miui.widget;

import android.content.Context;

public class TimePicker extends android.widget.TimePicker {
    public TimePicker(Context context) {
        super(context);
    }
}
