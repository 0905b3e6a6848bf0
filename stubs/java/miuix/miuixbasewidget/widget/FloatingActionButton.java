// Stand-in for the maker's UI kit (miuix.miuixbasewidget).
package miuix.miuixbasewidget.widget;

public class FloatingActionButton extends android.widget.ImageView {
}
