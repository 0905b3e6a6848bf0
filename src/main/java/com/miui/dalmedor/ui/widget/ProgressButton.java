/*
 * A Button that can draw an indeterminate progress drawable centred over its text. The drawable
 * comes from the ProgressButton attributes of the style named by android:progressBarStyle; it is
 * sized to its intrinsic bounds and has this view as its callback. startProgress and stopProgress
 * toggle the drawing, and they start or stop the animation if the drawable is Animatable. onDraw
 * translates the canvas to centre the drawable inside the compound padding, and invalidateDrawable
 * repaints only that centred area when the drawable asks to redraw.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.miui.dalmedor.R;

public class ProgressButton extends Button {
    private Drawable indeterminateDrawable;
    private boolean drawIndeterminate;

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray progressBarStyleArray = context.obtainStyledAttributes(attrs, R.styleable.ProgressBarStyle);
        int progressBarStyleId = progressBarStyleArray.getResourceId(R.styleable.ProgressBarStyle_android_progressBarStyle, -1);
        progressBarStyleArray.recycle();
        // Reads the drawable from the style resource found above, not from the view's own
        // attributes; that style has to supply one, because the drawable is used with no null
        // check.
        TypedArray typedArray = context.obtainStyledAttributes(progressBarStyleId, R.styleable.ProgressButton);
        indeterminateDrawable = typedArray.getDrawable(R.styleable.ProgressButton_android_indeterminateDrawable);
        indeterminateDrawable.setBounds(0, 0, indeterminateDrawable.getIntrinsicWidth(),
                indeterminateDrawable.getIntrinsicHeight());
        // Registering this view as the callback lets the drawable's animation frames reach
        // invalidateDrawable.
        indeterminateDrawable.setCallback(this);
        typedArray.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Keeps a stateful drawable in step with the button's pressed, enabled and similar states.
        if (indeterminateDrawable.isStateful()) {
            indeterminateDrawable.setState(getDrawableState());
        }
    }

    @Override
    public void invalidateDrawable(Drawable dr) {
        super.invalidateDrawable(dr);

        // verifyDrawable is overridden below to accept indeterminateDrawable, so this check passes
        // for it.
        if (verifyDrawable(dr) && dr == indeterminateDrawable) {
            Rect dirty = dr.getBounds();
            final int scrollX = getScrollX();
            final int scrollY = getScrollY();
            int compoundPaddingLeft = getCompoundPaddingLeft();
            int compoundPaddingTop = getCompoundPaddingTop();
            int compoundPaddingRight = getCompoundPaddingRight();
            int compoundPaddingBottom = getCompoundPaddingBottom();

            // Despite their names, left holds the content width and top the content height inside
            // the compound padding.
            final int left = getRight() - getLeft() - compoundPaddingRight - compoundPaddingLeft;
            final int top = getBottom() - getTop() - compoundPaddingBottom - compoundPaddingTop;
            int dx = scrollX + compoundPaddingLeft + (left - indeterminateDrawable.getIntrinsicWidth()) / 2;
            int dy = scrollY + compoundPaddingTop + (top - indeterminateDrawable.getIntrinsicHeight()) / 2;

            // The dirty rect is the drawable's bounds moved by the same offset onDraw uses; for
            // example, bounds 0,0,48,48 with dx 76 and dy 20 invalidate 76,20,124,68.
            invalidate(dirty.left + dx, dirty.top + dy, dirty.right + dx, dirty.bottom + dy);
        }
    }

    /** Draws the progress drawable over the text and runs it if it animates. */
    public void startProgress() {
        drawIndeterminate = true;
        if (indeterminateDrawable instanceof Animatable) {
            ((Animatable) indeterminateDrawable).start();
        }
        invalidate();
    }

    public void stopProgress() {
        drawIndeterminate = false;
        if (indeterminateDrawable instanceof Animatable) {
            ((Animatable) indeterminateDrawable).stop();
        }
        invalidate();
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        indeterminateDrawable.jumpToCurrentState();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // super has already drawn the text, so the drawable is painted on top of it.
        if (!drawIndeterminate) {
            return;
        }

        int saveCount = canvas.save();

        int compoundPaddingLeft = getCompoundPaddingLeft();
        int compoundPaddingTop = getCompoundPaddingTop();
        int compoundPaddingRight = getCompoundPaddingRight();
        int compoundPaddingBottom = getCompoundPaddingBottom();

        final int scrollX = getScrollX();
        final int scrollY = getScrollY();
        final int right = getRight();
        final int left = getLeft();
        final int bottom = getBottom();
        final int top = getTop();

        final int height = bottom - top - compoundPaddingBottom - compoundPaddingTop;
        final int width = right - left - compoundPaddingRight - compoundPaddingLeft;

        // Example: a width of 200 with 10px padding on each side gives a content width of 180, so
        // a 48px drawable gets dx = 10 + (180 - 48) / 2 = 76.
        int dx = scrollX + compoundPaddingLeft + (width - indeterminateDrawable.getIntrinsicWidth()) / 2;
        int dy = scrollY + compoundPaddingTop + (height - indeterminateDrawable.getIntrinsicHeight()) / 2;
        canvas.translate(dx, dy);
        indeterminateDrawable.draw(canvas);
        // Restoring removes the translation before anything else draws on this canvas.
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        boolean result = super.verifyDrawable(who);
        if (!result) {
            result = who == indeterminateDrawable;
        }
        return result;
    }
}
