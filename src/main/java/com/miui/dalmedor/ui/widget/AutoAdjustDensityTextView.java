/*
 * A text view that re-reads its text size from a dimension resource on configuration change, so
 * the size follows the new resources.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.miui.dalmedor.R;

public class AutoAdjustDensityTextView extends AppCompatTextView {

    /**
     * -1 means no resource. It stays so only when the attribute set is null, as with the
     * one-argument constructor, and then the size is never refreshed.
     */
    private int textSizeResId = -1;

    public AutoAdjustDensityTextView(@NonNull Context context) {
        this(context, null);
    }

    public AutoAdjustDensityTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.AutoAdjustDensityTextView);
            textSizeResId = a.getResourceId(R.styleable.AutoAdjustDensityTextView_textSize,
                    R.dimen.tsm_text_size_content_big_normal);
            a.recycle();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Hidden views skip the update and keep the old size until a later change while visible.
        // Pixels are used because getDimension already converts the value.
        if (getVisibility() == VISIBLE && textSizeResId != -1)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(textSizeResId));
    }

}
