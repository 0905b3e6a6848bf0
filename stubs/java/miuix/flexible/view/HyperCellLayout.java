// Stand-in for the maker's UI kit (miuix.flexible): a cell layout whose template arranges its children.
package miuix.flexible.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class HyperCellLayout extends android.widget.LinearLayout {
    private final Template template = new Template();

    public HyperCellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Template getTemplate() {
        return template;
    }

    /** The arrangement of the cell; the stand-in keeps the plain linear one. */
    public static class Template {
        public void onAttachedToWindow(ViewGroup cell) {
        }
    }
}
