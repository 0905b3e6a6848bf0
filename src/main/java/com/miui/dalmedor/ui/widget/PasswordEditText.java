/*
 * Shows a fixed row of single-character boxes for a numeric code and fills them from left to
 * right. The box count, size and background, the text color and size, and whether digits are shown
 * all come from XML attributes, and the constructor builds the boxes from them. setText clears
 * every box and feeds each character through appendDigit, which drops non-digits and anything past
 * the last box. When digits are hidden, each box shows an asterisk. Only the count of filled boxes
 * is tracked, not the digits themselves.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.dalmedor.R;

public class PasswordEditText extends LinearLayout {
    // 数字框数量
    private int numberLength;
    // 数字框背景
    private int numberItemBg;
    // 数字框宽度
    private int numberItemWidth;
    // 数字框高度
    private int numberItemHeight;
    // 数字文字颜色
    private int numberColor;
    // 数字大小
    private int numberSize;
    // 数字是否可见
    private boolean numberVisible;
    // 已填写的数字个数
    private int filledCount = 0;

    public PasswordEditText(@NonNull Context context) {
        this(context, null);
    }

    public PasswordEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PasswordEditText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PasswordEditText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PasswordEditText, defStyleAttr,
                defStyleRes);
        // Defaults: six boxes, digits shown, no background and wrap-content box size.
        this.numberLength = ta.getInt(R.styleable.PasswordEditText_numberLength, 6);
        this.numberVisible = ta.getBoolean(R.styleable.PasswordEditText_numberVisibility, true);
        this.numberItemBg = ta.getResourceId(R.styleable.PasswordEditText_numberItemBg, 0);
        this.numberItemWidth = ta.getDimensionPixelSize(R.styleable.PasswordEditText_numberItemWidth, LayoutParams.WRAP_CONTENT);
        this.numberItemHeight = ta.getDimensionPixelSize(R.styleable.PasswordEditText_numberItemHeight,
                LayoutParams.WRAP_CONTENT);
        this.numberColor = ta.getColor(R.styleable.PasswordEditText_numberColor, getResources().getColor(R.color.dark));
        this.numberSize = ta.getDimensionPixelSize(R.styleable.PasswordEditText_numberSize,
                getResources().getDimensionPixelSize(R.dimen.tsm_text_size_huge));
        ta.recycle();
        setOrientation(HORIZONTAL);
        setClickable(true);
        ensureItemCount();
    }

    private void ensureItemCount() {
        // Trims extra children or appends missing boxes; in the constructor the layout has no
        // children yet, so it adds numberLength boxes.
        if (numberLength < getChildCount()) {
            removeViews(numberLength, getChildCount() - numberLength);
        } else {
            for (int i = getChildCount(); i < numberLength; i++) {
                TextView textView = new TextView(getContext());
                textView.setSingleLine();
                textView.setMaxEms(1);
                textView.setTextColor(numberColor);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberSize);
                textView.setGravity(Gravity.CENTER);
                if (numberItemBg != 0) {
                    textView.setBackgroundResource(numberItemBg);
                }
                // The input type only picks the password or visible-password variation;
                // appendDigit decides the text that is shown.
                int inputType = InputType.TYPE_CLASS_TEXT;
                inputType |= numberVisible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        : InputType.TYPE_TEXT_VARIATION_PASSWORD;
                textView.setInputType(inputType);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(numberItemWidth, numberItemHeight);
                addView(textView, lp);
            }
        }
    }

    public void appendDigit(char digit) {
        // When the row is full, further digits are ignored instead of overwriting the last box.
        if (filledCount == numberLength) {
            return;
        }
        if (!Character.isDigit(digit)) {
            return;
        }
        // filledCount doubles as the index of the next empty box.
        TextView textView = (TextView) getChildAt(filledCount);
        if (numberVisible) {
            textView.setText(String.valueOf(digit));
        } else {
            textView.setText("*");
        }
        filledCount++;
    }

    private void clearDigits() {
        if (filledCount == 0) {
            return;
        }
        // Only boxes before filledCount hold text, so only those are cleared.
        for (int i = 0; i < filledCount; i++) {
            TextView textView = (TextView) getChildAt(i);
            textView.setText("");
        }
        filledCount = 0;
    }

    /**
     * Returns the number of filled boxes, not a font size.
     */
    public int getTextSize() {
        return filledCount;
    }

    /**
     * Example with six boxes: "12a3456789" fills the boxes with 1, 2, 3, 4, 5 and 6; the letter is
     * skipped, and 7 to 9 are dropped because the row is full. text must not be null.
     */
    public void setText(String text) {
        clearDigits();
        for (char digit : text.toCharArray()) {
            appendDigit(digit);
        }
    }
}
