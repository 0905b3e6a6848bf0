/*
 * Single-line text view with the message-view colour and size that scrolls overflowing text as a
 * marquee. The constructor applies the style attributes and the marquee settings, and isFocused
 * always reports true so the marquee runs even when the view lacks real focus.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import androidx.appcompat.content.res.AppCompatResources;

import miuix.miuixbasewidget.R;

public class FocusedTextView extends AppCompatTextView {

    public FocusedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FocusedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Reads the text colour from the MessageView attributes, with Widget_MessageView as the
        // default style and a resource colour as the fallback when the attribute is unset; the
        // array is recycled as soon as the id is read.
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.MessageView, defStyleAttr, R.style.Widget_MessageView);
        ColorStateList textColor = AppCompatResources.getColorStateList(context,
                a.getResourceId(R.styleable.MessageView_android_textColor,
                        R.color.miuix_appcompat_message_view_text_color_light));
        a.recycle();
        setTextColor(textColor);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.miuix_appcompat_message_view_text_size));
        setTextDirection(TEXT_DIRECTION_LOCALE);

        // focusable features
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A limit of -1 repeats the marquee without end.
        setMarqueeRepeatLimit(-1);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * TextView runs its marquee only while the view is focused or selected, so returning true
     * keeps the text scrolling even when another view has focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
