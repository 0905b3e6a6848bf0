package com.miui.dalmedor.pay;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.miui.dalmedor.entity.ActionToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order of a transit card (issue, recharge, transfer in or out, return) as the server reports
 * it, with the tokens that carry out its steps.
 */
public class OrderInfo implements Parcelable {
    private static final String KEY_ORDER_ID = "orderId";
    private static final String KEY_CARD_NAME = "cardName";
    private static final String KEY_CITY_ID = "cityId";
    private static final String KEY_ORDER_TYPE = "orderType";
    private static final String KEY_ORDER_STATUS = "orderStatus";
    private static final String KEY_STATUS_DESC = "statusDesc";
    private static final String KEY_NEED_PAY = "needPay";
    private static final String KEY_ACTION_TOKENS = "actionTokens";

    public static final String ORDER_TYPE_ISSUE = "ISSUE";
    public static final String ORDER_TYPE_RECHARGE = "RECHARGE";
    public static final String ORDER_TYPE_SHIFT_IN = "SHIFT_IN";
    public static final String ORDER_TYPE_TRANSFER = "TRANSFER";
    public static final String ORDER_TYPE_RETURN = "RETURN";

    /** Order states; the names are the server's values. */
    public enum OrderStatus {
        waitingpay,
        paid,
        payfailed,
        finished,
        canceled;

        public static OrderStatus get(String name) {
            for (OrderStatus status : values()) {
                if (status.name().equalsIgnoreCase(name)) {
                    return status;
                }
            }
            return null;
        }
    }

    public String mOrderId;
    public String mCardName;
    public String mCityId;
    public String mOrderType;
    public OrderStatus mOrderStatus;
    public String mStatusDesc;
    public boolean mNeedPay;
    public List<ActionToken> mActionTokens;

    public OrderInfo() {
    }

    protected OrderInfo(Parcel in) {
        mOrderId = in.readString();
        mCardName = in.readString();
        mCityId = in.readString();
        mOrderType = in.readString();
        int status = in.readInt();
        mOrderStatus = status < 0 ? null : OrderStatus.values()[status];
        mStatusDesc = in.readString();
        mNeedPay = in.readByte() != 0;
        mActionTokens = in.createTypedArrayList(ActionToken.CREATOR);
    }

    public static final Creator<OrderInfo> CREATOR = new Creator<OrderInfo>() {
        @Override
        public OrderInfo createFromParcel(Parcel in) {
            return new OrderInfo(in);
        }

        @Override
        public OrderInfo[] newArray(int size) {
            return new OrderInfo[size];
        }
    };

    public OrderInfo parse(JSONObject json) {
        if (json == null) {
            return this;
        }
        mOrderId = json.optString(KEY_ORDER_ID, mOrderId);
        mCardName = json.optString(KEY_CARD_NAME, mCardName);
        mCityId = json.optString(KEY_CITY_ID, mCityId);
        mOrderType = json.optString(KEY_ORDER_TYPE, mOrderType);
        if (json.has(KEY_ORDER_STATUS)) {
            mOrderStatus = OrderStatus.get(json.optString(KEY_ORDER_STATUS));
        }
        mStatusDesc = json.optString(KEY_STATUS_DESC, mStatusDesc);
        mNeedPay = json.optBoolean(KEY_NEED_PAY, mNeedPay);
        JSONArray tokens = json.optJSONArray(KEY_ACTION_TOKENS);
        if (tokens != null) {
            mActionTokens = new ArrayList<>();
            for (int i = 0; i < tokens.length(); i++) {
                mActionTokens.add(ActionToken.parse(tokens.optJSONObject(i)));
            }
        }
        return this;
    }

    public JSONObject serialize() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_ORDER_ID, mOrderId);
            json.put(KEY_CARD_NAME, mCardName);
            json.put(KEY_CITY_ID, mCityId);
            json.put(KEY_ORDER_TYPE, mOrderType);
            json.put(KEY_ORDER_STATUS, mOrderStatus == null ? null : mOrderStatus.name());
            json.put(KEY_STATUS_DESC, mStatusDesc);
            json.put(KEY_NEED_PAY, mNeedPay);
            if (mActionTokens != null) {
                JSONArray tokens = new JSONArray();
                for (ActionToken token : mActionTokens) {
                    tokens.put(token.serialize());
                }
                json.put(KEY_ACTION_TOKENS, tokens);
            }
        } catch (JSONException e) {
            // values are strings and booleans only
        }
        return json;
    }

    public String getOrderType() {
        return mOrderType;
    }

    public String getStatusDesc() {
        return mStatusDesc;
    }

    public boolean isPaid() {
        return mOrderStatus == OrderStatus.paid;
    }

    public boolean isPayFailed() {
        return mOrderStatus == OrderStatus.payfailed;
    }

    /** The first token that issues or withdraws the card, or null. */
    public ActionToken getIssueOrWithdrawOrderToken() {
        if (mActionTokens == null) {
            return null;
        }
        for (ActionToken token : mActionTokens) {
            if (token.isIssueOrWithdraw()) {
                return token;
            }
        }
        return null;
    }

    public boolean isIssueOrWithdrawOrder() {
        return getIssueOrWithdrawOrderToken() != null;
    }

    public boolean isIssueOrder() {
        return TextUtils.equals(mOrderType, ORDER_TYPE_ISSUE);
    }

    public boolean isRechargeOrder() {
        return TextUtils.equals(mOrderType, ORDER_TYPE_RECHARGE);
    }

    public boolean isShiftInOrder() {
        return TextUtils.equals(mOrderType, ORDER_TYPE_SHIFT_IN);
    }

    public boolean isTransferOutOrder() {
        return TextUtils.equals(mOrderType, ORDER_TYPE_TRANSFER) || TextUtils.equals(mOrderType, ORDER_TYPE_RETURN);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mOrderId);
        dest.writeString(mCardName);
        dest.writeString(mCityId);
        dest.writeString(mOrderType);
        dest.writeInt(mOrderStatus == null ? -1 : mOrderStatus.ordinal());
        dest.writeString(mStatusDesc);
        dest.writeByte((byte) (mNeedPay ? 1 : 0));
        dest.writeTypedList(mActionTokens);
    }
}
