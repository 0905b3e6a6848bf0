// Stand-in for the maker's UI kit (miui.widget).
package miui.widget;

public class TimePicker extends android.widget.TimePicker {
}
