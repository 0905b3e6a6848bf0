/*
 * Card entry for a BLE car key, adding key, company, car and issuer details to the CardInfo base.
 * It round-trips these details through both Parcel and JSON. In each direction the base class
 * handles its own fields first, then this class handles its fields in one fixed order: Parcel
 * writer and reader share one order, and serialize and parse share the KEY_ constants as JSON
 * names. The key id doubles as the card id and drives equals.
 */
package com.miui.tsmclient.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.miui.dalmedor.entity.CardGroupType;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BLECarKeyInfo extends CardInfo implements Parcelable {

    /**
     * Rebuilds instances through the Parcel constructor.
     */
    public static final Creator<BLECarKeyInfo> CREATOR = new Creator<BLECarKeyInfo>() {
        @Override
        public BLECarKeyInfo createFromParcel(Parcel source) {
            return new BLECarKeyInfo(source);
        }

        @Override
        public BLECarKeyInfo[] newArray(int size) {
            return new BLECarKeyInfo[size];
        }
    };
    public static final String BLE_KEY_ID_ALL = "ALL";
    /**
     * JSON names used by serialize and parse; several differ from the field names, for example
     * mCarKeyFace is stored under "carKeyArt" and mPackageName under "issuerPackageName".
     */
    private static final String KEY_CAR_KEY_NAME = "carKeyName";
    private static final String KEY_CAR_KEY_ART = "carKeyArt";
    private static final String KEY_BLE_KEY_ID = "bleKeyId";
    private static final String KEY_COMPANY_ID = "companyId";
    private static final String KEY_CAR_MODEL = "carModel";
    private static final String KEY_CAR_COLOR = "carColor";
    private static final String KEY_PACKAGE_NAME = "issuerPackageName";
    private static final String KEY_ISSUE_TIME = "issuerTime";
    private static final String KEY_CAR_NAME = "carName";
    private static final String KEY_CAR_IMAGE_URL = "carImageUrl";
    private static final String KEY_PRODUCT_NAME = "productName";
    private static final String KEY_DELETE_LINK = "appDeleteLink";
    private static final String KEY_ENABLE_NEW_TASK = "enableNewTask";
    private static final String KEY_MASKING_VIN = "maskingVin";

    private String mCarImageUrl;
    /**
     * Key id, returned as the card id and compared in equals.
     */
    private String mKeyId;
    private String mCompanyId;
    private String mCarName;
    private String mCarColor;
    private String mCarModel;
    private String mCarKeyFace;
    private String mMaskingVin;
    private String mPackageName;
    private String mIssueTime;
    private boolean isEnableNewTask;
    /**
     * mProductName, mAppDeleteLink and isEnableNewTask have no setters in this class and are
     * filled only from a Parcel or from parse.
     */
    private String mProductName;
    private String mAppDeleteLink;

    public BLECarKeyInfo() {
        // Also places the card in the BLECARKEY group by setting the inherited group id.
        super("BLECAR", false);
        mCardGroupId = CardGroupType.BLECARKEY.getId();
    }

    protected BLECarKeyInfo(Parcel in) {
        // Base fields come first in the Parcel, so super must read them before this class reads
        // its own.
        super(in);
        this.mKeyId = in.readString();
        this.mCompanyId = in.readString();
        this.mCarName = in.readString();
        this.mCarColor = in.readString();
        this.mCarModel = in.readString();
        this.mCarKeyFace = in.readString();
        this.mMaskingVin = in.readString();
        this.mCarImageUrl = in.readString();
        this.mPackageName = in.readString();
        this.mIssueTime = in.readString();
        this.mProductName = in.readString();
        mAppDeleteLink = in.readString();
        // Stored as one byte, and only exactly 1 reads back as true.
        isEnableNewTask = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CardInfo)) return false;
        return TextUtils.equals(mKeyId, ((CardInfo) obj).getCardId()) && TextUtils.equals(mCardDevice, ((CardInfo) obj).mCardDevice);
    }

    public String getAppDeleteLink() {
        return mAppDeleteLink;
    }

    public String getCarColor() {
        return mCarColor;
    }

    public String getCarImageUrl() {
        return mCarImageUrl;
    }

    public String getCarKeyFace() {
        return mCarKeyFace;
    }

    public String getCarModel() {
        return mCarModel;
    }

    public String getCarName() {
        return mCarName;
    }

    /**
     * The key id stands in as the card id, so callers of getCardId see mKeyId.
     */
    @Override
    public String getCardId() {
        return mKeyId;
    }

    public String getCompanyId() {
        return mCompanyId;
    }

    public String getIssueTime() {
        return mIssueTime;
    }

    public String getMaskingVin() {
        return mMaskingVin;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getProductName() {
        return mProductName;
    }

    public boolean isEnableNewTask() {
        return isEnableNewTask;
    }

    @Override
    public boolean isBLECarKeyCard() {
        return true;
    }

    @Override
    public boolean isShowCardName() {
        return true;
    }

    @Override
    public boolean isVisibleInSwipingCardActivity() {
        return false;
    }

    public void setCarColor(String carColor) {
        mCarColor = carColor;
    }

    public void setCarImageUrl(String carImageUrl) {
        mCarImageUrl = carImageUrl;
    }

    public void setCarKeyFace(String carKeyFace) {
        mCarKeyFace = carKeyFace;
    }

    public void setCarModel(String carModel) {
        mCarModel = carModel;
    }

    public void setCarName(String carName) {
        mCarName = carName;
    }

    public void setCompanyId(String companyId) {
        mCompanyId = companyId;
    }

    public void setIssueTime(String issueTime) {
        mIssueTime = issueTime;
    }

    public void setKeyId(String keyId) {
        mKeyId = keyId;
    }

    public void setMaskingVin(String maskingVin) {
        mMaskingVin = maskingVin;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    @Override
    public JSONObject serialize() {
        // Starts from the base class JSON, so base and car-key fields end up in one object.
        JSONObject json = super.serialize();
        try {
            // org.json removes the key when put is given a null value, so unset fields are left
            // out of the output.
            json.put(KEY_BLE_KEY_ID, mKeyId);
            json.put(KEY_COMPANY_ID, mCompanyId);
            // The inherited card name is stored under "carKeyName", while mCarName goes under
            // "carName"; parse reads them back the same way.
            json.put(KEY_CAR_KEY_NAME, mCardName);
            json.put(KEY_CAR_COLOR, mCarColor);
            json.put(KEY_CAR_MODEL, mCarModel);
            json.put(KEY_CAR_KEY_ART, mCarKeyFace);
            json.put(KEY_MASKING_VIN, mMaskingVin);
            json.put(KEY_CAR_IMAGE_URL, mCarImageUrl);
            json.put(KEY_PACKAGE_NAME, mPackageName);
            json.put(KEY_ISSUE_TIME, mIssueTime);
            json.put(KEY_CAR_NAME, mCarName);
            json.put(KEY_PRODUCT_NAME, mProductName);
            json.put(KEY_DELETE_LINK, mAppDeleteLink);
            json.put(KEY_ENABLE_NEW_TASK, isEnableNewTask);
        } catch (JSONException e) {
            Logger.error("serialize ble key info to json object failed!", e);
        }
        return json;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay first to match the super(in) call in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(this.mKeyId);
        dest.writeString(this.mCompanyId);
        dest.writeString(this.mCarName);
        dest.writeString(this.mCarColor);
        dest.writeString(this.mCarModel);
        dest.writeString(this.mCarKeyFace);
        dest.writeString(this.mMaskingVin);
        dest.writeString(this.mCarImageUrl);
        dest.writeString(this.mPackageName);
        dest.writeString(this.mIssueTime);
        dest.writeString(this.mProductName);
        dest.writeString(this.mAppDeleteLink);
        // Written last, to match the reader's final readByte.
        dest.writeByte((byte) (isEnableNewTask ? 1 : 0));
    }

    @Override
    public CardInfo parse(JSONObject object) {
        // The base class parses its fields first, even when object is null; in that case this
        // class's fields are left unchanged.
        super.parse(object);
        if (object != null) {
            // optString returns "" for a missing key, so a field absent from the JSON becomes ""
            // rather than null; optBoolean likewise gives false.
            mKeyId = object.optString(KEY_BLE_KEY_ID);
            mCompanyId = object.optString(KEY_COMPANY_ID);
            mCardName = object.optString(KEY_CAR_KEY_NAME);
            mCarColor = object.optString(KEY_CAR_COLOR);
            mCarModel = object.optString(KEY_CAR_MODEL);
            mCarKeyFace = object.optString(KEY_CAR_KEY_ART);
            mMaskingVin = object.optString(KEY_MASKING_VIN);
            mCarImageUrl = object.optString(KEY_CAR_IMAGE_URL);
            mPackageName = object.optString(KEY_PACKAGE_NAME);
            mIssueTime = object.optString(KEY_ISSUE_TIME);
            mCarName = object.optString(KEY_CAR_NAME);
            mProductName = object.optString(KEY_PRODUCT_NAME);
            mAppDeleteLink = object.optString(KEY_DELETE_LINK);
            isEnableNewTask = object.optBoolean(KEY_ENABLE_NEW_TASK);
        }
        // Returns this instance, typed as CardInfo.
        return this;
    }
}
