package miuix.visual.check;

import android.view.MotionEvent;

/**
 * Views that a VisualCheckBox drives through background visibility and forwarded touch events.
 */
public interface BorderTarget {

    /**
     * Show or hide the background of the BorderTarget.
     */
    void setBackgroundShown(boolean show);

    /**
     * Handle the VisualCheckBox's onTouchEvent event.
     */
    void onCheckTouch(VisualCheckBox checkView, MotionEvent event);

}
