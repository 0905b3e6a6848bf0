package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A door card (MIFARE emulation) on the secure element: a copy of a physical card, a blank card
 * written at a reader, a card a product issues, or a community card applied for online.
 * mMifareCardType says which; mVCStatus is the virtual card's state (1 is active).
 */
public class MifareCardInfo extends CardInfo {
    /** mMifareCardType values. */
    public static final int MIFARE_TYPE_COPIED = 0;
    public static final int MIFARE_TYPE_BLANK = 1;
    public static final int MIFARE_TYPE_ENTRANCE = 2;
    public static final int MIFARE_TYPE_CAMPUS = 8;

    public static final int VC_STATUS_ACTIVE = 1;

    /** mDataStatus values. */
    public static final int DATA_STATUS_NORMAL = 0;
    public static final int DATA_STATUS_WAITING_TO_WRITE = 1;
    public static final int DATA_STATUS_ENCRYPTED_DATA_PREPARED = 2;

    /** Community card flow states: applying, apply failed, apply succeeded, permission changed. */
    public static final int COMMUNITY_FLOW_APPLYING = 1;

    private static final int FLAG_CANCEL_FINGER_AUTH = 1;

    public static final Parcelable.Creator<MifareCardInfo> CREATOR = new Parcelable.Creator<MifareCardInfo>() {
        @Override
        public MifareCardInfo createFromParcel(Parcel source) {
            return new MifareCardInfo(source);
        }

        @Override
        public MifareCardInfo[] newArray(int size) {
            return new MifareCardInfo[size];
        }
    };

    public int mMifareCardType;
    public int mVCStatus;
    public int mFingerAuthFlag;
    public String mProductId;
    public String mProductName;
    public int mCardFace;
    public String mCardArt;
    public String mUserTerms;
    private String mCid;
    private String mCloudCid;
    private String mVcUid;
    private String mIssuerId;
    private String mBusinessId;
    private String mCommunityCode;
    private int mCommunityCardFlowStatus;
    private String mTicket;
    private List<KeyItem> mKeyItems = new ArrayList<>();
    private boolean mSupportChildKey;
    private boolean mSupportPersonalArt;
    private boolean mCustomizable;
    private boolean mSupportDownload;
    private boolean mSupportBackup;
    private boolean mBackedUp;
    private boolean mSupportRecharge;
    private boolean mSupportQueryTransRecord;
    private boolean mSectorOverwritten;
    private boolean mOverWrite;
    private int mDataStatus;
    private String mWaitingTime;

    public MifareCardInfo() {
        this("MIFARE_ENTRANCE");
    }

    public MifareCardInfo(String cardType) {
        super(cardType, false);
        mCardGroupId = CardGroupType.MIFARECARD.getId();
    }

    protected MifareCardInfo(Parcel in) {
        super(in);
        readMifareCardInfo(in);
    }

    @Override
    public boolean isMiFareCard() {
        return true;
    }

    /** Only the value FLAG_CANCEL_FINGER_AUTH turns fingerprint verification off. */
    @Override
    public boolean isSecure() {
        return mFingerAuthFlag != FLAG_CANCEL_FINGER_AUTH;
    }

    @Override
    public boolean isShowCardName() {
        return true;
    }

    @Override
    public boolean isCardActive() {
        return mVCStatus == VC_STATUS_ACTIVE;
    }

    @Override
    public boolean isSupportDownload() {
        return mSupportDownload;
    }

    public void setSupportDownload(boolean supportDownload) {
        mSupportDownload = supportDownload;
    }

    /** A copy of a physical card, bound to that card's UID. */
    public boolean isM1Card() {
        return mMifareCardType == MIFARE_TYPE_COPIED;
    }

    public boolean isMiEntranceCard() {
        return mMifareCardType == MIFARE_TYPE_ENTRANCE;
    }

    public String getImageUrl() {
        return mCardArt;
    }

    @Override
    public String getCardArt() {
        return TextUtils.isEmpty(mCardArt) ? super.getCardArt() : mCardArt;
    }

    public String getProductId() {
        return mProductId == null ? "" : mProductId;
    }

    public void setProductId(String productId) {
        mProductId = productId;
    }

    public String getProductName() {
        return mProductName;
    }

    public String getCid() {
        return mCid;
    }

    public void setCid(String cid) {
        mCid = cid;
    }

    public String getCloudCid() {
        return mCloudCid;
    }

    public void setCloudCid(String cloudCid) {
        mCloudCid = cloudCid;
    }

    public String getVcUid() {
        return mVcUid;
    }

    public void setVcUid(String vcUid) {
        mVcUid = vcUid;
    }

    public String getIssuerId() {
        return mIssuerId;
    }

    public void setIssuerId(String issuerId) {
        mIssuerId = issuerId;
    }

    /** Never null; "" when unset. */
    public String getBusinessId() {
        return mBusinessId == null ? "" : mBusinessId;
    }

    public void setBusinessId(String businessId) {
        mBusinessId = businessId;
    }

