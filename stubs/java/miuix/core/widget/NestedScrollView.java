// Stand-in for the maker's UI kit (miuix.core).
package miuix.core.widget;

public class NestedScrollView extends androidx.core.widget.NestedScrollView {
}
