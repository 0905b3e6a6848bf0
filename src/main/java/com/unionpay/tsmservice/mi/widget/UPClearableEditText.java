/*
 * An edit field that shows a clear icon on its right while it has focus and holds text, and
 * empties itself when that icon is tapped. Each constructor calls init, which sizes the icon and
 * installs a touch listener and a text watcher. Text edits and focus changes both run
 * checkAndSetClearIconStatus, which puts the icon into the right compound-drawable slot or removes
 * it. The touch listener reads that same slot, so a tap clears the text only while the icon is
 * shown.
 */
package com.unionpay.tsmservice.mi.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class UPClearableEditText extends EditText {
    private final Drawable mDrawableRight = getResources().getDrawable(2131099669);

    public UPClearableEditText(Context context) {
        super(context);
        init();
    }

    public UPClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UPClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        checkAndSetClearIconStatus();
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    private void init() {
        // setCompoundDrawables uses each drawable's existing bounds, so without these the icon
        // would draw at zero size and its width in the touch test would be 0.
        this.mDrawableRight.setBounds(0, 0, this.mDrawableRight.getIntrinsicWidth(), this.mDrawableRight.getIntrinsicHeight());
        // A tap on the right-hand clear icon empties the field
        setOnTouchListener(new OnTouchListener() {
            public final boolean onTouch(View view, MotionEvent event) {
                // Slot 2 is the right drawable, which is null whenever the icon is hidden, so
                // touches then go to the normal EditText handling.
                if (UPClearableEditText.this.getCompoundDrawables()[2] == null) {
                    return false;
                }
                // The down must be consumed too, or the up never reaches this listener.
                if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                Rect bounds = UPClearableEditText.this.getCompoundDrawables()[2].getBounds();
                // The touch must land between the icon's left edge and the right padding; with
                // width 400, icon 48 and paddingRight 16, x must be 352 to 384.
                if (event.getX() < ((float) (UPClearableEditText.this.getWidth() - bounds.width())) || event.getX() > ((float) (UPClearableEditText.this.getWidth() - UPClearableEditText.this.getPaddingRight()))) {
                    return false;
                }
                if (event.getY() < ((float) UPClearableEditText.this.getPaddingTop()) || event.getY() > ((float) (UPClearableEditText.this.getHeight() - UPClearableEditText.this.getPaddingBottom()))) {
                    return false;
                }
                // Only the up clears the text, so a press that starts on the icon does nothing
                // until it is released.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    UPClearableEditText.this.setText("");
                }
                // Returning true consumes the touch, so the field does not also handle it.
                return true;
            }
        });
        addTextChangedListener(new TextWatcher() {
            public final void afterTextChanged(Editable editable) {
                UPClearableEditText.this.checkAndSetClearIconStatus();
            }

            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private void checkAndSetClearIconStatus() {
        // A field without focus never shows the icon, even when it holds text.
        if (!hasFocus() || TextUtils.isEmpty(getText().toString())) {
            removeClearIcon();
        } else {
            addClearIcon();
        }
    }

    private void addClearIcon() {
        // The left, top and bottom drawables are passed back unchanged so only the right slot is
        // replaced.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], this.mDrawableRight, getCompoundDrawables()[3]);
    }

    private void removeClearIcon() {
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], null, getCompoundDrawables()[3]);
    }
}
