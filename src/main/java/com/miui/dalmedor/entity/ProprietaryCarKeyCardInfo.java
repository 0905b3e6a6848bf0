/*
 * Describes a car key card on top of the shared CardInfo base: a user-facing name, finger-auth
 * flag, terms, cid, VC status and uid, issuer, product id and name, card art, card type, key items
 * and feature flags. Each of parse, serialize, readFromParcel and writeToParcel first lets
 * CardInfo handle its part and then adds this class's fields, so the subclass data follows the
 * base data in both JSON and Parcel forms. CREATOR builds a default instance and fills it with
 * readFromParcel. transformToMifareCardInfo copies most of the fields into a new MifareCardInfo.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProprietaryCarKeyCardInfo extends CardInfo implements Parcelable {

    public static final int CARD_STATUS_ACTIVE = 1;

    public static final String CARD_USER_TERMS = "userTerms";
    public static final String CARD_INFO_DOOR_CARD_PRODUCT_NAME = "productName";
    public static final String CARD_INFO_DOOR_CARD_PRODUCT_ID = "productId";
    public static final String CARD_INFO_DOOR_CARD_CID = "cid";
    public static final String CARD_VC_STATUS = "vcStatus";
    public static final String CARD_INFO_DOOR_CARD_VC_UID = "vcUid";
    public static final String CARD_ART = "cardArt";
    public static final String CARD_INFO_ISSUER_ID = "issuerId";
    public static final String CARD_FINGER_FLAG = "fingerFlag";
    public static final String CARD_INFO_KEY_ITEMS = "keyItems";
    public static final String CARD_INFO_NAME = "name";
    public static final String CARD_INFO_MIFARE_CARD_TYPE = "cardType";
    public static final String CARD_INFO_SUPPORT_KEY = "supportKey";
    public static final String CARD_INFO_DOOR_CARD_IS_SUPPORT_PERSONAL_ART = "supportPersonalArt";
    public static final String CARD_INFO_DOOR_CARD_CUSTOMIZABLE = "customizable";
    /**
     * Same key string as CARD_INFO_DOOR_CARD_PRODUCT_ID.
     */
    public static final String KEY_PRODUCT_ID = "productId";

    /**
     * The mFingerAuthFlag value that makes isSecure return false; any other value, including the
     * default 0, keeps isSecure true.
     */
    private static final int FLAG_CANCEL_FINGER_AUTH = 1;

    /**
     * Starts from the no-arg constructor, so mCardGroupId is set before readFromParcel restores
     * the parceled fields.
     */
    public static final Parcelable.Creator<ProprietaryCarKeyCardInfo> CREATOR = new Parcelable.Creator<ProprietaryCarKeyCardInfo>() {
        @Override
        public ProprietaryCarKeyCardInfo createFromParcel(Parcel source) {
            ProprietaryCarKeyCardInfo proprietaryCarKeyCardInfo = new ProprietaryCarKeyCardInfo();
            proprietaryCarKeyCardInfo.readFromParcel(source);
            return proprietaryCarKeyCardInfo;
        }

        @Override
        public ProprietaryCarKeyCardInfo[] newArray(int size) {
            return new ProprietaryCarKeyCardInfo[size];
        }
    };

    // uiName = cardName
    private String mUIName;
    public int mFingerAuthFlag;
    public String mUserTerms;
    private String mCId;
    public int mVCStatus;
    private String mVcUid;
    private String mIssuerId;
    /**
     * Neither the JSON form nor the Parcel form carries this field, so its only source is
     * setBusinessId.
     */
    private String mBusinessId;
    public String mProductId;
    public String mProductName;
    public String mCardArt;
    public int mTraditionalCardType;
    private boolean mIsSupportChildKey;
    /**
     * Null until parse, readFromParcel or setKeyItems sets it; parse always leaves it non-null.
     */
    private List<KeyItem> mKeyItems;
    private boolean isCustomizable = false;
    private boolean mIsSupportPersonalArt = false;
    public int mCardFace;

    /**
     * Defaults the aid to TRADITIONALCARKEYCARD and marks the card as not default.
     */
    public ProprietaryCarKeyCardInfo() {
        this("TRADITIONALCARKEYCARD", false);
    }

    public void cancelFinger() {
        mFingerAuthFlag = FLAG_CANCEL_FINGER_AUTH;
    }

    /**
     * Returns an empty string in place of null, so callers need no null check; getProductId does
     * the same.
     */
    public String getBusinessId() {
        return mBusinessId == null ? "" : mBusinessId;
    }

    public String getCid() {
        return mCId;
    }

    public String getImageUrl() {
        return mCardArt;
    }

    public String getIssuerId() {
        return mIssuerId;
    }

    public List<KeyItem> getKeyItems() {
        return mKeyItems;
    }

    public String getProductId() {
        return mProductId == null ? "" : mProductId;
    }

    public String getProductName() {
        return mProductName;
    }

    public String getVcUid() {
        return mVcUid;
    }

    /**
     * True only when the business id is non-empty, because TextUtils.isEmpty treats both null and
     * empty as unset; for example, setBusinessId("") gives false.
     */
    public boolean isCommunityDoorCardV3() {
        return !TextUtils.isEmpty(mBusinessId);
    }

    public boolean isCustomizable() {
        return this.isCustomizable;
    }

    /**
     * Secure unless cancelFinger was called or a parsed or parceled flag equals 1: flag 0 gives
     * true and flag 1 gives false.
     */
    @Override
    public boolean isSecure() {
        return mFingerAuthFlag != FLAG_CANCEL_FINGER_AUTH;
    }

    @Override
    public boolean isShowCardName() {
        return true;
    }

    public boolean isSupportChildKey() {
        return mIsSupportChildKey;
    }

    public boolean isSupportPersonalArt() {
        return mIsSupportPersonalArt;
    }

    @Override
    public boolean isTraditionalCarKeyCard() {
        return true;
    }

    /**
     * Reads this class's fields right after CardInfo's, in exactly the order writeToParcel wrote
     * them. Booleans travel as ints, and only the value 1 means true. A key item list written as
     * null reads back as null.
     */
    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        mUIName = source.readString();
        mFingerAuthFlag = source.readInt();
        mUserTerms = source.readString();
        mCId = source.readString();
        mVCStatus = source.readInt();
        mVcUid = source.readString();
        mIssuerId = source.readString();
        mProductId = source.readString();
        mProductName = source.readString();
        mCardArt = source.readString();
        mTraditionalCardType = source.readInt();
        mIsSupportChildKey = source.readInt() == 1;
        mIsSupportPersonalArt = source.readInt() == 1;
        isCustomizable = source.readInt() == 1;
        mKeyItems = source.createTypedArrayList(KeyItem.CREATOR);
    }

    /**
     * Extends the base JSON with this class's fields. The user-facing name goes under the name
     * key, which parse also copies into mCardName. keyItems is written only when
     * CollectionUtils.isListEmpty reports the list as non-empty, so an empty list and a missing
     * list look the same in the output. A JSONException is logged and the partly filled object is
     * returned.
     */
    @Override
    public JSONObject serialize() {
        JSONObject result = super.serialize();
        try {
            result.put(CARD_INFO_NAME, mUIName);
            result.put(CARD_FINGER_FLAG, mFingerAuthFlag);
            result.put(CARD_USER_TERMS, mUserTerms);
            result.put(CARD_INFO_DOOR_CARD_CID, mCId);
            result.put(CARD_VC_STATUS, mVCStatus);
            result.put(CARD_INFO_DOOR_CARD_VC_UID, mVcUid);
            result.put(CARD_INFO_ISSUER_ID, mIssuerId);
            result.put(CARD_INFO_DOOR_CARD_PRODUCT_ID, mProductId);
            result.put(CARD_INFO_DOOR_CARD_PRODUCT_NAME, mProductName);
            result.put(CARD_ART, mCardArt);
            result.put(CARD_INFO_MIFARE_CARD_TYPE, mTraditionalCardType);
            result.put(CARD_INFO_SUPPORT_KEY, mIsSupportChildKey);
            result.put(CARD_INFO_DOOR_CARD_IS_SUPPORT_PERSONAL_ART, mIsSupportPersonalArt);
            result.put(CARD_INFO_DOOR_CARD_CUSTOMIZABLE, isCustomizable);
            if (!CollectionUtils.isListEmpty(mKeyItems)) {
                JSONArray array = new JSONArray();
                for (KeyItem item: mKeyItems) {
                    array.put(item.serialize());
                }
                result.put(CARD_INFO_KEY_ITEMS, array);
            }
        } catch (JSONException e) {
            Logger.error("serialize traditionalCarKeyCardInfo info to json object failed!", e);
        }
        return result;
    }

    public void setBusinessId(String businessId) {
        mBusinessId = businessId;
    }

    public void setCid(String cid) {
        mCId = cid;
    }

    public void setCustomizable(boolean isCustomizable) {
        this.isCustomizable = isCustomizable;
    }

    public void setIssuerId(String issuerId) {
        mIssuerId = issuerId;
    }

    public void setKeyItems(List<KeyItem> keyItems) {
        mKeyItems = keyItems;
    }

    public void setProductId(String productId) {
        mProductId = productId;
    }

    public void setProductName(String productName) {
        mProductName = productName;
    }

    public void setSupportChildKey(boolean supportChildKey) {
        mIsSupportChildKey = supportChildKey;
    }

    public void setSupportPersonalArt(boolean supportPersonalArt) {
        this.mIsSupportPersonalArt = supportPersonalArt;
    }

    public void setUIName(String uiName) {
        mUIName = uiName;
    }

    public void setVcUid(String vcUid) {
        mVcUid = vcUid;
    }

    /**
     * Copies aid, card type, VC status, card name, art, finger flag, product id and name, key
     * items, issuer, vcUid, cid and the feature flags into a new MifareCardInfo. mUIName,
     * mUserTerms, mBusinessId and mCardFace are not carried over.
     */
    public MifareCardInfo transformToMifareCardInfo() {
        MifareCardInfo mifareCardInfo = new MifareCardInfo();
        mifareCardInfo.mAid = mAid;
        mifareCardInfo.mMifareCardType = mTraditionalCardType;
        mifareCardInfo.mVCStatus = mVCStatus;
        mifareCardInfo.mCardName = mCardName;
        mifareCardInfo.mCardArt = mCardArt;
        mifareCardInfo.mFingerAuthFlag = mFingerAuthFlag;
        mifareCardInfo.mProductName = mProductName;
        mifareCardInfo.setProductId(mProductId);
        mifareCardInfo.setSupportChildKey(isSupportChildKey());
        mifareCardInfo.setKeyItems(mKeyItems);
        mifareCardInfo.setIssuerId(mIssuerId);
        mifareCardInfo.setSupportPersonalArt(isSupportPersonalArt());
        mifareCardInfo.setVcUid(mVcUid);
        mifareCardInfo.setCid(mCId);
        mifareCardInfo.setCustomizable(isCustomizable);
        return mifareCardInfo;
    }

    /**
     * Writes CardInfo's fields first and then this class's fields, in the order readFromParcel
     * expects. Changing either side alone shifts every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mUIName);
        dest.writeInt(mFingerAuthFlag);
        dest.writeString(mUserTerms);
        dest.writeString(mCId);
        dest.writeInt(mVCStatus);
        dest.writeString(mVcUid);
        dest.writeString(mIssuerId);
        dest.writeString(mProductId);
        dest.writeString(mProductName);
        dest.writeString(mCardArt);
        dest.writeInt(mTraditionalCardType);
        dest.writeInt(mIsSupportChildKey ? 1 : 0);
        dest.writeInt(mIsSupportPersonalArt ? 1 : 0);
        dest.writeInt(isCustomizable ? 1 : 0);
        dest.writeTypedList(mKeyItems);
    }

    /**
     * Assigns the card group after the base constructor runs, so any group that CardInfo set is
     * replaced.
     */
    public ProprietaryCarKeyCardInfo(String aid, boolean isDefault) {
        super(aid, isDefault);
        mCardGroupId = CardGroupType.PROPRIETARYCARKEY.getId();
    }

    @Override
    public CardInfo parse(JSONObject cardInfoJson) {
        super.parse(cardInfoJson);
        if (cardInfoJson != null) {
            mUIName = cardInfoJson.optString(CARD_INFO_NAME);
            mCardName = cardInfoJson.optString(CARD_INFO_NAME);
            mFingerAuthFlag = cardInfoJson.optInt(CARD_FINGER_FLAG);
            mUserTerms = cardInfoJson.optString(CARD_USER_TERMS);
            mCId = cardInfoJson.optString(CARD_INFO_DOOR_CARD_CID);
            mVCStatus = cardInfoJson.optInt(CARD_VC_STATUS);
            mVcUid = cardInfoJson.optString(CARD_INFO_DOOR_CARD_VC_UID, mVcUid);
            mIssuerId = cardInfoJson.optString(CARD_INFO_ISSUER_ID);
            mProductId = cardInfoJson.optString(CARD_INFO_DOOR_CARD_PRODUCT_ID);
            mProductName = cardInfoJson.optString(CARD_INFO_DOOR_CARD_PRODUCT_NAME);
            mCardArt = cardInfoJson.optString(CARD_ART);
            mTraditionalCardType = cardInfoJson.optInt(CARD_INFO_MIFARE_CARD_TYPE);
            mIsSupportChildKey = cardInfoJson.optBoolean(CARD_INFO_SUPPORT_KEY);
            mIsSupportPersonalArt = cardInfoJson.optBoolean(CARD_INFO_DOOR_CARD_IS_SUPPORT_PERSONAL_ART);
            isCustomizable = cardInfoJson.optBoolean(CARD_INFO_DOOR_CARD_CUSTOMIZABLE, false);
            JSONArray array = cardInfoJson.optJSONArray(CARD_INFO_KEY_ITEMS);
            // A missing array gives the immutable Collections.EMPTY_LIST, so any later add to
            // mKeyItems throws UnsupportedOperationException.
            if (array == null) {
                mKeyItems = Collections.EMPTY_LIST;
            } else {
                mKeyItems = new ArrayList<>();
                // optJSONObject returns null for an element that is not an object. That null is
                // still handed to KeyItem.parse, and whatever KeyItem.parse returns is added to
                // the list.
                for (int i = 0; i < array.length(); ++i) {
                    KeyItem keyItem = new KeyItem();
                    mKeyItems.add(keyItem.parse(array.optJSONObject(i)));
                }
            }
        }
        return this;
    }
}
