/*
 * Sizes an image view so its measured box keeps the aspect ratio of its drawable's intrinsic size.
 * onMeasure reads both measure specs and lets any EXACTLY side win, then derives the other side
 * from the ratio and caps it at an AT_MOST limit. With no exact side it starts from the intrinsic
 * size and scales it down to fit the limits.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class AspectRatioMeasureImageView extends ImageView {
    public AspectRatioMeasureImageView(Context context) {
        super(context);
    }

    public AspectRatioMeasureImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AspectRatioMeasureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        int dWidth = d.getIntrinsicWidth();
        int dHeight = d.getIntrinsicHeight();

        int modeW = View.MeasureSpec.getMode(widthMeasureSpec);
        int constraintsWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int modeH = View.MeasureSpec.getMode(heightMeasureSpec);
        int constraintsHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        int[] measureSize = null;

        // Both sides are fixed, so the ratio test cross-multiplies to avoid fractions and shrinks
        // whichever side is too long. For example, a 200x100 drawable in 300x300 gives 60000 >
        // 30000, so the height becomes 100*300/200 = 150 and the result is 300x150.
        if (modeW == View.MeasureSpec.EXACTLY && modeH == View.MeasureSpec.EXACTLY) {
            if (dWidth * constraintsHeight < constraintsWidth * dHeight) {
                constraintsWidth = dWidth * constraintsHeight / dHeight;
            } else if (dWidth * constraintsHeight > constraintsWidth * dHeight) {
                constraintsHeight = dHeight * constraintsWidth / dWidth;
            }
            measureSize = new int[]{constraintsWidth, constraintsHeight};
        } else if (modeW == View.MeasureSpec.EXACTLY) {
            // Integer division truncates here, and once an AT_MOST cap lowers the derived height
            // the ratio is no longer kept.
            int h = constraintsWidth * dHeight / dWidth;
            if (modeH == View.MeasureSpec.AT_MOST && h > constraintsHeight) {
                h = constraintsHeight;
            }
            measureSize = new int[]{constraintsWidth, h};
        } else if (modeH == View.MeasureSpec.EXACTLY) {
            int w = constraintsHeight * dWidth / dHeight;
            if (modeW == View.MeasureSpec.AT_MOST && w > constraintsWidth) {
                w = constraintsWidth;
            }
            measureSize = new int[]{w, constraintsHeight};

        } else {
            // With neither side exact, the height limit is applied first. The already scaled width
            // is then checked against the width limit, and that step rescales both sides from the
            // intrinsic size, so the ratio still holds.
            int w = dWidth;
            int h = dHeight;
            if (modeH == View.MeasureSpec.AT_MOST && dHeight > constraintsHeight) {
                h = constraintsHeight;
                w = dWidth * constraintsHeight / dHeight;
            }
            if (modeW == View.MeasureSpec.AT_MOST && w > constraintsWidth) {
                h = dHeight * constraintsWidth / dWidth;
                w = constraintsWidth;
            }
            measureSize = new int[]{w, h};
        }
        setMeasuredDimension(measureSize[0], measureSize[1]);
    }
}
