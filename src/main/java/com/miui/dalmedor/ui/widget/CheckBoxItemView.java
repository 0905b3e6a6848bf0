/*
 * A settings row with a title, a summary and a SlidingButton switch, inflated by every
 * constructor. The row is registered with AccessibilityHelper as a switch tied to the button,
 * labelled by the current title and summary. Configuration changes go to a ConfigurationHelper,
 * whose callback reapplies the theme's horizontal content padding. The setters write straight to
 * the child views.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.ConfigurationHelper;
import com.miui.dalmedor.util.AccessibilityHelper;
import com.miui.dalmedor.util.ViewUtils;

import miuix.slidingwidget.widget.SlidingButton;

public class CheckBoxItemView extends FrameLayout {
    private SlidingButton checkBox;
    private ConfigurationHelper configurationHelper;
    private View itemView;
    private TextView summaryView;
    private TextView titleView;

    public CheckBoxItemView(Context context) {
        super(context);
        initView(context);
    }

    public CheckBoxItemView(Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context);
    }

    public CheckBoxItemView(Context context, @Nullable AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initView(context);
    }

    /**
     * The passed context feeds only ConfigurationHelper; inflation uses getContext().
     */
    private void initView(Context context) {
        LayoutInflater.from(getContext()).inflate(R.layout.check_box_item_view, this);
        this.itemView = findViewById(R.id.item);
        this.titleView = (TextView) findViewById(android.R.id.title);
        this.summaryView = (TextView) findViewById(android.R.id.summary);
        this.checkBox = (SlidingButton) findViewById(android.R.id.checkbox);
        this.configurationHelper = new ConfigurationHelper(context, () -> onScreenConfigChanged());
        // The label is supplied through a callback, so later changes to the title or summary still
        // reach the accessibility text.
        AccessibilityHelper.getInstance().setCheckableAccessibility(this.itemView, AccessibilityHelper.WidgetType.SWITCH, this.checkBox, () -> getAccessibilityText());
    }

    private void onScreenConfigChanged() {
        applyContentPadding();
    }

    private String getAccessibilityText() {
        // Title and summary joined by a space. An empty summary leaves a trailing space.
        return this.titleView.getText() + " " + this.summaryView.getText();
    }

    private void applyContentPadding() {
        ViewUtils.setPaddingHorizontal(this.itemView, miuix.appcompat.R.dimen.miuix_theme_content_padding_horizontal_common);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Without this forwarding, the helper never sees a change and the padding is not
        // reapplied.
        this.configurationHelper.onConfigurationChanged(configuration);
    }

    public void setCheckBoxViewEnabled(boolean z) {
        this.checkBox.setEnabled(z);
    }

    public void setChecked(boolean z) {
        this.checkBox.setChecked(z);
    }

    public void setOnPerformCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.checkBox.setOnPerformCheckedChangeListener(onCheckedChangeListener);
    }

    public void setSummary(String str) {
        this.summaryView.setText(str);
    }

    public void setTitle(String str) {
        this.titleView.setText(str);
    }

    /**
     * Resource-id overloads of the text setters. Java picks this one for int arguments and the
     * String one above for strings.
     */
    public void setSummary(@StringRes int i) {
        this.summaryView.setText(i);
    }

    public void setTitle(@StringRes int i) {
        this.titleView.setText(i);
    }
}
