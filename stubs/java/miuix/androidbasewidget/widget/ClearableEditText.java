// Stand-in for the maker's UI kit (miuix.androidbasewidget): hands on to androidx's AppCompatEditText.
package miuix.androidbasewidget.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ClearableEditText extends androidx.appcompat.widget.AppCompatEditText {
    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
