package com.miui.dalmedor.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dalmedor.smartcard.model.TradeLog;
import com.dalmedor.smartcard.terminal.IScTerminal;
import com.dalmedor.smartcard.terminal.SPISmartMxTerminal;
import com.miui.dalmedor.terminal.DCEPTerminal;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.DeviceInfoProvider;
import com.miui.dalmedor.util.TsmSdkConfig;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One card of the wallet: a transit, bank, door, eID or DCEP card or a car key. The base class holds
 * what every card has (type, AID, name, the state read from the secure element and the service state
 * the server reports); subclasses add their own fields on top of parse/serialize and the parcel.
 *
 * JSON keys follow the server's naming: "cardType" (sent to the server as "cardName") is the card type
 * code and "displayName" the name shown to the user.
 */
public class CardInfo implements Parcelable {

    public static final String KEY_CARD_TYPE = "cardType";
    public static final String KEY_CARD_NAME = "cardName";
    public static final String KEY_DISPLAY_NAME = "displayName";
    public static final String KEY_SUB_NAME = "subName";
    public static final String KEY_AID = "aid";
    public static final String KEY_CARD_NO = "faceNo";
    public static final String KEY_REAL_CARD_NO = "logicalNo";
    public static final String KEY_BALANCE = "balance";
    public static final String KEY_START_DATE = "startDate";
    public static final String KEY_END_DATE = "endDate";
    public static final String KEY_GROUP_ID = "cardGroupId";
    public static final String KEY_GROUP_TYPE = "groupType";
    public static final String KEY_GROUP_NAME = "groupName";
    public static final String KEY_SUB_GROUP_TYPE = "subGroupType";
    public static final String KEY_HAS_ISSUE = "hasIssue";
    public static final String KEY_READ_SE_CORRECTLY = "readSECorrectly";
    public static final String KEY_SECURE = "secure";
    public static final String KEY_KEEP_ACTIVATED = "keepActivated";
    public static final String KEY_TECH_TYPE = "techType";
    public static final String KEY_SERVICE_STATUS = "serviceStatus";
    public static final String KEY_SERVICE_STATUS_DESC = "serviceStatusDesc";
    public static final String KEY_ISSUER_NAME = "issuerName";
    public static final String KEY_SUPPORT_RETURN = "supportPhoneReturnCard";
    public static final String KEY_CARD_DEVICE = "cardDevice";
    public static final String KEY_LABEL = "label";
    public static final String KEY_EXTRA = "extra";
    public static final String KEY_TRANSFER_EXTRA = "transferExtra";
    public static final String KEY_ORDER_ID = "orderId";
    public static final String KEY_TRANSFER_OUT_TOKEN = "transferOutToken";
    public static final String KEY_OWNER = "owner";
    public static final String KEY_UNDELETABLE_DESC = "undeletableDesc";
    public static final String KEY_HIDE = "hide";
    public static final String KEY_HAS_CHILDREN = "hasChildren";
    public static final String KEY_CAN_SWIPE = "canSwipe";
    public static final String KEY_QR_PROPERTY = "qrProperty";
    public static final String KEY_QR_TOKEN = "qrToken";
    public static final String KEY_CARD_ART = "cardArt";
    public static final String KEY_CARD_UI_INFO = "uiInfo";

    /** AID match results of matchAid. */
    public static final int AID_MATCH_NONE = 0;
    public static final int AID_MATCH_EXACT = 1;
    public static final int AID_MATCH_PARTIAL = 2;

    /** Where the card's current data came from. */
    public enum DataSource {
        Network,
        DB,
        SE
    }

    /** Service state of a card product as the server reports it (names are the server's values). */
    public enum ServiceStatus {
        available,
        issued,
        shift_in,
        activity_close,
        no_stock,
        negative,
        unavailable;

        static ServiceStatus parse(String value) {
            for (ServiceStatus status : values()) {
                if (status.name().equalsIgnoreCase(value)) {
                    return status;
                }
            }
            return null;
        }
    }

    /** State of an issued card read from its applet. */
    public enum CardStatus {
        ACTIVE,
        NOT_ACTIVE,
        NEGATIVE,
        IN_BLACKLIST,
        DATA_ILLEGAL,
        START_DATE_INVALID,
        END_DATE_INVALID
    }

    public static final Parcelable.Creator<CardInfo> CREATOR = new Parcelable.Creator<CardInfo>() {
        @Override
        public CardInfo createFromParcel(Parcel source) {
            return new CardInfo(source);
        }

        @Override
        public CardInfo[] newArray(int size) {
            return new CardInfo[size];
        }
    };

