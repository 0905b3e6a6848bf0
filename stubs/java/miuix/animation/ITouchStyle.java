// Stand-in for the maker's UI kit (miuix.animation): touch feedback of a view (none in the stand-in).
package miuix.animation;

import android.view.MotionEvent;
import android.view.View;

public interface ITouchStyle {
    ITouchStyle setScale(float scale, TouchType... types);

    ITouchStyle setTint(int color);

    ITouchStyle setTintMode(int mode);

    void handleTouchOf(View view);

    void onMotionEvent(MotionEvent event);

    enum TouchType {
        DOWN
    }
}
