// Stand-in for the maker's UI kit (miuix.slidingwidget): a switch button that tells a listener when the user flips it.
package miuix.slidingwidget.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class SlidingButton extends androidx.appcompat.widget.SwitchCompat {
    private CompoundButton.OnCheckedChangeListener performListener;

    public SlidingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Heard only for changes the user makes, not for setChecked calls. */
    public void setOnPerformCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        performListener = listener;
    }

    @Override
    public boolean performClick() {
        boolean before = isChecked();
        boolean handled = super.performClick();
        if (performListener != null && isChecked() != before) {
            performListener.onCheckedChanged(this, isChecked());
        }
        return handled;
    }
}
