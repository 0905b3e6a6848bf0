package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.miui.dalmedor.pay.OrderInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A transit card: a card that is issued for a fee, recharged and paid for. Besides the base card it
 * holds the fees the server offers, the orders not finished yet and the business the server has
 * not completed.
 */
public class PayableCardInfo extends CardInfo {
    private static final String KEY_FEES = "fees";
    private static final String KEY_CUSTOM_FEE = "customFee";
    private static final String KEY_ISSUE_FEE = "issueFee";
    private static final String KEY_SERVICE_FEE_DESC = "serviceFeeDesc";
    private static final String KEY_ISSUE_FEE_DETAIL_DESC = "issueFeeDetailDesc";
    private static final String KEY_RECHARGE_AVAILABLE = "rechargeAvailable";
    private static final String KEY_RECHARGE_STATUS_DESC = "rechargeStatusDesc";
    private static final String KEY_PAYMENT_CHANNELS = "paymentChannels";
    private static final String KEY_UNFINISHED_ORDERS = "unfinishedOrders";
    private static final String KEY_SUPPORT_MOVE_RETURN = "supportMoveCardReturnCard";
    private static final String KEY_SUPPORT_UWB = "supportUwb";
    private static final String KEY_FIRA_APPLET_SUCCESS = "firaAppletSuccess";
    private static final String KEY_CUSTOM_CONFIG_ID = "customConfigId";
    private static final String KEY_POST_PAID_STATUS = "postPaidCardStatus";
    private static final String KEY_POST_PAID_DESC = "postPaidCardDescription";
    private static final String KEY_WITHDRAW_FEE = "withdrawFee";
    private static final String KEY_TRANSFER_OUT_BALANCE = "transferOutBalance";

    public static final Parcelable.Creator<PayableCardInfo> CREATOR = new Parcelable.Creator<PayableCardInfo>() {
        @Override
        public PayableCardInfo createFromParcel(Parcel source) {
            return new PayableCardInfo(source);
        }

        @Override
        public PayableCardInfo[] newArray(int size) {
            return new PayableCardInfo[size];
        }
    };

    public List<OrderInfo> mUnfinishOrderInfos = new ArrayList<>();
    public int mIssueFee;
    public boolean mSupportMoveCardReturnCard;
    protected List<FeeInfo> mFeeInfos = new ArrayList<>();
    protected String mServiceFeeDesc;
    protected String mIssueFeeDetailDesc;
    protected boolean mRechargeAvailable = true;
    protected String mRechargeStatusDesc;
    protected List<String> mPaymentChannels = new ArrayList<>();
    protected UncompletedBusiness mUncompletedBusiness;
    protected boolean mSupportUwb;
    protected boolean mFiraAppletSuccess;
    protected String mCustomConfigId;
    protected String mPostPaidCardStatus;
    protected String mPostPaidCardDescription;
    protected int mRechargeAmount;
    /** The fee of moving the balance in by transfer, if the server asks one. */
    protected FeeInfo mWithdrawFeeInfo;
    /** The balance the transferred card had, in fen. */
    protected int mTransferOutBalance;

    public PayableCardInfo() {
        this("DUMMY");
    }

    public PayableCardInfo(String cardType) {
        super(cardType, false);
        mCardGroupId = CardGroupType.TRANSCARD.getId();
    }

    protected PayableCardInfo(Parcel in) {
        super(in);
        readPayableCardInfo(in);
    }

    // Never null, also for a card Gson filled without the fee list.
    private List<FeeInfo> fees() {
        if (mFeeInfos == null) {
            mFeeInfos = new ArrayList<>();
        }
        return mFeeInfos;
    }

    public List<FeeInfo> getActiveFeeInfoList() {
        List<FeeInfo> list = new ArrayList<>();
        for (FeeInfo feeInfo : fees()) {
            if (feeInfo.isActive()) {
                list.add(feeInfo);
            }
        }
        return list;
    }

    /** The active fee at this position, or null when there is none. */
    public FeeInfo getFeeInfo(int position) {
        List<FeeInfo> list = getActiveFeeInfoList();
        return position >= 0 && position < list.size() ? list.get(position) : null;
    }

