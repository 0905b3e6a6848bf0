/*
 * An EditText whose left compound drawable, from its attributes, acts as an icon shown only while
 * the text is empty, and whose right compound drawable acts as a clear button. A text watcher and
 * a focus listener toggle the two icons by putting the drawables into, or taking them out of, the
 * compound slots. The drawables captured at construction are kept in fields so they can be put
 * back. A tap that both starts and ends over the right icon empties the text.
 */
package com.miui.dalmedor.ui.door;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class ClearableEditText extends EditText {
    /**
     * Set on ACTION_DOWN when the press began in the clear area. It is read and reset on
     * ACTION_UP, and reset on ACTION_CANCEL.
     */
    private boolean clearPressed;
    private Drawable leftDrawable;
    private Drawable rightDrawable;

    public interface OutTextWatcher {
    }

    private class ClearTextWatcher implements TextWatcher {
        @Override // android.text.TextWatcher
        public void afterTextChanged(Editable editable) {
            boolean z = false;
            // Any non-empty text shows the clear icon and hides the left icon, whatever the focus.
            // Empty text does the reverse.
            if (ClearableEditText.this.getText().toString().length() >= 1) {
                z = true;
            }
            ClearableEditText.this.setRightDrawableVisible(z);
            ClearableEditText.this.setLeftDrawableVisible(!z);
        }

        @Override // android.text.TextWatcher
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override // android.text.TextWatcher
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }
    }

    private class FocusChangeWatcher implements View.OnFocusChangeListener {
        @Override // android.view.View.OnFocusChangeListener
        public void onFocusChange(View view, boolean z) {
            boolean z2 = false;
            // When focused, the clear icon follows whether there is text. When unfocused, the
            // clear icon is always hidden. In both cases the left icon is shown only for empty
            // text.
            if (z) {
                boolean z3 = ClearableEditText.this.getText().toString().length() >= 1;
                ClearableEditText.this.setRightDrawableVisible(z3);
            } else {
                ClearableEditText.this.setRightDrawableVisible(false);
            }
            if (ClearableEditText.this.getText().toString().length() >= 1) {
                z2 = true;
            }
            ClearableEditText.this.setLeftDrawableVisible(!z2);
        }
    }

    public ClearableEditText(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initDrawables();
    }

    public ClearableEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initDrawables();
    }

    public ClearableEditText(Context context) {
        super(context);
        initDrawables();
    }

    private void initDrawables() {
        // Indexes 0 and 2 are left and right in getCompoundDrawables order (left, top, right,
        // bottom). They are captured before anything hides them, because hiding sets the slot to
        // null.
        Drawable[] compoundDrawables = getCompoundDrawables();
        this.leftDrawable = compoundDrawables[0];
        this.rightDrawable = compoundDrawables[2];
        addTextChangedListener(new ClearTextWatcher());
        setOnFocusChangeListener(new FocusChangeWatcher());
        setRightDrawableVisible(false);
        setLeftDrawableVisible(true);
    }

    // True if the touch lies over the right compound drawable
    private boolean isInClearArea(MotionEvent motionEvent) {
        // The hit range runs from the inner edge of the right compound padding to the padding
        // edge. For example, width 400, paddingRight 16 and totalPaddingRight 64 give 336 < x <
        // 384. With the right icon hidden, both bounds equal 384, so no x matches.
        int width = getWidth() - getPaddingRight();
        int width2 = getWidth() - getTotalPaddingRight();
        return motionEvent.getX() > ((float) width2) && motionEvent.getX() < ((float) width);
    }

    private void setLeftDrawableVisible(boolean z) {
        Drawable drawable = z ? this.leftDrawable : null;
        Drawable[] compoundDrawables = getCompoundDrawables();
        setCompoundDrawables(drawable, compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
    }

    private void setRightDrawableVisible(boolean z) {
        Drawable drawable = z ? this.rightDrawable : null;
        Drawable[] compoundDrawables = getCompoundDrawables();
        setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], drawable, compoundDrawables[3]);
    }

    @Override // android.widget.TextView, android.view.View
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The text is cleared only when both DOWN and UP land
        // in the clear area. Every event still reaches super, so focus and cursor handling
        // continue.
        int action = motionEvent.getAction();
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP) {
                if (action == MotionEvent.ACTION_CANCEL) {
                    this.clearPressed = false;
                }
            } else {
                if (this.clearPressed && isInClearArea(motionEvent)) {
                    // Clearing fires afterTextChanged, which hides the clear icon and brings back
                    // the left one.
                    setText("");
                }
                this.clearPressed = false;
            }
        } else {
            this.clearPressed = isInClearArea(motionEvent);
        }
        return super.onTouchEvent(motionEvent);
    }

    public void setOutTextWatcher(OutTextWatcher outTextWatcher) {
    }
}
