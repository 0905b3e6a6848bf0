// Stand-in for the maker's UI kit (miuix.visualcheck): a check box made of any views, shown checked by the border of its BorderTarget children.
package miuix.visual.check;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class VisualCheckBox extends android.widget.FrameLayout {
    private boolean checked;
    private OnCheckedChangeWidgetListener listener;

    public VisualCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        showBorders(this, checked);
        if (listener != null) {
            listener.onCheckedChanged(this, checked);
        }
    }

    public void setOnCheckedChangeWidgetListener(OnCheckedChangeWidgetListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        showBorders(this, checked);
    }

    @Override
    public boolean performClick() {
        setChecked(!checked);
        return super.performClick();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        sendTouch(this, event);
        return super.dispatchTouchEvent(event);
    }

    private static void showBorders(ViewGroup group, boolean shown) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof BorderTarget) {
                ((BorderTarget) child).setBackgroundShown(shown);
            } else if (child instanceof ViewGroup) {
                showBorders((ViewGroup) child, shown);
            }
        }
    }

    private void sendTouch(ViewGroup group, MotionEvent event) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof BorderTarget) {
                ((BorderTarget) child).onCheckTouch(this, event);
            } else if (child instanceof ViewGroup) {
                sendTouch((ViewGroup) child, event);
            }
        }
    }

    public interface OnCheckedChangeWidgetListener {
        void onCheckedChanged(VisualCheckBox view, boolean isChecked);
    }
}