    // Terminals are shared by every card of one kind, so each kind keeps one SE connection state.
    private static IScTerminal sDefaultTerminal;
    private static IScTerminal sDCEPTerminal;

    public String mCardType;
    public String mAid;
    public String mCardName;
    public String mCardSubName;
    public String mCardNo;
    public String mRealCardNo;
    public int mCardBalance;
    public String mStartDate;
    public String mEndDate;
    public transient List<TradeLog> mTradeLogs;
    public int mCardGroupId;
    public int mGroupType;
    public String mGroupName;
    protected int mSubGroupType;
    public CardUIInfo mCardUIInfo = new CardUIInfo();
    public boolean mHasIssue;
    public boolean mIsReadSECorrectly;
    public boolean mIsSecure;
    protected boolean mKeepActivated;
    protected int mTechType;
    public CardStatus mStatus;
    public DataSource mDataSource;
    public ServiceStatus mServiceStatus;
    protected String mServiceStatusDesc;
    public String mIssuerName;
    public boolean mSupportPhoneReturnCard;
    public String mCardDevice;
    protected String mLabel;
    protected String mExtra;
    protected String mTransferExtra;
    protected String mOrderId;
    protected String mTransferOutToken;
    protected boolean mIsOwner = true;
    protected String mUndeletableDesc;
    protected boolean mIsHide;
    protected boolean mHasChildren;
    protected boolean mCanSwipe = true;
    protected boolean mHasQRProperty;
    protected boolean mHasQRToken;

    public CardInfo() {
        this("DUMMY");
    }

    public CardInfo(String cardType) {
        this(cardType, false);
    }

    public CardInfo(String cardType, boolean isSecure) {
        mCardType = cardType;
        mIsSecure = isSecure;
    }

    // Reads only this class's fields: a subclass reads its own after super(in), because its field
    // initializers run after this constructor.
    protected CardInfo(Parcel in) {
        readCardInfo(in);
    }

    public String getCardType() {
        return mCardType;
    }

    public String getAid() {
        return mAid;
    }

    /** The id the card is known by; the AID unless a subclass has its own key id. */
    public String getCardId() {
        return mAid;
    }

    public String getCardName() {
        return mCardName;
    }

    /**
     * What a screen reader says for the card: its kind, from typeNames (the nearest class of this
     * card that has an entry), then its name.
     */
    public String getContentDescription(Map<Class<? extends CardInfo>, String> typeNames) {
        String typeName = null;
        for (Class<?> c = getClass(); c != null && typeName == null; c = c.getSuperclass()) {
            typeName = typeNames.get(c);
        }
        String name = mCardName == null ? "" : mCardName;
        return TextUtils.isEmpty(typeName) ? name : typeName + " " + name;
    }

    /** The picture of the card face: the product background unless a subclass has its own art. */
    public String getCardArt() {
        return mCardUIInfo == null ? null : mCardUIInfo.getBackground();
    }

