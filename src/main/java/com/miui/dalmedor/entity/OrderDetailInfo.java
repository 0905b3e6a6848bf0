package com.miui.dalmedor.entity;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.pay.OrderInfo;

import java.util.List;

/**
 * The details of one transit card order: its state and texts, what the user can still do with it
 * (retry, refund) and the steps it went through.
 */
public class OrderDetailInfo {
    public static final String STATUS_SUCCESS = "SUCCESS";

    @SerializedName("orderId")
    private String mOrderId;
    @SerializedName("spOrderId")
    private String mSpOrderId;
    @SerializedName("orderType")
    private String mOrderType;
    @SerializedName("orderStatus")
    private String mOrderStatus;
    @SerializedName("statusDesc")
    private String mStatusDesc;
    @SerializedName("hint")
    private String mHint;
    @SerializedName("refundDesc")
    private String mRefundDesc;
    @SerializedName("canRefund")
    private boolean mCanRefund;
    @SerializedName("canRetry")
    private boolean mCanRetry;
    @SerializedName("syncBeforeRefund")
    private boolean mSyncBeforeRefund;
    @SerializedName("rechargeAmount")
    private int mRechargeAmount;
    @SerializedName("actionTokens")
    private List<ActionToken> mActionTokens;
    @SerializedName("orderFlows")
    private List<OrderFlow> mOrderFlows;

    /**
     * One step of the order. New-style steps show key/sub key and value/sub value; old-style steps
     * show title, time, amount (fen) and description.
     */
    public static class OrderFlow {
        @SerializedName("newOrderFlow")
        private boolean mNewOrderFlow;
        @SerializedName("key")
        private String mKey;
        @SerializedName("subKey")
        private String mSubKey;
        @SerializedName("value")
        private String mValue;
        @SerializedName("subValue")
        private String mSubValue;
        @SerializedName("title")
        private String mTitle;
        @SerializedName("time")
        private String mTime;
        @SerializedName("amount")
        private int mAmount;
        @SerializedName("desc")
        private String mDesc;
        @SerializedName("copyable")
        private boolean mCopyable;

        public boolean shouldShowNewOrderFlow() {
            return mNewOrderFlow;
        }

        public String getKey() {
            return mKey;
        }

        public String getSubKey() {
            return mSubKey;
        }

        public String getValue() {
            return mValue;
        }

        public String getSubValue() {
            return mSubValue;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getTime() {
            return mTime;
        }

        public int getAmount() {
            return mAmount;
        }

        public String getDesc() {
            return mDesc;
        }

        public boolean isCopyable() {
            return mCopyable;
        }
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSpOrderId() {
        return mSpOrderId;
    }

    public String getStatusDesc() {
        return mStatusDesc;
    }

    public String getHint() {
        return mHint;
    }

    public String getRefundDesc() {
        return mRefundDesc;
    }

    public boolean isSuccess() {
        return TextUtils.equals(mOrderStatus, STATUS_SUCCESS);
    }

    public boolean canRefund() {
        return mCanRefund;
    }

    public boolean canRetry() {
        return mCanRetry;
    }

    public boolean isSyncBeforeRefund() {
        return mSyncBeforeRefund;
    }

    public int getRechargeAmount() {
        return mRechargeAmount;
    }

    public List<OrderFlow> getOrderFlows() {
        return mOrderFlows;
    }

    public boolean isRechargeOrder() {
        return TextUtils.equals(mOrderType, OrderInfo.ORDER_TYPE_RECHARGE);
    }

    /** The order as an unfinished order of the card, with its state and the tokens that finish it. */
    public OrderInfo getUnfinishedOrder() {
        OrderInfo orderInfo = new OrderInfo();
        orderInfo.mOrderId = mOrderId;
        orderInfo.mOrderType = mOrderType;
        orderInfo.mOrderStatus = OrderInfo.OrderStatus.get(mOrderStatus);
        orderInfo.mStatusDesc = mStatusDesc;
        orderInfo.mActionTokens = mActionTokens;
        return orderInfo;
    }

    public boolean isIssueOrWithdrawOrder() {
        return getUnfinishedOrder().isIssueOrWithdrawOrder();
    }

    /** The card is not on the phone yet and this order can issue it. */
    public boolean isIssuable(PayableCardInfo cardInfo) {
        return cardInfo != null && !cardInfo.mHasIssue && isIssueOrWithdrawOrder();
    }
}
