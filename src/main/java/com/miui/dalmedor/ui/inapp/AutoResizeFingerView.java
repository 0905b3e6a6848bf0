/*
 * Shows a fingerprint icon and a tip text and, on devices with an under-screen sensor, moves
 * itself by animating a layout margin so the tip or the icon is placed against the sensor area.
 * adjustPosition compares the on-screen position of the tip and of the view with the sensor's Y to
 * pick which margin to change. It then passes the offset to animateOffsets, which plays the margin
 * animations in turn and then reports to the callback. Each adjustPosition call leads to one
 * onComplete, either when the animation set ends or at once when there is nothing to move.
 */
package com.miui.dalmedor.ui.inapp;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.mimevo.FingerViewCallback;

import com.miui.dalmedor.R;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.DisplayUtils;
import com.miui.dalmedor.util.Logger;

import java.util.ArrayList;

public class AutoResizeFingerView extends LinearLayout {
    private ImageView fingerIcon;
    private TextView fingerTips;

    public AutoResizeFingerView(Context context) {
        this(context, (AttributeSet) null);
    }

    /**
     * Inflating with attach set to true makes the layout's children direct children of this
     * LinearLayout, so the two ids are found on this view itself.
     */
    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.nextpay_inapp_auto_height_view, this, true);
        this.fingerIcon = (ImageView) findViewById(R.id.finger_icon);
        this.fingerTips = (TextView) findViewById(R.id.finger_tips);
    }

    /**
     * Each positive offset gets its own ValueAnimator that ends at that offset and writes the
     * current value into the matching margin on every frame. Offsets of zero or less are skipped.
     * playSequentially runs the top animation before the bottom one, and setDuration gives each
     * child 100 ms.
     */
    private void animateOffsets(int topOffset, int bottomOffset, final FingerViewCallback callback) {
        ArrayList<Animator> animators = new ArrayList<>();
        if (topOffset > 0) {
            ValueAnimator topAnimator = ValueAnimator.ofInt(new int[]{topOffset});
            topAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    AutoResizeFingerView.this.setTopMargin(((Integer) animation.getAnimatedValue()).intValue());
                }
            });
            animators.add(topAnimator);
        }
        if (bottomOffset > 0) {
            ValueAnimator bottomAnimator = ValueAnimator.ofInt(new int[]{bottomOffset});
            bottomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    AutoResizeFingerView.this.setBottomMargin(((Integer) animation.getAnimatedValue()).intValue());
                }
            });
            animators.add(bottomAnimator);
        }
        if (animators.size() > 0) {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playSequentially(animators);
            animatorSet.setDuration(100);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationRepeat(Animator animation) {
                    Logger.v("AutoResizeFingerView animation repeat");
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    callback.onComplete();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    Logger.v("AutoResizeFingerView animation start");
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    Logger.v("AutoResizeFingerView animation cancel");
                }
            });
            animatorSet.start();
            return;
        }
        // With no positive offset there is nothing to animate, so the caller is released at once.
        callback.onComplete();
    }

    /**
     * The cast requires the parent to be a LinearLayout. Setting the params again triggers a new
     * layout pass with the changed margin.
     */
    private void setBottomMargin(int margin) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
        layoutParams.bottomMargin = margin;
        setLayoutParams(layoutParams);
    }

    private void setTopMargin(int margin) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
        layoutParams.topMargin = margin;
        setLayoutParams(layoutParams);
    }

    public void adjustPosition(FingerViewCallback callback) {
        if (DeviceUtils.hasUnderScreenFingerprint()) {
            int[] centerLoc = new int[2];
            int fodY = DisplayUtils.getFodSensorY(getContext());
            this.fingerTips.getLocationOnScreen(centerLoc);
            int textY = centerLoc[1];
            // The sensor overlaps the tip when its bottom edge (fodY plus sensor height) reaches
            // the tip's top. For example, fodY 1700 and height 150 with the tip at 1800 gives 1850
            // ≥ 1800. The icon is then removed from the layout, and the bottom margin grows by the
            // tip's distance below the sensor, plus the tip's height, plus the spacing. With a 60
            // px tip and 20 px spacing that is 100 + 60 + 20 = 180 px.
            if (DisplayUtils.getFodHeight() + fodY >= textY) {
                this.fingerIcon.setVisibility(GONE);
                animateOffsets(0, ((textY - fodY) + this.fingerTips.getHeight()) + getResources().getDimensionPixelOffset(R.dimen.nextpay_inapp_auto_resize_finger_view_text_vertical_spacing), callback);
                return;
            }
            // Unlike GONE above, INVISIBLE keeps the icon's space, so the view's own top still
            // reflects the layout with the icon.
            this.fingerIcon.setVisibility(INVISIBLE);
            getLocationOnScreen(centerLoc);
            int iconY = centerLoc[1];
            // The top margin is animated only when the view lies below the sensor's Y, and it
            // moves by the gap; for example, a view at 1900 and a sensor at 1700 gives 200 px.
            if (iconY > fodY) {
                animateOffsets(iconY - fodY, 0, callback);
                return;
            }
        }
        callback.onComplete();
    }

    public void resetTipsColor() {
        setFingerTipsColor(R.color.nextpay_inapp_text_color_gray);
    }

    public void setFingerIconVisible(int visibility) {
        this.fingerIcon.setVisibility(visibility);
    }

    public void setFingerTips(int resId) {
        this.fingerTips.setText(resId);
    }

    public void setFingerTips(String text) {
        this.fingerTips.setText(text);
    }

    /**
     * Passing a null theme resolves the color from resources without theme attributes.
     */
    public void setFingerTipsColor(int colorRes) {
        this.fingerTips.setTextColor(getResources().getColor(colorRes, null));
    }

    public AutoResizeFingerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }
}
