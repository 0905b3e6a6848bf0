/*
 * An EditText that by default takes input from the in-app safe keyboard instead of the system soft
 * input, and controls what accessibility services read from it. The constructor reads two
 * styleable attributes; when useSafeKeyboard is true, initSafeInput attaches the view through
 * SafeKeyboardHelper and stores the extended input type in the input extras.
 * SafeKeyboardView.attachTo reads that type back from the EditorInfo extras. Accessibility text
 * falls back from content description to hint. Touch listeners are remembered, so TalkBack clicks
 * can be replayed as touches.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.BaseBundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

import com.miui.dalmedor.R;
import com.miui.dalmedor.util.AccessibilityHelper;

public class SafeEditText extends EditText {
    /**
     * View offers no getter for its touch listener, so a copy is kept here for performClick.
     */
    private View.OnTouchListener touchListener;
    /**
     * When non-empty, this replaces the normal hint in accessibility output.
     */
    private String hintForAccessibility;

    public SafeEditText(Context context) {
        this(context, null);
    }

    public SafeEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SafeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // useSafeKeyboard defaults to true and extendedInputType to 0, which the keyboard handles
        // as a disabled, blank special key.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SafeEditText, 0, 0);
        boolean useSafeKeyboard = a.getBoolean(R.styleable.SafeEditText_useSafeKeyboard, true);
        int extendedInputType = a.getInt(R.styleable.SafeEditText_extendedInputType, 0);
        a.recycle();

        if (useSafeKeyboard) {
            initSafeInput(extendedInputType);
        }
    }

    private CharSequence getHintText() {
        CharSequence hintText;
        // Uses the accessibility hint when set, otherwise the normal hint.
        if (TextUtils.isEmpty(hintForAccessibility)) {
            hintText = getHint();
        } else {
            hintText = hintForAccessibility;
        }
        return hintText;
    }

    private CharSequence getTextForAccessibility() {
        String text = getEditableText().toString();
        CharSequence desc;
        // Content description beats typed text, but an empty field always reads the hint; for
        // example, empty text with a description still reports the hint.
        if (TextUtils.isEmpty(getContentDescription())) {
            desc = text;
        } else {
            desc = getContentDescription();
        }
        if (TextUtils.isEmpty(text)) {
            desc = getHintText();
        }
        return desc;
    }

    /**
     * Public so a view can be switched to the safe keyboard later; the extended type is stored
     * before any keyboard reads it, and the system soft input is blocked from opening on focus.
     */
    public void initSafeInput(int extendedType) {
        SafeKeyboardHelper.attachKeyboardTo(this);
        setFocusableInTouchMode(true);
        setTextIsSelectable(true);
        setExtendedInputType(extendedType);
        setShowSoftInputOnFocus(false);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setText(getTextForAccessibility());
        info.setHintText(getHintText());
        // Reports a maximum length one above the current accessibility text length.
        info.setMaxTextLength(getTextForAccessibility().length() + 1);
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);
        // The default text is cleared after population, so events from this field carry none of
        // it.
        event.getText().clear();
    }

    @Override
    public boolean performClick() {
        // With TalkBack on, a click stands for the touch, so the touch listener gets a down and an up event
        if (touchListener != null && AccessibilityHelper.getInstance().isTalkBackEnabled(getContext())) {
            // Synthetic down and up events at position 0,0 with zero times; each is recycled right
            // after the listener gets it.
            MotionEvent downEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
            touchListener.onTouch(this, downEvent);
            downEvent.recycle();
            MotionEvent upEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
            touchListener.onTouch(this, upEvent);
            upEvent.recycle();
        }
        return super.performClick();
    }

    public void setExtendedInputType(int extendedInputType) {
        // Passing true makes the view create the extras bundle if none exists yet.
        BaseBundle bundle = getInputExtras(true);
        if (bundle == null) {
            return;
        }
        bundle.putInt("com.dalmedor.input_extra.extended_input_type", extendedInputType);
    }

    public void setHintForAccessibility(String hintForAccessibility) {
        this.hintForAccessibility = hintForAccessibility;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener touchListener) {
        super.setOnTouchListener(touchListener);
        // Kept as well as set on the view, so performClick can replay touches to it.
        this.touchListener = touchListener;
    }
}
