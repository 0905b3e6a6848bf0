// Stand-in for the maker's UI kit (miuix.smooth).
package miuix.smooth;

public class SmoothFrameLayout2 extends android.widget.FrameLayout {
}
