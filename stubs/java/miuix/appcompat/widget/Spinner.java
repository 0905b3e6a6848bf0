// Stand-in for the maker's UI kit (miuix.appcompat): a spinner that hands on to androidx's AppCompatSpinner.
package miuix.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Spinner extends androidx.appcompat.widget.AppCompatSpinner {
    public Spinner(Context context) {
        super(context);
    }

    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
