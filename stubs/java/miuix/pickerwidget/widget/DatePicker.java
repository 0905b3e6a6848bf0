// Stand-in for the maker's UI kit (miuix.pickerwidget).
package miuix.pickerwidget.widget;

public class DatePicker extends android.widget.DatePicker {
}
