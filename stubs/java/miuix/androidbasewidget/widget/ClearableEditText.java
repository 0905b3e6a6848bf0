// Stand-in for the maker's UI kit (miuix.androidbasewidget).
package miuix.androidbasewidget.widget;

public class ClearableEditText extends androidx.appcompat.widget.AppCompatEditText {
}
