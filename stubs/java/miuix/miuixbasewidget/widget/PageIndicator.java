// Stand-in for the maker's UI kit (miuix.miuixbasewidget).
package miuix.miuixbasewidget.widget;

public class PageIndicator extends android.widget.LinearLayout {
}
