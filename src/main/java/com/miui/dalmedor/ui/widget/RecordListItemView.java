/*
 * Renders one row of a card record list from any of four record types: trade logs, recharge
 * orders, ticket records and order flow steps. bind checks the object's runtime type and fills
 * key, value, sub-key and date/time strings from it. It then passes them through setTextOrHide, so
 * each empty part collapses. The inner container's horizontal padding is reapplied on
 * construction, on attach, on configuration change and on trade-log binds. Rows can be bound
 * again, so the click listener and accessibility delegate are replaced on each order-flow bind.
 */
package com.miui.dalmedor.ui.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.OrderDetailInfo;
import com.miui.dalmedor.entity.RechargeOrderInfo;
import com.miui.dalmedor.entity.TicketRecordInfo;
import com.miui.dalmedor.util.DateUtils;
import com.miui.dalmedor.util.ViewUtils;
import com.dalmedor.smartcard.model.TradeLog;

public class RecordListItemView extends FrameLayout {
    private TextView tvKey;
    private TextView tvValue;
    private TextView tvFirstSubKey;
    private TextView tvSubValue;
    private ImageView ivArrow;
    private View itemContainer;

    /**
     * Starting value for every display string in bind, so a branch that does not set a field
     * leaves it at this value.
     */
    private String defaultText = "";

    public RecordListItemView(Context context) {
        super(context);
        initViews();
    }

    public RecordListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public RecordListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Inflates the row layout into this frame and caches the child views; bind writes straight to
     * these fields, so this must run first, which every constructor ensures.
     */
    private void initViews() {
        inflate(getContext(), R.layout.card_record_item, this);
        // Gives the left text column zero width and weight 1 in its LinearLayout parent, so it
        // fills whatever width its siblings leave instead of its own wrap width.
        findViewById(R.id.left_context_container).setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tvKey = findViewById(R.id.tv_key);
        tvValue = findViewById(R.id.tv_value);
        tvFirstSubKey = findViewById(R.id.tv_first_sub_key);
        tvSubValue = findViewById(R.id.tv_sub_value);
        ivArrow = findViewById(R.id.iv_arrow);
        itemContainer = findViewById(R.id.item_container);
        // Padding is recomputed each time the row is attached, so a row attached to a window again
        // picks up the current margin dimension.
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                applyMargin();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        applyMargin();
    }

