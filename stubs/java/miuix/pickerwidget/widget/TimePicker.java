// Stand-in for the maker's UI kit (miuix.pickerwidget).
package miuix.pickerwidget.widget;

public class TimePicker extends android.widget.TimePicker {
}
