// Stand-in for the maker's UI kit (miuix.miuixbasewidget).
package miuix.miuixbasewidget.widget;

public class FilterSortView2 extends android.widget.LinearLayout {
}
