/*
 * Shows a guide popup, inflated from custom_time_guide, positioned above this image's parent each
 * time the view is laid out. The popup wraps its content and closes on outside touches. onLayout
 * measures the popup content, places it, and dismisses it again if setPopupWindowShowing(false)
 * was called. dismissPopup closes a showing popup and hides the image as well.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.annotation.Nullable;

import com.miui.dalmedor.R;
import com.miui.dalmedor.util.DensityUtils;

public class WithCustomTimeGuideImageView extends ImageView {
    private PopupWindow popupWindow;
    /**
     * Starts true, so the popup appears on the first layout unless a caller turns it off before
     * then.
     */
    private boolean popupShowing = true;
    private int[] location = new int[2];

    public WithCustomTimeGuideImageView(Context context) {
        this(context, null);
    }

    public WithCustomTimeGuideImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, null, 0);
    }

    public WithCustomTimeGuideImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, null, 0, 0);
    }

    public WithCustomTimeGuideImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        View customTimeGuidePopupWindow = LayoutInflater.from(getContext()).inflate(R.layout.custom_time_guide, null);
        popupWindow = new PopupWindow(customTimeGuidePopupWindow, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
    }

    /**
     * Returns true only when a popup was actually showing, in which case the image is also set to
     * GONE.
     */
    public boolean dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The content is measured with no limits so its height is known before the popup is shown.
        popupWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        ViewParent viewParent = getParent();
        int parentY = 0;
        // The parent's top edge on screen becomes the popup's bottom edge; if there is no View
        // parent, 0 is used.
        if (viewParent instanceof View) {
            ((View) viewParent).getLocationOnScreen(location);
            parentY = location[1];
        }
        int triangleMarginRight = getResources().getDimensionPixelOffset(R.dimen.set_swiping_card_setting_custom_time_guide_triangle_margin_Right);
        int imageViewXy[] = new int[2];
        getLocationOnScreen(imageViewXy);
        // With Gravity.END, x counts from the right screen edge. For example, screen width 1080,
        // image center at 900 and margin 30 place the popup 150 px from the right. A parent top of
        // 800 with a 120 px tall popup gives y = 680.
        int xOffset = imageViewXy[0] + (right - left) / 2;
        int popupHeight = popupWindow.getContentView().getMeasuredHeight();
        popupWindow.showAtLocation(this, Gravity.END | Gravity.TOP,
                DensityUtils.getScreenWidth(getContext()) - xOffset - triangleMarginRight, parentY - popupHeight);

        // This runs on every layout pass, so a disabled popup is shown and dismissed each time.
        if (!popupShowing) {
            popupWindow.dismiss();
        }
    }

    public void setPopupWindowShowing(boolean showing) {
        this.popupShowing = showing;
    }
}