    public boolean isCommunityDoorCardV3() {
        return !TextUtils.isEmpty(mBusinessId);
    }

    public String getCommunityCode() {
        return mCommunityCode;
    }

    public void setCommunityCode(String communityCode) {
        mCommunityCode = communityCode;
    }

    public int getCommunityCardFlowStatus() {
        return mCommunityCardFlowStatus;
    }

    public boolean isApplying() {
        return isCommunityDoorCardV3() && mCommunityCardFlowStatus == COMMUNITY_FLOW_APPLYING;
    }

    /** A community card still being applied for: it has no applet on the phone yet. */
    public boolean isDummy() {
        return isCommunityDoorCardV3() && TextUtils.isEmpty(mAid);
    }

    public void setTicket(String ticket) {
        mTicket = ticket;
    }

    public List<KeyItem> getKeyItems() {
        return mKeyItems;
    }

    public void setKeyItems(List<KeyItem> keyItems) {
        mKeyItems = keyItems;
    }

    public boolean isSupportChildKey() {
        return mSupportChildKey;
    }

    public void setSupportChildKey(boolean supportChildKey) {
        mSupportChildKey = supportChildKey;
    }

    public boolean isSupportPersonalArt() {
        return mSupportPersonalArt;
    }

    public void setSupportPersonalArt(boolean supportPersonalArt) {
        mSupportPersonalArt = supportPersonalArt;
    }

    public boolean isCustomizable() {
        return mCustomizable;
    }

    public void setCustomizable(boolean customizable) {
        mCustomizable = customizable;
    }

    public boolean isSupportBackup() {
        return mSupportBackup;
    }

    public boolean isBackedUp() {
        return mBackedUp;
    }

    public void setBackedUp(boolean backedUp) {
        mBackedUp = backedUp;
    }

    public boolean isSupportRecharge() {
        return mSupportRecharge;
    }

    public boolean isSupportQueryTransRecord() {
        return mSupportQueryTransRecord;
    }

    public boolean hasSectorOverwritten() {
        return mSectorOverwritten;
    }

    public void setSectorOverwritten(boolean sectorOverwritten) {
        mSectorOverwritten = sectorOverwritten;
    }

    public boolean isOverWrite() {
        return mOverWrite;
    }

    public void setOverWrite(boolean overWrite) {
        mOverWrite = overWrite;
    }

    public void setOVerWrite(boolean overWrite) {
        setOverWrite(overWrite);
    }

    public boolean isWaitingToWriteDataStatus() {
        return mDataStatus == DATA_STATUS_WAITING_TO_WRITE;
    }

    public boolean isEncryptedDataPrepared() {
        return mDataStatus == DATA_STATUS_ENCRYPTED_DATA_PREPARED;
    }

    public boolean isUnnormalCardStatus() {
        return mDataStatus != DATA_STATUS_NORMAL;
    }

    public String getWaitingTime() {
        return mWaitingTime;
    }

