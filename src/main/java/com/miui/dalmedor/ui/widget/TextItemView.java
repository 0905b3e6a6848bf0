/*
 * Shows a row of two labels, a left title and a right value, inflated from text_item_view. The
 * leftText and rightText attributes are read during construction, but they are applied in
 * onFinishInflate, where the two TextViews are looked up. After that the setters overwrite them,
 * and setViewEnabled toggles the whole subtree at once.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.miui.dalmedor.R;

public class TextItemView extends FrameLayout {
    private TextView leftTextView;
    private TextView rightTextView;
    private CharSequence leftText;
    private CharSequence rightText;

    public TextItemView(Context context) {
        super(context);
        initView(context, null);
    }

    public TextItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public TextItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.text_item_view, this);
        // With no attributes both stored texts stay null, so the labels start with null text.
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TextItemView);
            leftText = typedArray.getString(R.styleable.TextItemView_leftText);
            rightText = typedArray.getString(R.styleable.TextItemView_rightText);
            typedArray.recycle();
        }
    }

    /**
     * Returns what the view is showing now, which includes any setter call made after inflation.
     */
    public String getLeftText() {
        return leftTextView.getText().toString();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        leftTextView = findViewById(R.id.item_title);
        rightTextView = findViewById(R.id.item_right_value);
        leftTextView.setText(leftText);
        rightTextView.setText(rightText);
    }

    public void setViewEnabled(boolean enabled) {
        setViewEnabledRecursive(this, enabled);
    }

    /**
     * Depth first: all children are set, last to first, before the view itself, so every
     * descendant gets the same state.
     */
    private void setViewEnabledRecursive(View view, boolean enabled) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = vg.getChildCount() - 1; i >= 0; i--) {
                setViewEnabledRecursive(vg.getChildAt(i), enabled);
            }
        }
        view.setEnabled(enabled);
    }

    public void setLeftText(CharSequence text) {
        leftTextView.setText(text);
    }

    public void setLeftText(@StringRes int resId) {
        leftTextView.setText(getContext().getResources().getText(resId));
    }

    public void setRightText(CharSequence text) {
        rightTextView.setText(text);
    }

    public void setRightText(@StringRes int resId) {
        rightTextView.setText(getContext().getResources().getText(resId));
    }
}