    /** Tags shown beside the card (e.g. the radios a key works over); none for plain cards. */
    public Object getCardTag() {
        return null;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getExtra() {
        return mExtra;
    }

    public String getTransferExtra() {
        return mTransferExtra;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getTransferOutToken() {
        return mTransferOutToken;
    }

    public String getServiceStatusDesc() {
        return mServiceStatusDesc;
    }

    public String getUndeletableDesc() {
        return mUndeletableDesc;
    }

    public int getSubGroupType() {
        return mSubGroupType;
    }

    public int getTechType() {
        return mTechType;
    }

    public CardStatus getCardStatus() {
        return mStatus;
    }

    /** The content sent to ask the server for a newer card art. */
    public String getUpdateArtContent() {
        JSONObject content = new JSONObject();
        try {
            content.put(KEY_CARD_NAME, mCardType);
            content.put(KEY_AID, mAid);
            content.put(KEY_CARD_ART, getCardArt());
        } catch (JSONException e) {
            // put only throws for non-finite numbers
        }
        return content.toString();
    }

    /**
     * Asks the server whether it has a newer art for this card than the one shown; a new one
     * becomes the card's personal face. True when the face changed; a failed query changes nothing.
     */
    public boolean updateBackground(Context context) {
        JSONObject art;
        try {
            art = new card.api.CardService().queryUpdateArt(context, getUpdateArtContent());
        } catch (card.api.ApiException e) {
            return false;
        }
        String face = art == null ? null : art.optString(KEY_CARD_ART, null);
        if (TextUtils.isEmpty(face) || mCardUIInfo == null || face.equals(mCardUIInfo.mPersonalCardFace)) {
            return false;
        }
        mCardUIInfo.mPersonalCardFace = face;
        return true;
    }

    public DeviceInfoProvider getDeviceInfo() {
        return TsmSdkConfig.getDeviceInfo();
    }

    /** The secure-element terminal this card's applet lives on. */
    public IScTerminal getTerminal() {
        Context context = AppEnvironment.getContext();
        synchronized (CardInfo.class) {
            if (isDCEPCard()) {
                if (sDCEPTerminal == null) {
                    sDCEPTerminal = new DCEPTerminal(context);
                }
                return sDCEPTerminal;
            }
            if (sDefaultTerminal == null) {
                sDefaultTerminal = new SPISmartMxTerminal(context);
            }
            return sDefaultTerminal;
        }
    }

    public boolean isAid(String aid) {
        return !TextUtils.isEmpty(mAid) && TextUtils.equals(mAid, aid);
    }

    public boolean isCardId(String cardId) {
        return !TextUtils.isEmpty(cardId) && TextUtils.equals(getCardId(), cardId);
    }

    public boolean cardIdEquals(String cardId) {
        return isCardId(cardId);
    }

    /**
     * Compares an AID reported by the NFC side with this card's: AID_MATCH_EXACT when equal
     * (ignoring case), AID_MATCH_PARTIAL when one is a prefix of the other, else AID_MATCH_NONE.
     */
    public int matchAid(String aid) {
        if (TextUtils.isEmpty(aid) || TextUtils.isEmpty(mAid)) {
            return AID_MATCH_NONE;
        }
        String mine = mAid.toUpperCase();
        String other = aid.toUpperCase();
        if (mine.equals(other)) {
            return AID_MATCH_EXACT;
        }
        if (mine.startsWith(other) || other.startsWith(mine)) {
            return AID_MATCH_PARTIAL;
        }
        return AID_MATCH_NONE;
    }

    public boolean isSecure() {
        return mIsSecure;
    }

    public boolean isKeepActivated() {
        return mKeepActivated;
    }

    public void setKeepActivated(boolean keepActivated) {
        mKeepActivated = keepActivated;
    }

    public boolean isTransCard() {
        return mCardGroupId == CardGroupType.TRANSCARD.getId();
    }

    public boolean isBankCard() {
        return false;
    }

    public boolean isQrBankCard() {
        return false;
    }

    public boolean isMiFareCard() {
        return false;
    }

    public boolean isDCEPCard() {
        return mCardGroupId == CardGroupType.DCEP.getId() || "DCEPCARD".equals(mCardType);
    }

    public boolean isDigitalCarKeyCard() {
        return false;
    }

    public boolean isICCOACarKeyCard() {
        return false;
    }

    public boolean isTraditionalCarKeyCard() {
        return false;
    }

    public boolean isBLECarKeyCard() {
        return false;
    }

    public boolean isShowCardName() {
        return false;
    }

    public boolean isVisibleInSwipingCardActivity() {
        return true;
    }

    public boolean isSupportDownload() {
        return false;
    }

    public boolean isCanSwipe() {
        return mCanSwipe;
    }

    public boolean hasQRProperty() {
        return mHasQRProperty;
    }

    public boolean hasQRToken() {
        return mHasQRToken;
    }

    public boolean isHide() {
        return mIsHide;
    }

    public boolean isHasChildren() {
        return mHasChildren;
    }

    /** A card of the user's own city (sub group 1). */
    public boolean isLocalCard() {
        return mSubGroupType == 1;
    }

    public boolean isCardActive() {
        return mStatus == CardStatus.ACTIVE;
    }

    public boolean isBalanceValid() {
        return mIsReadSECorrectly && mCardBalance >= 0;
    }

    public boolean showBalance() {
        return isTransCard() && mHasIssue;
    }

    public boolean isServiceAvailable() {
        return mServiceStatus == null || mServiceStatus == ServiceStatus.available
                || mServiceStatus == ServiceStatus.issued;
    }

    public boolean isServiceStatusIssued() {
        return mServiceStatus == ServiceStatus.issued;
    }

    public boolean isServiceStatusActivityClose() {
        return mServiceStatus == ServiceStatus.activity_close;
    }

    public boolean isShiftIn() {
        return mServiceStatus == ServiceStatus.shift_in;
    }

    public boolean hasIssueOrder() {
        return false;
    }

    public boolean hasTransferInOrder() {
        return false;
    }

    public boolean hasRechargeOrder() {
        return false;
    }

    public boolean canTransferIn() {
        return hasTransferInOrder();
    }

    public boolean isOwner() {
        return mIsOwner;
    }

    /** A transfer out is under way: the server handed out its token. */
    public boolean isShifting() {
        return !TextUtils.isEmpty(mTransferOutToken);
    }

    public boolean isShiftable() {
        return TransferExtra.get(mTransferExtra).isTransferable();
    }

    public boolean isReturning() {
        return TransferExtra.get(mTransferExtra).isReturnable();
    }

    /** Cards without transfer data (door cards, keys) may simply be deleted. */
    public boolean isDeletable() {
        return mTransferExtra == null ? !isTransCard() : TransferExtra.get(mTransferExtra).isDeletable();
    }

    /**
     * Takes the state read from the secure element from a copy of the same card (the cached one),
     * keeping this card's own product data.
     */
    public void updateInfo(CardInfo newCardInfo) {
        if (newCardInfo == null) {
            return;
        }
        mHasIssue = newCardInfo.mHasIssue;
        mIsReadSECorrectly = newCardInfo.mIsReadSECorrectly;
        mCardNo = newCardInfo.mCardNo;
        mRealCardNo = newCardInfo.mRealCardNo;
        mCardBalance = newCardInfo.mCardBalance;
        mStartDate = newCardInfo.mStartDate;
        mEndDate = newCardInfo.mEndDate;
        mTradeLogs = newCardInfo.mTradeLogs;
        mStatus = newCardInfo.mStatus;
        if (TextUtils.isEmpty(mAid)) {
            mAid = newCardInfo.mAid;
        }
    }

    /** Takes the name and card face of an art-update answer. */
    public void parseCardFromJson(JSONObject json) {
        if (json == null) {
            return;
        }
        mCardName = json.optString(KEY_DISPLAY_NAME, mCardName);
        JSONObject ui = json.optJSONObject(KEY_CARD_UI_INFO);
        if (ui != null) {
            mCardUIInfo = CardUIInfo.parse(ui);
        }
    }

    /** Fills the fields present in the JSON object; absent keys keep their values. */
    public CardInfo parse(JSONObject json) {
        if (json == null) {
            return this;
        }
        mCardType = json.optString(KEY_CARD_TYPE, mCardType);
        mAid = json.optString(KEY_AID, mAid);
        mCardName = json.optString(KEY_DISPLAY_NAME, mCardName);
        mCardSubName = json.optString(KEY_SUB_NAME, mCardSubName);
        mCardNo = json.optString(KEY_CARD_NO, mCardNo);
        mRealCardNo = json.optString(KEY_REAL_CARD_NO, mRealCardNo);
        mCardBalance = json.optInt(KEY_BALANCE, mCardBalance);
        mStartDate = json.optString(KEY_START_DATE, mStartDate);
        mEndDate = json.optString(KEY_END_DATE, mEndDate);
        mCardGroupId = json.optInt(KEY_GROUP_ID, mCardGroupId);
        mGroupType = json.optInt(KEY_GROUP_TYPE, mGroupType);
        mGroupName = json.optString(KEY_GROUP_NAME, mGroupName);
        mSubGroupType = json.optInt(KEY_SUB_GROUP_TYPE, mSubGroupType);
        mHasIssue = json.optBoolean(KEY_HAS_ISSUE, mHasIssue);
        mIsReadSECorrectly = json.optBoolean(KEY_READ_SE_CORRECTLY, mIsReadSECorrectly);
        mIsSecure = json.optBoolean(KEY_SECURE, mIsSecure);
        mKeepActivated = json.optBoolean(KEY_KEEP_ACTIVATED, mKeepActivated);
        mTechType = json.optInt(KEY_TECH_TYPE, mTechType);
        if (json.has(KEY_SERVICE_STATUS)) {
            mServiceStatus = ServiceStatus.parse(json.optString(KEY_SERVICE_STATUS));
        }
        mServiceStatusDesc = json.optString(KEY_SERVICE_STATUS_DESC, mServiceStatusDesc);
        mIssuerName = json.optString(KEY_ISSUER_NAME, mIssuerName);
        mSupportPhoneReturnCard = json.optBoolean(KEY_SUPPORT_RETURN, mSupportPhoneReturnCard);
        mCardDevice = json.optString(KEY_CARD_DEVICE, mCardDevice);
        mLabel = json.optString(KEY_LABEL, mLabel);
        mExtra = optStringOrObject(json, KEY_EXTRA, mExtra);
        mTransferExtra = optStringOrObject(json, KEY_TRANSFER_EXTRA, mTransferExtra);
        mOrderId = json.optString(KEY_ORDER_ID, mOrderId);
        mTransferOutToken = json.optString(KEY_TRANSFER_OUT_TOKEN, mTransferOutToken);
        mIsOwner = json.optBoolean(KEY_OWNER, mIsOwner);
        mUndeletableDesc = json.optString(KEY_UNDELETABLE_DESC, mUndeletableDesc);
        mIsHide = json.optBoolean(KEY_HIDE, mIsHide);
        mHasChildren = json.optBoolean(KEY_HAS_CHILDREN, mHasChildren);
        mCanSwipe = json.optBoolean(KEY_CAN_SWIPE, mCanSwipe);
        mHasQRProperty = json.optBoolean(KEY_QR_PROPERTY, mHasQRProperty);
        mHasQRToken = json.optBoolean(KEY_QR_TOKEN, mHasQRToken);
        JSONObject ui = json.optJSONObject(KEY_CARD_UI_INFO);
        if (ui != null) {
            mCardUIInfo = CardUIInfo.parse(ui);
        }
        return this;
    }

    // A nested object is kept as its JSON text, so "extra" may come as a string or an object.
    private static String optStringOrObject(JSONObject json, String key, String fallback) {
        Object value = json.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return fallback;
        }
        return value.toString();
    }

    public JSONObject serialize() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_CARD_TYPE, mCardType);
            json.put(KEY_DISPLAY_NAME, mCardName);
            json.put(KEY_SUB_NAME, mCardSubName);
            json.put(KEY_AID, mAid);
            json.put(KEY_CARD_NO, mCardNo);
            json.put(KEY_REAL_CARD_NO, mRealCardNo);
            json.put(KEY_BALANCE, mCardBalance);
            json.put(KEY_START_DATE, mStartDate);
            json.put(KEY_END_DATE, mEndDate);
            json.put(KEY_GROUP_ID, mCardGroupId);
            json.put(KEY_GROUP_TYPE, mGroupType);
            json.put(KEY_GROUP_NAME, mGroupName);
            json.put(KEY_SUB_GROUP_TYPE, mSubGroupType);
            json.put(KEY_HAS_ISSUE, mHasIssue);
            json.put(KEY_READ_SE_CORRECTLY, mIsReadSECorrectly);
            json.put(KEY_SECURE, mIsSecure);
            json.put(KEY_KEEP_ACTIVATED, mKeepActivated);
            json.put(KEY_TECH_TYPE, mTechType);
            json.put(KEY_SERVICE_STATUS, mServiceStatus == null ? null : mServiceStatus.name());
            json.put(KEY_SERVICE_STATUS_DESC, mServiceStatusDesc);
            json.put(KEY_ISSUER_NAME, mIssuerName);
            json.put(KEY_SUPPORT_RETURN, mSupportPhoneReturnCard);
            json.put(KEY_CARD_DEVICE, mCardDevice);
            json.put(KEY_LABEL, mLabel);
            json.put(KEY_EXTRA, mExtra);
            json.put(KEY_TRANSFER_EXTRA, mTransferExtra);
            json.put(KEY_ORDER_ID, mOrderId);
            json.put(KEY_TRANSFER_OUT_TOKEN, mTransferOutToken);
            json.put(KEY_OWNER, mIsOwner);
            json.put(KEY_UNDELETABLE_DESC, mUndeletableDesc);
            json.put(KEY_HIDE, mIsHide);
            json.put(KEY_HAS_CHILDREN, mHasChildren);
            json.put(KEY_CAN_SWIPE, mCanSwipe);
            json.put(KEY_QR_PROPERTY, mHasQRProperty);
            json.put(KEY_QR_TOKEN, mHasQRToken);
            if (mCardUIInfo != null) {
                json.put(KEY_CARD_UI_INFO, mCardUIInfo.serialize());
            }
        } catch (JSONException e) {
            // put only throws for non-finite numbers
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void readFromParcel(Parcel in) {
        readCardInfo(in);
    }

    private void readCardInfo(Parcel in) {
        mCardType = in.readString();
        mAid = in.readString();
        mCardName = in.readString();
        mCardSubName = in.readString();
        mCardNo = in.readString();
        mRealCardNo = in.readString();
        mCardBalance = in.readInt();
        mStartDate = in.readString();
        mEndDate = in.readString();
        mCardGroupId = in.readInt();
        mGroupType = in.readInt();
        mGroupName = in.readString();
        mSubGroupType = in.readInt();
        mCardUIInfo = in.readParcelable(CardUIInfo.class.getClassLoader());
        mHasIssue = in.readByte() != 0;
        mIsReadSECorrectly = in.readByte() != 0;
        mIsSecure = in.readByte() != 0;
        mKeepActivated = in.readByte() != 0;
        mTechType = in.readInt();
        int status = in.readInt();
        mStatus = status < 0 ? null : CardStatus.values()[status];
        int dataSource = in.readInt();
        mDataSource = dataSource < 0 ? null : DataSource.values()[dataSource];
        int serviceStatus = in.readInt();
        mServiceStatus = serviceStatus < 0 ? null : ServiceStatus.values()[serviceStatus];
        mServiceStatusDesc = in.readString();
        mIssuerName = in.readString();
        mSupportPhoneReturnCard = in.readByte() != 0;
        mCardDevice = in.readString();
        mLabel = in.readString();
        mExtra = in.readString();
        mTransferExtra = in.readString();
        mOrderId = in.readString();
        mTransferOutToken = in.readString();
        mIsOwner = in.readByte() != 0;
        mUndeletableDesc = in.readString();
        mIsHide = in.readByte() != 0;
        mHasChildren = in.readByte() != 0;
        mCanSwipe = in.readByte() != 0;
        mHasQRProperty = in.readByte() != 0;
        mHasQRToken = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCardType);
        dest.writeString(mAid);
        dest.writeString(mCardName);
        dest.writeString(mCardSubName);
        dest.writeString(mCardNo);
        dest.writeString(mRealCardNo);
        dest.writeInt(mCardBalance);
        dest.writeString(mStartDate);
        dest.writeString(mEndDate);
        dest.writeInt(mCardGroupId);
        dest.writeInt(mGroupType);
        dest.writeString(mGroupName);
        dest.writeInt(mSubGroupType);
        dest.writeParcelable(mCardUIInfo, flags);
        dest.writeByte((byte) (mHasIssue ? 1 : 0));
        dest.writeByte((byte) (mIsReadSECorrectly ? 1 : 0));
        dest.writeByte((byte) (mIsSecure ? 1 : 0));
        dest.writeByte((byte) (mKeepActivated ? 1 : 0));
        dest.writeInt(mTechType);
        dest.writeInt(mStatus == null ? -1 : mStatus.ordinal());
        dest.writeInt(mDataSource == null ? -1 : mDataSource.ordinal());
        dest.writeInt(mServiceStatus == null ? -1 : mServiceStatus.ordinal());
        dest.writeString(mServiceStatusDesc);
        dest.writeString(mIssuerName);
        dest.writeByte((byte) (mSupportPhoneReturnCard ? 1 : 0));
        dest.writeString(mCardDevice);
        dest.writeString(mLabel);
        dest.writeString(mExtra);
        dest.writeString(mTransferExtra);
        dest.writeString(mOrderId);
        dest.writeString(mTransferOutToken);
        dest.writeByte((byte) (mIsOwner ? 1 : 0));
        dest.writeString(mUndeletableDesc);
        dest.writeByte((byte) (mIsHide ? 1 : 0));
        dest.writeByte((byte) (mHasChildren ? 1 : 0));
        dest.writeByte((byte) (mCanSwipe ? 1 : 0));
        dest.writeByte((byte) (mHasQRProperty ? 1 : 0));
        dest.writeByte((byte) (mHasQRToken ? 1 : 0));
    }

    /** Two cards are the same card when type and id match. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CardInfo)) {
            return false;
        }
        CardInfo other = (CardInfo) obj;
        return TextUtils.equals(mCardType, other.mCardType) && TextUtils.equals(getCardId(), other.getCardId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(mCardType, getCardId());
    }

    @Override
    public String toString() {
        return "CardInfo{type=" + mCardType + ", aid=" + mAid + ", name=" + mCardName + ", hasIssue=" + mHasIssue + "}";
    }
}
