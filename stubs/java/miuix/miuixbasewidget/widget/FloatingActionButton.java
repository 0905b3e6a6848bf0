// Stand-in for the maker's UI kit (miuix.miuixbasewidget): a floating action button, a plain ImageView.
package miuix.miuixbasewidget.widget;

import android.content.Context;
import android.util.AttributeSet;

public class FloatingActionButton extends android.widget.ImageView {
    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
