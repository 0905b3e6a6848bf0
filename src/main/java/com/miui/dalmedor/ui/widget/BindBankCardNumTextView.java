/*
 * Draws a String one character at a time with a fixed gap, shrinking the paint's text size until
 * the whole string fits the measured width. setText stores the string and restores the original
 * size. onMeasure then fits it, caching the per-character widths and a scale factor that onDraw
 * uses to place each glyph.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class BindBankCardNumTextView extends TextView {
    private int availableWidth;
    private float[] charWidths;
    private int charSpacing;
    private Paint paint;
    private Paint.FontMetricsInt fontMetrics;
    private String text;
    private float scaleFactor;
    private float originalTextSize;

    public BindBankCardNumTextView(Context context) {
        this(context, null);
    }

    public BindBankCardNumTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BindBankCardNumTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    /**
     * Example: a 300px available width and a 400px text at size 40 give a scale of 0.75 and a size
     * of 30. The method then recurses with the scale multiplied, remeasuring until the text fits
     * or the size would drop to zero. A scale outside 0.01 to 1 is reset to 1.
     */
    private void fitTextToWidth(String currentText, float currentScale) {
        if (currentScale < 0.01 || currentScale > 1) {
            currentScale = 1;
        }
        if (TextUtils.isEmpty(currentText)) {
            return;
        }
        float textWidth = measureText(this.text, currentScale);
        if (textWidth > this.availableWidth && this.availableWidth > 0) {
            float newScale = this.availableWidth / textWidth;
            float newTextSize = this.paint.getTextSize() * newScale;
            if (newTextSize > 0) {
                this.paint.setTextSize((int) newTextSize);
                fitTextToWidth(currentText, currentScale * newScale);
            }
            // scaleFactor keeps the last step's ratio, which onDraw applies to the gaps.
            this.scaleFactor = newScale;
        }
    }

    private float measureText(String text2, float scale) {
        float f = 0.0f;
        if (TextUtils.isEmpty(text2)) {
            return 0.0f;
        }
        int len = text2.length();
        // Refills charWidths at the current text size; onDraw reads these, so drawing depends on
        // measuring having run for the same text.
        this.charWidths = new float[len];
        this.paint.getTextWidths(text2, this.charWidths);
        for (float w : this.charWidths) {
            f += w;
        }
        // Example: four glyphs of 20px with a gap of 7 and a scale of 1 give 80 + 21 = 101.
        return ((float) (this.charSpacing * (len - 1))) * scale + f;
    }

    private void initPaint() {
        this.paint = getPaint();
        this.charSpacing = 7;
        this.originalTextSize = this.paint.getTextSize();
        this.scaleFactor = 1.0f;
        this.fontMetrics = this.paint.getFontMetricsInt();
    }

    @Override // android.view.View, android.widget.TextView
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (TextUtils.isEmpty(this.text)) {
            return;
        }
        int xSpacing = getPaddingLeft();
        for (int i = 0; i < this.text.length(); i++) {
            if (i > 0) {
                xSpacing = (int) (((float) xSpacing) + (((float) this.charSpacing) * this.scaleFactor));
            }
            // Placing the baseline at minus the font's top puts the glyph tops at y = 0.
            canvas.drawText(String.valueOf(this.text.charAt(i)), (float) xSpacing, (float) (-this.fontMetrics.top), this.paint);
            xSpacing = (int) (((float) xSpacing) + this.charWidths[i]);
        }
    }

    /**
     * Keeps the text in its own field for the custom drawing; TextView's own text is not changed.
     */
    public void setText(String text2) {
        this.text = text2;
        this.paint.setTextSize(this.originalTextSize);
        requestLayout();
    }

    @Override // android.widget.TextView, android.view.View
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.availableWidth = (View.MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft()) - getPaddingRight();
        if (TextUtils.isEmpty(this.text)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        fitTextToWidth(this.text, this.scaleFactor);
        // The height is the font's full extent from top to bottom.
        setMeasuredDimension(this.availableWidth + getPaddingRight() + getPaddingLeft(), this.fontMetrics.bottom - this.fontMetrics.top);
    }
}
