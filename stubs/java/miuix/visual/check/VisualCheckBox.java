// Stand-in for the maker's UI kit (miuix.visualcheck).
package miuix.visual.check;

public class VisualCheckBox extends android.widget.FrameLayout {
}