    /** Takes the amount the user typed into this card's custom fee. */
    public void updateCustomFeeInfo(CustomFeeInfo customFeeInfo) {
        if (customFeeInfo == null) {
            return;
        }
        List<FeeInfo> fees = fees();
        for (int i = 0; i < fees.size(); i++) {
            if (fees.get(i).isCustomFee()) {
                fees.set(i, customFeeInfo);
                return;
            }
        }
        fees.add(customFeeInfo);
    }

    public int getIssueFee() {
        return mIssueFee;
    }

    public String getServiceFeeDesc() {
        return mServiceFeeDesc;
    }

    public String getIssueFeeDetailDesc() {
        return mIssueFeeDetailDesc;
    }

    public boolean isRechargeServiceAvailable() {
        return mRechargeAvailable;
    }

    public String getRechargeStatusDesc() {
        return mRechargeStatusDesc;
    }

    public List<String> getPaymentChannels() {
        return mPaymentChannels;
    }

    public String getCustomConfigId() {
        return mCustomConfigId;
    }

    public boolean isSupportUwb() {
        return mSupportUwb;
    }

    public boolean isFiraAppletSuccess() {
        return mFiraAppletSuccess;
    }

    public void setPostPaidCardStatus(String status) {
        mPostPaidCardStatus = status;
    }

    public void setPostPaidCardDescription(String description) {
        mPostPaidCardDescription = description;
    }

    public void setRechargeAmount(int rechargeAmount) {
        mRechargeAmount = rechargeAmount;
    }

    public int getRechargeAmount() {
        return mRechargeAmount;
    }

    public UncompletedBusiness getUncompletedBusiness() {
        return mUncompletedBusiness;
    }

    public void setUncompletedBusiness(UncompletedBusiness uncompletedBusiness) {
        mUncompletedBusiness = uncompletedBusiness;
    }

    public boolean isHasUncompletedBusiness() {
        return mUncompletedBusiness != null;
    }

    public boolean hasUnfinishedOrder() {
        return mUnfinishOrderInfos != null && !mUnfinishOrderInfos.isEmpty();
    }

