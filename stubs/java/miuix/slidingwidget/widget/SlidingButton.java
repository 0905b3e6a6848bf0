// Stand-in for the maker's UI kit (miuix.slidingwidget).
package miuix.slidingwidget.widget;

public class SlidingButton extends android.widget.CompoundButton {
}