    /**
     * Puts the flow's value on the system clipboard as unlabeled plain text, then shows the
     * copy-success toast.
     */
    private void copyFlowValue(OrderDetailInfo.OrderFlow flow, View v) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(null, flow.getValue());
        clipboard.setPrimaryClip(clip);
        ViewUtils.showToastFromResource(getContext(), R.string.card_record_copy_success);
    }

    /**
     * Passes the common horizontal margin dimension resource to ViewUtils as the inner container's
     * horizontal padding.
     */
    private void applyMargin() {
        ViewUtils.setPaddingHorizontal(itemContainer, R.dimen.common_view_margin_horizontal);
    }

    /**
     * Uses GONE for null or empty text, so the view takes no space; otherwise it makes the view
     * visible again, which matters for a row an earlier bind hid.
     */
    private void setTextOrHide(TextView tv, String text) {
        if (TextUtils.isEmpty(text)) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(text);
        }
    }

    /**
     * Accepts any object; an object of none of the four handled types leaves every string at
     * defaultText. Amounts are stored as integers and divided by 100 before formatting, so an
     * amount of 1250 is passed to the format string as 12.5.
     */
    public void bind(Object object) {
        String key = defaultText, value = defaultText, time = defaultText;
        String firstSubKey = defaultText, subValue = defaultText, date = defaultText;
        // Remembered for the shared tail of bind, which gives trade logs a fallback sub-key and
        // the prebuilt subValue instead of joining date and time.
        boolean isTradeLogType = false;
        if (object instanceof TradeLog) {
            TradeLog tradeLog = (TradeLog) object;
            key = tradeLog.getTrafficType();
            value = getResources().getString(R.string.consume_amount, tradeLog.getAuAmount() / 100f)
                    + getResources().getString(R.string.yuan);
            firstSubKey = tradeLog.getStartToEndStation();
            if (tradeLog.getTradeDate() != null) {
                int length = tradeLog.getTradeDate().length();
                // Trade dates come either with a year (more than four characters, read as
                // yyyyMMdd) or as month and day only (exactly four, read as MMdd); a shorter
                // string leaves date at defaultText.
                if (length > 4) {
                    date = DateUtils.convertFormat(tradeLog.getTradeDate(), "yyyyMMdd", "yyyy-MM-dd");
                } else if (length == 4) {
                    date = DateUtils.convertFormat(tradeLog.getTradeDate(), "MMdd", "MM-dd");
                }
                // Time is only converted when a trade date exists; otherwise it stays at
                // defaultText.
                time = DateUtils.convertFormat(tradeLog.getTradeTime(), "HHmmss", "HH:mm:ss");
            }
            // Built here because the trade-log tail shows subValue directly.
            subValue = date + " " + time;
            isTradeLogType = true;
        } else if (object instanceof RechargeOrderInfo) {
            RechargeOrderInfo rechargeOrderInfo = (RechargeOrderInfo) object;
            // Falls back to the generic recharge label when the order has no title.
            key = TextUtils.isEmpty(rechargeOrderInfo.getTitle()) ? getResources().getString(R.string.trade_type_recharge) : rechargeOrderInfo.getTitle();
            value = getResources().getString(R.string.recharge_amount, rechargeOrderInfo.getAmount() / 100F) + getResources().getString(R.string.yuan);
            firstSubKey = rechargeOrderInfo.getStatusDesc();
            // Unfinished orders colour the amount with the failure colour; the else branch
            // restores the normal colour for a row that was bound before.
            if (rechargeOrderInfo.isUnfinished()) {
                tvValue.setTextColor(getResources().getColor(R.color.recharge_failed_color));
            } else {
                tvValue.setTextColor(getResources().getColor(R.color.card_record_item_tv_value_color));
            }
            String rechargeOrderTime = rechargeOrderInfo.getTime();
            if (!TextUtils.isEmpty(rechargeOrderTime)) {
                // The order time is split on a space: the first piece becomes the date and the
                // second the time.
                String[] times = rechargeOrderTime.split(" ");
                date = times[0];
                time = times[1];
            }
            ivArrow.setVisibility(View.VISIBLE);
        } else if (object instanceof TicketRecordInfo) {
            TicketRecordInfo ticketRecordInfo = (TicketRecordInfo) object;
            // Ticket dates use slashes (yyyy/MM/dd), unlike the dashes used for trade logs.
            date = DateUtils.convertFormat(ticketRecordInfo.getDate(), "yyyyMMdd", "yyyy/MM/dd");
            time = DateUtils.convertFormat(ticketRecordInfo.getTime(), "HHmmss", "HH:mm:ss");
            int inOutFlag = ticketRecordInfo.getInOutFlag();
            // Flag 0 selects the station-in status string and 1 the station-out string; any other
            // flag leaves key at defaultText.
            if (inOutFlag == 0) {
                key = getResources().getString(R.string.tour_ticket_station_status_in);
            } else if (inOutFlag == 1) {
                key = getResources().getString(R.string.tour_ticket_station_status_out);
            }
            value = ticketRecordInfo.getStationName();
        } else if (object instanceof OrderDetailInfo.OrderFlow) {
            OrderDetailInfo.OrderFlow flow = (OrderDetailInfo.OrderFlow) object;
            // Two shapes of flow data: the new one supplies ready-made key, sub-key, value and
            // sub-value strings, while the old one builds them from title, time, amount and
            // description.
            if (flow.shouldShowNewOrderFlow()) {
                key = flow.getKey();
                date = flow.getSubKey();
                value = flow.getValue();
                firstSubKey = flow.getSubValue();
            } else {
                key = flow.getTitle();
                date = flow.getTime();
                int amount = flow.getAmount();
                // A zero or negative amount leaves value at defaultText; for example, 500 is
                // passed to the unit text as 5.0 and followed by the yuan string.
                if (amount > 0) {
                    value = getResources().getString(R.string.card_record_status_unit_text, amount / 100f)
                            + getResources().getString(R.string.yuan);
                }
                firstSubKey = flow.getDesc();
            }
            if (!TextUtils.isEmpty(value)) {
                tvValue.setTextColor(getResources().getColor(R.color.card_record_item_tv_value_color));
            }
            // The listener is replaced on every bind, so a row never keeps the copy action of a
            // flow it showed before.
            if (flow.isCopyable()) {
                setOnClickListener((v) -> {
                    copyFlowValue(flow, v);
                });
            } else {
                setOnClickListener(null);
            }
            // Accessibility follows the same copyable flag: a non-copyable row is reported as not
            // clickable and loses the click action, matching the null click listener set above.
            ViewCompat.setAccessibilityDelegate(this, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClickable((flow.isCopyable()));
                    if (!flow.isCopyable()) {
                        info.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK);
                    }
                }
            });
        }
        // Shared tail: key and value are shown or hidden the same way for every record type.
        setTextOrHide(tvKey, key);
        setTextOrHide(tvValue, value);
        if (isTradeLogType) {
            // Trade logs whose consumption type is "00" or "03" colour the sub-key with the
            // inbound colour; all others get the normal sub-key colour.
            if ("00".equals(((TradeLog) object).getConsumptionType()) || "03".equals(((TradeLog) object).getConsumptionType())) {
                tvFirstSubKey.setTextColor(getResources().getColor(R.color.trade_inbound_color));
            } else {
                tvFirstSubKey.setTextColor(getResources().getColor(R.color.card_record_item_first_sub_key_color));
            }
            // An empty station text is replaced by the success string; otherwise a trailing space
            // is appended.
            setTextOrHide(tvFirstSubKey, TextUtils.isEmpty(firstSubKey) ? getResources().getString(R.string.bank_card_trading_records_succeed) : firstSubKey + " ");
            setTextOrHide(tvSubValue, subValue);
            applyMargin();
        } else {
            // Other types join date and time with a space, but only when a date exists.
            setTextOrHide(tvSubValue, TextUtils.isEmpty(date) ? "" : date + " " + time);
            setTextOrHide(tvFirstSubKey, firstSubKey);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies padding because the margin dimension can resolve to a different value under
        // the new configuration.
        applyMargin();
    }

    /**
     * Caps how many lines the date/time text may use.
     */
    public void setTvSubValueLine(int line) {
        tvSubValue.setMaxLines(line);
    }
}
