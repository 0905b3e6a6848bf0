// Stand-in for the maker's UI kit (miuix.smooth).
package miuix.smooth;

public class SmoothContainerDrawable2 extends android.graphics.drawable.GradientDrawable {
}
