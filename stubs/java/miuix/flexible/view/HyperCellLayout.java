// Stand-in for the maker's UI kit (miuix.flexible).
package miuix.flexible.view;

public class HyperCellLayout extends android.widget.LinearLayout {
}
