// Stand-in for the maker's UI kit (miuix.viewpager2).
package miuix.viewpager2.widget;

public class ViewPager2 extends android.widget.FrameLayout {
}