    @Override
    public CardInfo parse(JSONObject json) {
        super.parse(json);
        if (json == null) {
            return this;
        }
        mMifareCardType = json.optInt("mifareCardType", mMifareCardType);
        mVCStatus = json.optInt("vcStatus", mVCStatus);
        mFingerAuthFlag = json.optInt("fingerFlag", mFingerAuthFlag);
        mProductId = json.optString("productId", mProductId);
        mProductName = json.optString("productName", mProductName);
        mCardFace = json.optInt("cardFace", mCardFace);
        mCardArt = json.optString(KEY_CARD_ART, mCardArt);
        mUserTerms = json.optString("userTerms", mUserTerms);
        mCid = json.optString("cid", mCid);
        mCloudCid = json.optString("cloudCid", mCloudCid);
        mVcUid = json.optString("vcUid", mVcUid);
        mIssuerId = json.optString("issuerId", mIssuerId);
        mBusinessId = json.optString("businessId", mBusinessId);
        mCommunityCode = json.optString("communityCode", mCommunityCode);
        mCommunityCardFlowStatus = json.optInt("communityCardFlowStatus", mCommunityCardFlowStatus);
        mSupportChildKey = json.optBoolean("supportKey", mSupportChildKey);
        mSupportPersonalArt = json.optBoolean("supportPersonalArt", mSupportPersonalArt);
        mCustomizable = json.optBoolean("customizable", mCustomizable);
        mSupportDownload = json.optBoolean("supportDownload", mSupportDownload);
        mSupportBackup = json.optBoolean("supportBackup", mSupportBackup);
        mBackedUp = json.optBoolean("backedUp", mBackedUp);
        mSupportRecharge = json.optBoolean("supportRecharge", mSupportRecharge);
        mSupportQueryTransRecord = json.optBoolean("supportQueryTransRecord", mSupportQueryTransRecord);
        mSectorOverwritten = json.optBoolean("sectorOverwritten", mSectorOverwritten);
        mOverWrite = json.optBoolean("overWrite", mOverWrite);
        mDataStatus = json.optInt("dataStatus", mDataStatus);
        mWaitingTime = json.optString("waitingTime", mWaitingTime);
        JSONArray items = json.optJSONArray("keyItems");
        if (items != null) {
            mKeyItems = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                mKeyItems.add(new KeyItem().parse(items.optJSONObject(i)));
            }
        }
        return this;
    }

    @Override
    public JSONObject serialize() {
        JSONObject json = super.serialize();
        try {
            json.put("mifareCardType", mMifareCardType);
            json.put("vcStatus", mVCStatus);
            json.put("fingerFlag", mFingerAuthFlag);
            json.put("productId", mProductId);
            json.put("productName", mProductName);
            json.put("cardFace", mCardFace);
            json.put(KEY_CARD_ART, mCardArt);
            json.put("userTerms", mUserTerms);
            json.put("cid", mCid);
            json.put("cloudCid", mCloudCid);
            json.put("vcUid", mVcUid);
            json.put("issuerId", mIssuerId);
            json.put("businessId", mBusinessId);
            json.put("communityCode", mCommunityCode);
            json.put("communityCardFlowStatus", mCommunityCardFlowStatus);
            json.put("supportKey", mSupportChildKey);
            json.put("supportPersonalArt", mSupportPersonalArt);
            json.put("customizable", mCustomizable);
            json.put("supportDownload", mSupportDownload);
            json.put("supportBackup", mSupportBackup);
            json.put("backedUp", mBackedUp);
            json.put("supportRecharge", mSupportRecharge);
            json.put("supportQueryTransRecord", mSupportQueryTransRecord);
            json.put("sectorOverwritten", mSectorOverwritten);
            json.put("overWrite", mOverWrite);
            json.put("dataStatus", mDataStatus);
            json.put("waitingTime", mWaitingTime);
            if (mKeyItems != null && !mKeyItems.isEmpty()) {
                JSONArray items = new JSONArray();
                for (KeyItem item : mKeyItems) {
                    items.put(item.serialize());
                }
                json.put("keyItems", items);
            }
        } catch (JSONException e) {
            // values are strings, ints and booleans only
        }
        return json;
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        readMifareCardInfo(in);
    }

    private void readMifareCardInfo(Parcel in) {
        mMifareCardType = in.readInt();
        mVCStatus = in.readInt();
        mFingerAuthFlag = in.readInt();
        mProductId = in.readString();
        mProductName = in.readString();
        mCardFace = in.readInt();
        mCardArt = in.readString();
        mUserTerms = in.readString();
        mCid = in.readString();
        mCloudCid = in.readString();
        mVcUid = in.readString();
        mIssuerId = in.readString();
        mBusinessId = in.readString();
        mCommunityCode = in.readString();
        mCommunityCardFlowStatus = in.readInt();
        mTicket = in.readString();
        List<KeyItem> items = in.createTypedArrayList(KeyItem.CREATOR);
        mKeyItems = items == null ? Collections.<KeyItem>emptyList() : items;
        mSupportChildKey = in.readByte() != 0;
        mSupportPersonalArt = in.readByte() != 0;
        mCustomizable = in.readByte() != 0;
        mSupportDownload = in.readByte() != 0;
        mSupportBackup = in.readByte() != 0;
        mBackedUp = in.readByte() != 0;
        mSupportRecharge = in.readByte() != 0;
        mSupportQueryTransRecord = in.readByte() != 0;
        mSectorOverwritten = in.readByte() != 0;
        mOverWrite = in.readByte() != 0;
        mDataStatus = in.readInt();
        mWaitingTime = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mMifareCardType);
        dest.writeInt(mVCStatus);
        dest.writeInt(mFingerAuthFlag);
        dest.writeString(mProductId);
        dest.writeString(mProductName);
        dest.writeInt(mCardFace);
        dest.writeString(mCardArt);
        dest.writeString(mUserTerms);
        dest.writeString(mCid);
        dest.writeString(mCloudCid);
        dest.writeString(mVcUid);
        dest.writeString(mIssuerId);
        dest.writeString(mBusinessId);
        dest.writeString(mCommunityCode);
        dest.writeInt(mCommunityCardFlowStatus);
        dest.writeString(mTicket);
        dest.writeTypedList(mKeyItems);
        dest.writeByte((byte) (mSupportChildKey ? 1 : 0));
        dest.writeByte((byte) (mSupportPersonalArt ? 1 : 0));
        dest.writeByte((byte) (mCustomizable ? 1 : 0));
        dest.writeByte((byte) (mSupportDownload ? 1 : 0));
        dest.writeByte((byte) (mSupportBackup ? 1 : 0));
        dest.writeByte((byte) (mBackedUp ? 1 : 0));
        dest.writeByte((byte) (mSupportRecharge ? 1 : 0));
        dest.writeByte((byte) (mSupportQueryTransRecord ? 1 : 0));
        dest.writeByte((byte) (mSectorOverwritten ? 1 : 0));
        dest.writeByte((byte) (mOverWrite ? 1 : 0));
        dest.writeInt(mDataStatus);
        dest.writeString(mWaitingTime);
    }
}
