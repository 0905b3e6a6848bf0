// Stand-in for the maker's UI kit (miui.widget).
package miui.widget;

public class ProgressBar extends android.widget.ProgressBar {
}
