package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.miui.dalmedor.R;

/**
 * A text view for digits: textFontStyle picks one of FontLoader's fonts (0 normal, 1 bold, 2 semi
 * bold). Where the font file is not in the assets, the view keeps the default typeface.
 */
public class MiuiDigitFontTextView extends AppCompatTextView {

    public MiuiDigitFontTextView(Context context) {
        this(context, null);
    }

    public MiuiDigitFontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public MiuiDigitFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MiuiDigitFontTextView, defStyleAttr, 0);
        int fontStyle = a.getInt(R.styleable.MiuiDigitFontTextView_textFontStyle, 0);
        a.recycle();
        try {
            setTypeface(FontLoader.loadTypeface(context, FontLoader.FontType.fromInt(fontStyle)));
        } catch (RuntimeException e) {
            // the font asset is missing: the default typeface stays
        }
    }
}
