// Stand-in for the maker's UI kit (miuix.androidbasewidget): hands on to the platform ProgressBar.
package miuix.androidbasewidget.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ProgressBar extends android.widget.ProgressBar {
    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
