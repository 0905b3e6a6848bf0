/*
 * A single discount row in the trading record. It inflates the item layout, colors its title and
 * info text, and sets them from a "title&info" string. Configuration changes are forwarded to a
 * helper whose callback applies the horizontal padding to the item again.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.ConfigurationHelper;
import com.miui.dalmedor.util.ViewUtils;

public class SwipingCardTradingRecordDiscountListItemView extends FrameLayout {

    private TextView titleView;
    private TextView infoView;
    private ConfigurationHelper configHelper;

    public SwipingCardTradingRecordDiscountListItemView(Context context) {
        super(context);
        initViews();
    }

    public SwipingCardTradingRecordDiscountListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SwipingCardTradingRecordDiscountListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflated without attaching and then added by hand below, so itemView keeps pointing at
        // the layout root.
        View itemView = LayoutInflater.from(getContext()).inflate(R.layout.discount_item, this, false);
        titleView = itemView.findViewById(R.id.tv_discount_title);
        titleView.setTextColor(getContext().getColor(R.color.trading_record_view_left_text_color));
        infoView = itemView.findViewById(R.id.tv_discount_info);
        infoView.setTextColor(getContext().getColor(R.color.trading_record_view_right_text_color));
        // The callback pads only itemView, and it fires through the forwarding in
        // onConfigurationChanged.
        configHelper = new ConfigurationHelper(getContext(), () -> applyHorizontalMargin(itemView));
        addView(itemView);
    }

    private static void applyHorizontalMargin(View itemView) {
        ViewUtils.setPaddingHorizontal(itemView, R.dimen.common_view_margin_horizontal);
    }

    /**
     * discount must not be null, because split is called on it directly.
     */
    public void bindDiscount(String discount) {
        // Only exactly two parts are bound. For example, "A&B" gives title A and info B. "A&B&C"
        // and "A" leave both views unchanged, and so does "A&", because split drops trailing empty
        // strings.
        String tmpStr[] = discount.split("&");
        if (tmpStr.length == 2) {
            titleView.setText(tmpStr[0]);
            // getDimension returns pixels, so both sizes are applied in pixel units.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.bank_card_trading_record_view_detail_title_text_size));
            infoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.bank_card_trading_record_view_detail_content_text_size));
            infoView.setText(tmpStr[1]);
            // Long info text is limited to three lines and ends with an ellipsis.
            infoView.setMaxLines(3);
            infoView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The helper is created in initViews, which every constructor calls, so it is never null
        // here.
        configHelper.onConfigurationChanged(newConfig);
    }
}
