// Stand-in for the maker's UI kit (miui.widget): hands on to the platform ProgressBar.
package miui.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ProgressBar extends android.widget.ProgressBar {
    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
