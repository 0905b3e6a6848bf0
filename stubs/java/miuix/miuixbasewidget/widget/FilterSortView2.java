// Stand-in for the maker's UI kit (miuix.miuixbasewidget): a row of filter tabs, one of them marked as selected.
package miuix.miuixbasewidget.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FilterSortView2 extends android.widget.LinearLayout {
    public FilterSortView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Selects the given tab and deselects the other tabs of this view. */
    public void setFilteredTab(TabView tab) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TabView) {
                child.setSelected(child == tab);
            }
        }
    }

    public static class TabView extends androidx.appcompat.widget.AppCompatTextView {
        public TabView(Context context, AttributeSet attrs) {
            super(context, attrs);
            // The selected tab's text is drawn in the kit's blue, the others keep their colour.
            setTextColor(new android.content.res.ColorStateList(new int[][] {{android.R.attr.state_selected}, {}},
                    new int[] {0xFF0D84FF, getCurrentTextColor()}));
        }
    }
}
