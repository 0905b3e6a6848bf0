/*
 * Builds a settings-style row with a title, a right-hand value, an optional help tip and an
 * optional arrow, set up from XML attributes or from setters. Every constructor goes through
 * initHelper, which inflates the layout and reads the attributes before it creates a
 * ConfigurationHelper. onConfigurationChanged forwards to that helper, whose callback reapplies
 * horizontal padding using the stored extraPaddingHorizontal flag. Clickability and focus are
 * linked: attaching a click listener makes the row non-focusable, and clearing it through
 * setItemClickListener makes the row focusable again.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.ConfigurationHelper;
import com.miui.dalmedor.util.ViewUtils;

public class SingleLineItemView extends FrameLayout {
    /**
     * Inner layout that receives the padding and background; the frame itself is not styled.
     */
    private View itemLayout;
    private ConfigurationHelper configHelper;
    private TextView titleView;
    private TextView valueView;
    private View tipView;
    private ImageView arrowView;
    /**
     * Tells ViewUtils whether to add extra horizontal padding; it is read from attributes and
     * kept, so configuration changes reapply the same choice.
     */
    private boolean extraPaddingHorizontal = false;

    public SingleLineItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHelper(context, attrs);
    }

    /**
     * splitIndex must lie within 0..value.length(), or setSpan throws. With "30 50" and index 3,
     * "30 " takes the first style and "50" takes the second style with a strikethrough.
     */
    private SpannableString buildValueSpan(CharSequence value, int styleFirst, int styleSecond, int splitIndex) {
        SpannableString spannable = new SpannableString(value);
        spannable.setSpan(new TextAppearanceSpan(getContext(), styleFirst), 0, splitIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new TextAppearanceSpan(getContext(), styleSecond), splitIndex, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The strikethrough covers exactly the second styled part, so the first part stays
        // unstruck.
        spannable.setSpan(new StrikethroughSpan(), splitIndex, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.single_line_item_view, this);
        this.itemLayout = findViewById(R.id.list_item_rl);
        this.titleView = (TextView) findViewById(R.id.title);
        this.valueView = (TextView) findViewById(R.id.right_value);
        this.tipView = findViewById(R.id.faq);
        this.arrowView = (ImageView) findViewById(R.id.right_arrow);
    }

    private void initHelper(Context context, AttributeSet attrs) {
        initAttributes(attrs);
        // The layout is inflated before the helper is created, so itemLayout is already set by the
        // time its callback can run.
        this.configHelper = new ConfigurationHelper(context, () -> SingleLineItemView.this.refreshPadding());
    }

    private void initAttributes(AttributeSet attrs) {
        initViews();
        // Without attributes, the texts, colours and visibilities keep their layout defaults, and
        // focusability is not set here.
        if (attrs != null) {
            TypedArray t = getContext().obtainStyledAttributes(attrs, R.styleable.SingleLineItemView);
            String key = t.getString(R.styleable.SingleLineItemView_leftText);
            // Colours default to the colour the inflated TextView already has, so a missing
            // attribute changes nothing.
            int keyColor = t.getColor(R.styleable.SingleLineItemView_leftTextColor, this.titleView.getCurrentTextColor());
            String value = t.getString(R.styleable.SingleLineItemView_rightText);
            int valueColor = t.getColor(R.styleable.SingleLineItemView_rightTextColor, this.valueView.getCurrentTextColor());
            int maxLine = t.getInt(R.styleable.SingleLineItemView_rightTextMaxLine, 1);
            boolean faqTip = t.getBoolean(R.styleable.SingleLineItemView_showLeftPic, false);
            boolean rArrow = t.getBoolean(R.styleable.SingleLineItemView_showRightArrow, false);
            this.extraPaddingHorizontal = t.getBoolean(R.styleable.SingleLineItemView_extraPaddingHorizontal, false);
            t.recycle();
            this.titleView.setText(key);
            this.titleView.setTextColor(keyColor);
            this.valueView.setText(value);
            this.valueView.setTextColor(valueColor);
            this.valueView.setMaxLines(maxLine);
            // The default single line gets no ellipsis; above one line, overflowing text ends in
            // an ellipsis.
            if (maxLine > 1) {
                this.valueView.setEllipsize(TextUtils.TruncateAt.END);
            }
            this.tipView.setVisibility(faqTip ? VISIBLE : GONE);
            this.arrowView.setVisibility(rArrow ? VISIBLE : GONE);
            // Rows start focusable; setOnClickListener later turns this off.
            setFocusable(true);
            setFocusableInTouchMode(true);
        }
        // Padding is applied even without attributes, using the default false.
        applyHorizontalPadding(this.extraPaddingHorizontal);
    }

    private void refreshPadding() {
        applyHorizontalPadding(this.extraPaddingHorizontal);
    }

    private void applyHorizontalPadding(boolean extra) {
        ViewUtils.setHorizontalPadding(this.itemLayout, getResources().getDimensionPixelOffset(R.dimen.single_line_item_padding_horizontal), extra);
    }

    /**
     * Children are handled depth first, from the last child backwards, and the view itself last,
     * so every descendant ends in the same enabled state.
     */
    private void setEnabledRecursive(View view, boolean enabled) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                setEnabledRecursive(group.getChildAt(i), enabled);
            }
        }
        view.setEnabled(enabled);
    }

    public String getValue() {
        // Returns plain text; any spans from setStrikeValue are dropped.
        return this.valueView.getText().toString();
    }

    /**
     * splitIndex marks where the struck-through second part begins.
     */
    public void setStrikeValue(CharSequence value, int splitIndex) {
        this.valueView.setText(buildValueSpan(value, R.style.card_recharge_pay_item_right_text_style_part_one, R.style.card_recharge_pay_item_right_text_style_part_two, splitIndex));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.configHelper.onConfigurationChanged(newConfig);
    }

    /**
     * This overload takes a resource id and applies the drawable to the inner layout;
     * View.setBackground(Drawable) on the frame is not affected.
     */
    public void setBackground(int viewBackgroundResId) {
        this.itemLayout.setBackground(ResourcesCompat.getDrawable(getResources(), viewBackgroundResId, null));
    }

    public void setExtraHorizontalPaddingEnable(boolean enabled) {
        // Padding is recomputed only when the flag actually changes.
        if (this.extraPaddingHorizontal != enabled) {
            this.extraPaddingHorizontal = enabled;
            applyHorizontalPadding(enabled);
        }
    }

    public void setItemClickListener(OnClickListener listener) {
        // Null clears the listener, makes the row focusable again and hides the arrow.
        if (listener == null) {
            // Calls the parent method directly, so the override below does not make the row
            // non-focusable.
            super.setOnClickListener(null);
            setFocusable(true);
            setFocusableInTouchMode(true);
            this.arrowView.setVisibility(GONE);
            return;
        }
        // A non-null listener shows the arrow and goes through the override, which drops
        // focusability.
        this.arrowView.setVisibility(VISIBLE);
        setOnClickListener(listener);
    }

    public void setKey(String key) {
        this.titleView.setText(key);
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        // A clickable row is not focusable; clearing the listener through setItemClickListener
        // restores focus.
        setFocusable(false);
        setFocusableInTouchMode(false);
        super.setOnClickListener(l);
    }

    public void setTipListener(OnClickListener listener) {
        // Null hides the tip, but its earlier listener stays on the hidden view.
        if (listener == null) {
            this.tipView.setVisibility(GONE);
            return;
        }
        this.tipView.setVisibility(VISIBLE);
        this.tipView.setOnClickListener(listener);
    }

    public void setTitle(String titleString) {
        this.titleView.setText(titleString);
    }

    public void setTvRightContentDescription(CharSequence title) {
        this.valueView.setContentDescription(title);
    }

    public void setValue(CharSequence value) {
        this.valueView.setText(value);
    }

    /**
     * Takes a colour resource id, not a colour value.
     */
    public void setValueColor(int colorResId) {
        this.valueView.setTextColor(getResources().getColor(colorResId));
    }

    public void setViewEnabled(boolean enabled) {
        // Covers this view itself as well as every nested child.
        setEnabledRecursive(this, enabled);
    }

    public SingleLineItemView(Context context) {
        super(context);
        initHelper(context, null);
    }

    public SingleLineItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHelper(context, attrs);
    }
}