    @Override
    public boolean hasIssueOrder() {
        if (mHasIssue || mUnfinishOrderInfos == null) {
            return false;
        }
        for (OrderInfo order : mUnfinishOrderInfos) {
            if (order.isIssueOrder() || order.isIssueOrWithdrawOrder() && !order.isTransferOutOrder()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasTransferInOrder() {
        if (mUnfinishOrderInfos == null) {
            return false;
        }
        for (OrderInfo order : mUnfinishOrderInfos) {
            if (order.isShiftInOrder()) {
                return true;
            }
        }
        return false;
    }

    /** The unfinished transfer-in order, or null. */
    public OrderInfo getTransferInOrder() {
        if (mUnfinishOrderInfos != null) {
            for (OrderInfo order : mUnfinishOrderInfos) {
                if (order.isShiftInOrder()) {
                    return order;
                }
            }
        }
        return null;
    }

    public FeeInfo getWithdrawFeeInfo() {
        return mWithdrawFeeInfo;
    }

    public int getTransferOutBalance() {
        return mTransferOutBalance;
    }

    @Override
    public boolean hasRechargeOrder() {
        return !getRechargeableOrderList().isEmpty();
    }

    @Override
    public boolean canTransferIn() {
        return !mHasIssue && hasTransferInOrder();
    }

    /** Replaces the unfinished orders by this one (or by none). */
    public void updateOrderInfo(OrderInfo orderInfo) {
        mUnfinishOrderInfos = new ArrayList<>();
        if (orderInfo != null) {
            mUnfinishOrderInfos.add(orderInfo);
        }
    }

    /** Recharge orders that are paid and still wait to be written to the card. */
    public List<OrderInfo> getRechargeableOrderList() {
        List<OrderInfo> list = new ArrayList<>();
        if (mUnfinishOrderInfos != null) {
            for (OrderInfo order : mUnfinishOrderInfos) {
                if (order.isRechargeOrder() && order.isPaid()) {
                    list.add(order);
                }
            }
        }
        return list;
    }

    /** The unfinished transfer-out or return order, or null. */
    public OrderInfo getUnfinishTransferOutInfo() {
        if (mUnfinishOrderInfos != null) {
            for (OrderInfo order : mUnfinishOrderInfos) {
                if (order.isTransferOutOrder()) {
                    return order;
                }
            }
        }
        return null;
    }

    @Override
    public CardInfo parse(JSONObject json) {
        super.parse(json);
        if (json == null) {
            return this;
        }
        JSONArray fees = json.optJSONArray(KEY_FEES);
        if (fees != null) {
            mFeeInfos = new ArrayList<>();
            for (int i = 0; i < fees.length(); i++) {
                JSONObject fee = fees.optJSONObject(i);
                if (fee != null) {
                    mFeeInfos.add(fee.optBoolean(KEY_CUSTOM_FEE) ? new CustomFeeInfo().parse(fee) : new FeeInfo().parse(fee));
                }
            }
        }
        mIssueFee = json.optInt(KEY_ISSUE_FEE, mIssueFee);
        mServiceFeeDesc = json.optString(KEY_SERVICE_FEE_DESC, mServiceFeeDesc);
        mIssueFeeDetailDesc = json.optString(KEY_ISSUE_FEE_DETAIL_DESC, mIssueFeeDetailDesc);
        mRechargeAvailable = json.optBoolean(KEY_RECHARGE_AVAILABLE, mRechargeAvailable);
        mRechargeStatusDesc = json.optString(KEY_RECHARGE_STATUS_DESC, mRechargeStatusDesc);
        JSONArray channels = json.optJSONArray(KEY_PAYMENT_CHANNELS);
        if (channels != null) {
            mPaymentChannels = new ArrayList<>();
            for (int i = 0; i < channels.length(); i++) {
                mPaymentChannels.add(channels.optString(i));
            }
        }
        JSONArray orders = json.optJSONArray(KEY_UNFINISHED_ORDERS);
        if (orders != null) {
            mUnfinishOrderInfos = new ArrayList<>();
            for (int i = 0; i < orders.length(); i++) {
                mUnfinishOrderInfos.add(new OrderInfo().parse(orders.optJSONObject(i)));
            }
        }
        mSupportMoveCardReturnCard = json.optBoolean(KEY_SUPPORT_MOVE_RETURN, mSupportMoveCardReturnCard);
        mSupportUwb = json.optBoolean(KEY_SUPPORT_UWB, mSupportUwb);
        mFiraAppletSuccess = json.optBoolean(KEY_FIRA_APPLET_SUCCESS, mFiraAppletSuccess);
        mCustomConfigId = json.optString(KEY_CUSTOM_CONFIG_ID, mCustomConfigId);
        mPostPaidCardStatus = json.optString(KEY_POST_PAID_STATUS, mPostPaidCardStatus);
        mPostPaidCardDescription = json.optString(KEY_POST_PAID_DESC, mPostPaidCardDescription);
        JSONObject withdrawFee = json.optJSONObject(KEY_WITHDRAW_FEE);
        if (withdrawFee != null) {
            mWithdrawFeeInfo = new FeeInfo().parse(withdrawFee);
        }
        mTransferOutBalance = json.optInt(KEY_TRANSFER_OUT_BALANCE, mTransferOutBalance);
        return this;
    }

    @Override
    public JSONObject serialize() {
        JSONObject json = super.serialize();
        try {
            JSONArray fees = new JSONArray();
            for (FeeInfo fee : fees()) {
                JSONObject feeJson = fee.serialize();
                if (fee instanceof CustomFeeInfo) {
                    CustomFeeInfo custom = (CustomFeeInfo) fee;
                    feeJson.put(KEY_CUSTOM_FEE, true);
                    feeJson.put("minFee", custom.getMinFee());
                    feeJson.put("maxFee", custom.getMaxFee());
                    feeJson.put("customConfigId", custom.getCustomConfigId());
                }
                fees.put(feeJson);
            }
            json.put(KEY_FEES, fees);
            json.put(KEY_ISSUE_FEE, mIssueFee);
            json.put(KEY_SERVICE_FEE_DESC, mServiceFeeDesc);
            json.put(KEY_ISSUE_FEE_DETAIL_DESC, mIssueFeeDetailDesc);
            json.put(KEY_RECHARGE_AVAILABLE, mRechargeAvailable);
            json.put(KEY_RECHARGE_STATUS_DESC, mRechargeStatusDesc);
            json.put(KEY_PAYMENT_CHANNELS, new JSONArray(mPaymentChannels));
            JSONArray orders = new JSONArray();
            if (mUnfinishOrderInfos != null) {
                for (OrderInfo order : mUnfinishOrderInfos) {
                    orders.put(order.serialize());
                }
            }
            json.put(KEY_UNFINISHED_ORDERS, orders);
            json.put(KEY_SUPPORT_MOVE_RETURN, mSupportMoveCardReturnCard);
            json.put(KEY_SUPPORT_UWB, mSupportUwb);
            json.put(KEY_FIRA_APPLET_SUCCESS, mFiraAppletSuccess);
            json.put(KEY_CUSTOM_CONFIG_ID, mCustomConfigId);
            json.put(KEY_POST_PAID_STATUS, mPostPaidCardStatus);
            json.put(KEY_POST_PAID_DESC, mPostPaidCardDescription);
            if (mWithdrawFeeInfo != null) {
                json.put(KEY_WITHDRAW_FEE, mWithdrawFeeInfo.serialize());
            }
            json.put(KEY_TRANSFER_OUT_BALANCE, mTransferOutBalance);
        } catch (JSONException e) {
            // values are strings, ints and booleans only
        }
        return json;
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        readPayableCardInfo(in);
    }

    private void readPayableCardInfo(Parcel in) {
        mUnfinishOrderInfos = in.createTypedArrayList(OrderInfo.CREATOR);
        mIssueFee = in.readInt();
        mSupportMoveCardReturnCard = in.readByte() != 0;
        mFeeInfos = new ArrayList<>();
        int feeCount = in.readInt();
        for (int i = 0; i < feeCount; i++) {
            mFeeInfos.add(in.readParcelable(FeeInfo.class.getClassLoader()));
        }
        mServiceFeeDesc = in.readString();
        mIssueFeeDetailDesc = in.readString();
        mRechargeAvailable = in.readByte() != 0;
        mRechargeStatusDesc = in.readString();
        mPaymentChannels = in.createStringArrayList();
        mUncompletedBusiness = in.readParcelable(UncompletedBusiness.class.getClassLoader());
        mSupportUwb = in.readByte() != 0;
        mFiraAppletSuccess = in.readByte() != 0;
        mCustomConfigId = in.readString();
        mPostPaidCardStatus = in.readString();
        mPostPaidCardDescription = in.readString();
        mRechargeAmount = in.readInt();
        mWithdrawFeeInfo = in.readParcelable(FeeInfo.class.getClassLoader());
        mTransferOutBalance = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(mUnfinishOrderInfos);
        dest.writeInt(mIssueFee);
        dest.writeByte((byte) (mSupportMoveCardReturnCard ? 1 : 0));
        dest.writeInt(fees().size());
        for (FeeInfo fee : fees()) {
            dest.writeParcelable(fee, flags);
        }
        dest.writeString(mServiceFeeDesc);
        dest.writeString(mIssueFeeDetailDesc);
        dest.writeByte((byte) (mRechargeAvailable ? 1 : 0));
        dest.writeString(mRechargeStatusDesc);
        dest.writeStringList(mPaymentChannels);
        dest.writeParcelable(mUncompletedBusiness, flags);
        dest.writeByte((byte) (mSupportUwb ? 1 : 0));
        dest.writeByte((byte) (mFiraAppletSuccess ? 1 : 0));
        dest.writeString(mCustomConfigId);
        dest.writeString(mPostPaidCardStatus);
        dest.writeString(mPostPaidCardDescription);
        dest.writeInt(mRechargeAmount);
        dest.writeParcelable(mWithdrawFeeInfo, flags);
        dest.writeInt(mTransferOutBalance);
    }
}
