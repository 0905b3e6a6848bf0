/*
 * A list row for one payment tool: it shows the tool's title, tag, subtitle and icons, and acts as
 * a Checkable whose state sets the row background and a selection mark. onFinishInflate looks up
 * the child views, so the row must be inflated from a layout that has those ids before
 * bindCashierInfo or setChecked is called.
 */
package com.miui.dalmedor.ui.pay;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.PaymentToolsResponseInfo;
import com.miui.dalmedor.util.SanitizedUrl;

public class CashierItem extends LinearLayout implements Checkable {

    private View dranoNexItemLayout;
    private ImageView iconView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView tagView;
    private ImageView subIconView;
    private View selectImageView;
    /**
     * Backing flag for Checkable; setChecked and toggle are the only writers.
     */
    private boolean checked;

    public CashierItem(Context context) {
        super(context);
    }

    public CashierItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CashierItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * An empty tag or content hides its TextView instead of showing blank text, so row height
     * follows the data.
     */
    public void bindCashierInfo(PaymentToolsResponseInfo.CashierInfo info) {
        titleView.setText(info.getTitle());
        if (TextUtils.isEmpty(info.getTag())) {
            tagView.setVisibility(GONE);
        } else {
            tagView.setText(info.getTag());
            tagView.setVisibility(VISIBLE);
        }

        if (TextUtils.isEmpty(info.getContent())) {
            subtitleView.setVisibility(GONE);
        } else {
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setText(info.getContent());
        }
        // The main icon URL goes through SanitizedUrl.create and shows the default pay icon both
        // while loading and on failure.
        Glide.with(getContext()).load(SanitizedUrl.create(info.getIconUrl())).placeholder(R.drawable.ic_pay_type_default)
                .error(R.drawable.ic_pay_type_default)
                .into(iconView);

        if (TextUtils.isEmpty(info.getSubIconUrl())) {
            subIconView.setVisibility(GONE);
        } else {
            subIconView.setVisibility(VISIBLE);
            // The sub icon loads the raw URL, with no placeholder or error image.
            Glide.with(getContext()).load(info.getSubIconUrl()).into(subIconView);
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        dranoNexItemLayout = findViewById(R.id.pay_tool_item_layout);
        iconView = findViewById(R.id.icon);
        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);
        tagView = findViewById(R.id.tag);
        subIconView = findViewById(R.id.sub_icon);
        selectImageView = findViewById(R.id.pay_tool_select_imageview);
    }

    /**
     * Background colour and selection mark follow the flag; for example, setChecked(true) paints
     * the select colour and shows pay_tool_select_imageview.
     */
    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        if (isChecked()) {
            dranoNexItemLayout.setBackgroundColor(getResources().getColor(R.color.pay_tool_item_select_color));
            selectImageView.setVisibility(View.VISIBLE);
        } else {
            dranoNexItemLayout.setBackgroundColor(getResources().getColor(R.color.pay_tool_item_normal_color));
            selectImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void toggle() {
        // Flips through setChecked, so the view updates along with the flag.
        setChecked(!checked);
    }

}
