/*
 * Models a digital car key as a card and converts it between three forms: org.json objects through
 * parse and serialize, Android parcels through writeToParcel and the Parcel constructor, and Gson
 * through the SerializedName annotations. The nested Entitlement, SupportedEntitlements,
 * SharingConfig and ActivationOptions types follow the same pattern. Each parse fills the object
 * in place and returns it, so a call can be chained off a new instance. The outer parse runs the
 * base class parse first, then reads the key fields and builds the nested objects. The parcel
 * writer and the Parcel constructor share one field order. getStatus, the passive entry checks and
 * getRKEFunctions combine raw fields with the Product object, and getRKEFunctions can fill the
 * merged remote-function list lazily from RKEData.
 */
package com.miui.dalmedor.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the base CardInfo fields mCardDevice, mCardName, mCardGroupId, mIsSecure and mCardUIInfo
 * directly. serialize, writeToParcel and parse each call the superclass version first, so base
 * data always comes before the key data.
 */
public class CarKeyCardInfo extends CardInfo implements Parcelable {
    /**
     * Status codes are matched against mStatus and getStatus. isCardActive accepts only
     * STATUS_ACTIVE. getStatus substitutes the cloud status only when that status equals
     * STATUS_IN_TERMINATION.
     */
    public static final int STATUS_INACTIVE = 14;
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_PERSONALIZING = 2;
    public static final int STATUS_SUSPEND_BY_ISSUER = 6;
    public static final int STATUS_SUSPEND_LOST_MODE = 7;
    public static final int STATUS_TERMINATED_BY_ISSUER = 10;
    public static final int STATUS_SUSPENDED = 101;
    public static final int STATUS_TERMINATED = 105;
    public static final int STATUS_IN_TERMINATION = 15;

    /**
     * These values are compared with mPendingAction. parse reads that field with optString, so a
     * response without "pendingAction" yields an empty string rather than PENDING_ACTION_NONE.
     */
    public static final String PENDING_ACTION_NONE = "NONE";
    public static final String PENDING_ACTION_TERMINATE = "TERMINATE";

    /**
     * This is the same key string that parse and serialize use for mShareableKeys.
     */
    public static final String SHAREABLE_KEYS = "shareableKeys";

    /**
     * Gson reads and writes mFriendlyName under this name. The parse and serialize path instead
     * uses "name", through parseFriendName and serializeFriendName.
     */
    public static final String OTHER_FRIENDLY_NAME = "friendlyName";

    /**
     * The one key used for the expiration time by the Gson annotation, serialize and parse, so all
     * three stay in step.
     */
    private static final String EXPIRATION_TIME = "expiredAt";
    private static final String KEY_CONFIGURATION_NOTIFICATION_TIMESTAMP = "configNotificationTimestamp";

    /**
     * 1：待分享
     * 2：分享中的钥匙
     * 3：分享失败
     * 4：分享过期
     */
    public static final int SHARE_TYPE_PENDING = 1;
    public static final int SHARE_TYPE_GOING = 2;
    public static final int SHARE_TYPE_FAIL = 3;
    public static final int SHARE_TYPE_OUT_DATE = 4;

    /**
     * isPhoneDeviceType matches against DEVICE_TYPE_PHONE with TextUtils.equals, so the comparison
     * is exact and case-sensitive.
     */
    public static final String DEVICE_TYPE_PHONE = "PHONE";
    public static final String DEVICE_TYPE_WEAR = "WATCH";
    
    /**
     * Only parse sets this flag. It defaults to true there when "supportSharingPasswordActivation"
     * is absent. An instance that never went through parse holds the Java default, false.
     */
    private boolean isSharingPasswordActivationSupport;

    @Override
    public boolean equals(Object o) {
        // Two cards are equal when this key id matches the other card's getCardId and both
        // mCardDevice values match. Any CardInfo subclass can compare equal. TextUtils.equals
        // treats two null ids as equal, so two unparsed cards on the same device match.
        return this == o || o instanceof CardInfo && TextUtils.equals(mKeyId, ((CardInfo) o).getCardId()) && TextUtils.equals(mCardDevice, ((CardInfo) o).mCardDevice);
    }

    /**
     * Holds one access profile as a value plus a short and a long description. JSON and the parcel
     * both carry the three strings in the order value, description, long description.
     */
    public static class Entitlement extends AbsPrivilege implements Parcelable, ObjectParser<Entitlement> {
        public static final String KEY_DESC = "description";
        public static final String KEY_LONG_DESC = "longDescription";
        public static final String KEY_VALUE = "value";

        @SerializedName(KEY_VALUE)
        private String mValue;
        @SerializedName(KEY_DESC)
        private String mDescription;
        @SerializedName(KEY_LONG_DESC)
        private String mLongDescription;


        @Override
        public String getValue() {
            return mValue;
        }

        @Override
        public String getDescription() {
            return mDescription;
        }

        @Override
        public String getLongDescription() {
            return mLongDescription;
        }

        /**
         * A JSONException is logged and the object built so far is still returned. org.json's put
         * removes a key whose value is null, so null fields are simply left out.
         */
        public JSONObject serialize() {
            JSONObject object = new JSONObject();
            try {
                object.put(KEY_VALUE, mValue);
                object.put(KEY_DESC, mDescription);
                object.put(KEY_LONG_DESC, mLongDescription);
            } catch (JSONException e) {
                Logger.e("serialize entitlement", e);
            }
            return object;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This order must match the Parcel constructor below exactly, because a parcel carries
            // no field names.
            dest.writeString(this.mValue);
            dest.writeString(this.mDescription);
            dest.writeString(this.mLongDescription);
        }

        public Entitlement() {
        }

        protected Entitlement(Parcel in) {
            this.mValue = in.readString();
            this.mDescription = in.readString();
            this.mLongDescription = in.readString();
        }

        /**
         * SupportedEntitlements and the outer class rely on this creator when they rebuild
         * entitlements with createTypedArrayList and readParcelable.
         */
        public static final Parcelable.Creator<Entitlement> CREATOR = new Parcelable.Creator<Entitlement>() {
            @Override
            public Entitlement createFromParcel(Parcel source) {
                return new Entitlement(source);
            }

            @Override
            public Entitlement[] newArray(int size) {
                return new Entitlement[size];
            }
        };

        @Override
        public Entitlement parse(JSONObject obj) {
            if (obj != null) {
                mValue = obj.optString(KEY_VALUE);
                mDescription = obj.optString(KEY_DESC);
                mLongDescription = obj.optString(KEY_LONG_DESC);
            }
            return this;
        }
    }

    /**
     * Wraps the list of entitlements a key can hold. getSupportedEntitlements on the outer class
     * returns it, and it is filled by parse or from a parcel.
     */
    public static final class SupportedEntitlements implements Parcelable, ObjectParser<SupportedEntitlements> {
        public static final String KEY_ENTITLEMENTS = "entitlements";

        @SerializedName(KEY_ENTITLEMENTS)
        private List<Entitlement> mEntitlementList;

        public List<Entitlement> getEntitlementList() {
            return mEntitlementList;
        }

        public JSONObject serialize() {
            JSONObject object = new JSONObject();
            try {
                JSONArray array = new JSONArray();
                // Serialization is delegated to each entry, so the array keeps the list order.
                for (Entitlement entitlement : mEntitlementList) {
                    array.put(entitlement.serialize());
                }
                object.put(KEY_ENTITLEMENTS, array);
            } catch (JSONException e) {
                Logger.e("serialize SupportedEntitlements", e);
            }
            return object;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Parcel stores a null list as a marker, and createTypedArrayList returns null for it,
            // so a null list also comes back as null after the round trip.
            dest.writeTypedList(this.mEntitlementList);
        }

        public SupportedEntitlements() {
        }

        protected SupportedEntitlements(Parcel in) {
            this.mEntitlementList = in.createTypedArrayList(Entitlement.CREATOR);
        }

        public static final Parcelable.Creator<SupportedEntitlements> CREATOR = new Parcelable.Creator<SupportedEntitlements>() {
            @Override
            public SupportedEntitlements createFromParcel(Parcel source) {
                return new SupportedEntitlements(source);
            }

            @Override
            public SupportedEntitlements[] newArray(int size) {
                return new SupportedEntitlements[size];
            }
        };

        @Override
        public SupportedEntitlements parse(JSONObject obj) {
            if (obj != null) {
                // Without the array the list becomes an immutable empty list, so callers must not
                // add to it. An array element that is not an object still adds an Entitlement with
                // null fields. For example, an array with two objects and one number gives three
                // entries.
                JSONArray supportedArray = obj.optJSONArray(KEY_ENTITLEMENTS);
                if (supportedArray == null) {
                    mEntitlementList = Collections.emptyList();
                } else {
                    mEntitlementList = new ArrayList<>();
                    for (int i = 0; i < supportedArray.length(); i++) {
                        Entitlement entitlement = new Entitlement();
                        entitlement.parse(supportedArray.optJSONObject(i));
                        mEntitlementList.add(entitlement);
                    }
                }
            }
            return this;
        }
    }

    /**
     * This empty abstract base lets getPrivilege return mEntitlement through the
     * ICommonKeyPrivilege contract rather than the concrete Entitlement type.
     */
    public abstract static class AbsPrivilege implements ICommonKeyPrivilege {
    }

    /**
     * Describes how a key may be shared: whether it can go to a wearable, the wearable app package
     * and link, whether activation is needed, and which activation options apply.
     */
    public static class SharingConfig implements Parcelable, ObjectParser<SharingConfig> {

        private static final String KEY_SHARE_TO_WEARABLE = "shareableToWearable";
        private static final String KEY_WEARABLE_APP_PKG_NAME = "wearableAppPkgName";
        private static final String KEY_WEARABLE_APP_LINK = "wearableAppLink";
        private static final String KEY_WEARABLE_APP_LINK_OPEN_TYPE = "wearableAppLinkOpenType";
        private static final String KEY_ACTIVATION_REQUIRED = "activationRequired";
        private static final String KEY_ACTIVATION_OPTIONS = "activationOptions";

        @SerializedName(KEY_SHARE_TO_WEARABLE)
        private boolean isShareSupportedToWearable;
        @SerializedName(KEY_WEARABLE_APP_PKG_NAME)
        private String mWearPkg;
        @SerializedName(KEY_WEARABLE_APP_LINK)
        private String mWearLink;
        @SerializedName(KEY_WEARABLE_APP_LINK_OPEN_TYPE)
        private int mLinkType;

        @SerializedName(KEY_ACTIVATION_REQUIRED)
        private boolean isActivationRequired;

        @SerializedName(KEY_ACTIVATION_OPTIONS)
        private ActivationOptions mActivationOptions;

        public boolean isShareSupportedToWearable() {
            return isShareSupportedToWearable;
        }

        public String getWearPkg() {
            return mWearPkg;
        }

        public String getWearLink() {
            return mWearLink;
        }

        public ActivationOptions getActivationOptions() {
            return mActivationOptions;
        }

        public boolean isActivationRequired() {
            return isActivationRequired;
        }

        /**
         * Returns false when no activation options were parsed. This value comes from the options
         * list and is separate from the outer card's sharingPasswordRequired field.
         */
        public boolean isSharingPasswordRequired() {
            if (mActivationOptions != null) {
                return mActivationOptions.isNeedSharingPasswordActivation();
            }
            return false;
        }

        public JSONObject serialize() {
            JSONObject object = new JSONObject();
            try {
                object.put(KEY_SHARE_TO_WEARABLE, isShareSupportedToWearable);
                object.put(KEY_WEARABLE_APP_PKG_NAME, mWearPkg);
                object.put(KEY_WEARABLE_APP_LINK, mWearLink);
                object.put(KEY_WEARABLE_APP_LINK_OPEN_TYPE, mLinkType);
                object.put(KEY_ACTIVATION_REQUIRED, isActivationRequired);
                // The options key is written only when options exist, which matches parse: parse
                // builds options only when the key holds an object.
                if (mActivationOptions != null) {
                    object.put(KEY_ACTIVATION_OPTIONS, mActivationOptions.serialize());
                }
            } catch (JSONException e) {
                Logger.e("serialize wear config", e);
            }
            return object;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Booleans are stored as one byte each. The reader checks the first with == 1 and the
            // second with != 0, and both agree for the 0 and 1 written here.
            dest.writeByte(isShareSupportedToWearable ? (byte) 1 : (byte) 0);
            dest.writeString(mWearPkg);
            dest.writeString(mWearLink);
            dest.writeInt(mLinkType);
            dest.writeByte(this.isActivationRequired ? (byte) 1 : (byte) 0);
            // writeParcelable records the class name before the content, or a null marker, and
            // readParcelable returns null for that marker.
            dest.writeParcelable(this.mActivationOptions, flags);
        }

        @Override
        public SharingConfig parse(JSONObject obj) {
            if (obj != null) {
                isShareSupportedToWearable = obj.optBoolean(KEY_SHARE_TO_WEARABLE);
                mWearPkg = obj.optString(KEY_WEARABLE_APP_PKG_NAME);
                mWearLink = obj.optString(KEY_WEARABLE_APP_LINK);
                mLinkType = obj.optInt(KEY_WEARABLE_APP_LINK_OPEN_TYPE);
                isActivationRequired = obj.optBoolean(KEY_ACTIVATION_REQUIRED);
                // parse changes this object in place, so when the options object is absent, any
                // earlier mActivationOptions stays as it was.
                JSONObject activationOptionsJson = obj.optJSONObject(KEY_ACTIVATION_OPTIONS);
                if (activationOptionsJson != null) {
                    mActivationOptions = new ActivationOptions().parse(activationOptionsJson);
                }
            }
            return this;
        }

        public SharingConfig() {
        }

        protected SharingConfig(Parcel in) {
            this.isShareSupportedToWearable = in.readByte() == 1;
            this.mWearPkg = in.readString();
            this.mWearLink = in.readString();
            this.mLinkType = in.readInt();
            this.isActivationRequired = in.readByte() != 0;
            // The class loader of ActivationOptions is used to find that class's CREATOR when the
            // parcel is read.
            this.mActivationOptions = in.readParcelable(ActivationOptions.class.getClassLoader());
        }

        public static final Creator<SharingConfig> CREATOR = new Creator<SharingConfig>() {
            @Override
            public SharingConfig createFromParcel(Parcel source) {
                return new SharingConfig(source);
            }

            @Override
            public SharingConfig[] newArray(int size) {
                return new SharingConfig[size];
            }
        };
    }

    /**
     * Holds the list of activation methods a shared key needs and the length of the sharing
     * password. The length is kept as a string, just as the JSON carries it.
     */
    public static class ActivationOptions implements Parcelable, ObjectParser<ActivationOptions> {
        private static final String KEY_ACTIVATION_OPTIONS_LIST = "activationOptionsList";
        private static final String KEY_SHARING_PASSWORD_LENGTH = "sharingPasswordLength";

        private List<String> mActivationOptionsList;
        private String mSharingPasswordLength;

        public List<String> getActivationOptionsList() {
            return mActivationOptionsList;
        }

        public String getSharingPasswordLength() {
            return mSharingPasswordLength;
        }

        /**
         * True only when the list holds the exact string "sharingPasswordActivation". For example,
         * ["faceActivation", "sharingPasswordActivation"] gives true, while an empty or null list
         * gives false.
         */
        public boolean isNeedSharingPasswordActivation() {
            if (!CollectionUtils.isListEmpty(mActivationOptionsList)) {
                return mActivationOptionsList.contains("sharingPasswordActivation");
            }
            return false;
        }

        public void setActivationOptionsList(List<String> activationOptionsList) {
            mActivationOptionsList = activationOptionsList;
        }

        public void setSharingPasswordLength(String sharingPasswordLength) {
            mSharingPasswordLength = sharingPasswordLength;
        }

        public JSONObject serialize() {
            JSONObject object = new JSONObject();
            try {
                // A null or empty list leaves the key out. When parse later finds no array, it
                // leaves the list as it was, so an empty list does not come back as an empty list.
                if (!CollectionUtils.isListEmpty(mActivationOptionsList)) {
                    JSONArray array = new JSONArray();
                    for (String item : mActivationOptionsList) {
                        array.put(item);
                    }
                    object.put(KEY_ACTIVATION_OPTIONS_LIST, array);
                }
                // optString in parse turns a missing length into "". A null length is dropped here
                // by put.
                object.put(KEY_SHARING_PASSWORD_LENGTH, mSharingPasswordLength);
            } catch (JSONException e) {
                Logger.e("serialize activation options", e);
            }
            return object;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            // Parcel writes a null string list as a marker, and createStringArrayList turns that
            // back into null.
            dest.writeStringList(this.mActivationOptionsList);
            dest.writeString(this.mSharingPasswordLength);
        }

        @Override
        public ActivationOptions parse(JSONObject obj) {
            if (obj != null) {
                JSONArray optionsArray = obj.optJSONArray(KEY_ACTIVATION_OPTIONS_LIST);
                if (optionsArray != null) {
                    mActivationOptionsList = new ArrayList<>();
                    for (int i = 0; i < optionsArray.length(); i++) {
                        mActivationOptionsList.add(optionsArray.optString(i));
                    }
                }
                mSharingPasswordLength = obj.optString(KEY_SHARING_PASSWORD_LENGTH);
            }
            return this;
        }

        public ActivationOptions() {
        }

        protected ActivationOptions(Parcel in) {
            this.mActivationOptionsList = in.createStringArrayList();
            this.mSharingPasswordLength = in.readString();
        }

        public static final Creator<ActivationOptions> CREATOR = new Creator<ActivationOptions>() {
            @Override
            public ActivationOptions createFromParcel(Parcel source) {
                return new ActivationOptions(source);
            }

            @Override
            public ActivationOptions[] newArray(int size) {
                return new ActivationOptions[size];
            }
        };
    }

    /**
     * isUASupported returns false for the brand ids in this fixed list and true for any other id.
     */
    private static final List<String> UA_BRAND_LIST_UNSUPPORTED = Arrays.asList("0082", "0112");

    /**
     * getCardId and getKeyId both return this id. equals compares it, and getRKEFunctions uses it
     * to look up RKEData.
     */
    @SerializedName("keyId")
    private String mKeyId;

    /**
     * Gson accepts either "friendlyName" or "keyName" on input and always writes "friendlyName".
     */
    @SerializedName(alternate = "keyName", value = OTHER_FRIENDLY_NAME)
    private String mFriendlyName;
    @SerializedName("status")
    private int mStatus;
    /* passive entry status
     * 0：未设置
     * 1：已开启无感寻车 setPassiveEntry 参数为 true
     * 2：未开启无感寻车 setPassiveEntry 参数为 false
     */
    private int mPassiveEntryStatus;

    /**
     * 数字钥匙在云端的状态，为 IN_TERMINATION(15) 时 getStatus 返回该值
     */
    @SerializedName("keyStatusInCloud")
    private int mStatusInCloud;

    @SerializedName("statusDesc")
    private String mStatusDesc;
    @SerializedName("keyType")
    private String mKeyType;

    @SerializedName("validFrom")
    private String mValidFrom;
    @SerializedName("validTo")
    private String mValidTo;
    @SerializedName("createdAt")
    private String mCreatedAt;
    @SerializedName("vehicleId")
    private String mVehicleId;
    @SerializedName("vehicleOEMId")
    private String mVehicleOEMId;
    @SerializedName("vehicleBrandName")
    private String mVehicleBrandName;
    @SerializedName("vehicleBrandId")
    private String mVehicleBrandId;
    @SerializedName("sharedKeys")
    private String mSharedKeys;

    @SerializedName("shareableKeys")
    private String mShareableKeys;
    @SerializedName("uiIdentifier")
    private String mUiIdentifier;

    @SerializedName("sharingPasswordRequired")
    private boolean mSharingPasswordRequired;

    @SerializedName("brand")
    private String mBrand;
    @SerializedName("model")
    private String mModel;

    @SerializedName("deviceModel")
    private String mDeviceModel;

    @SerializedName("deviceType")
    private String mDeviceType;

    @SerializedName("userAuthenticationPolicy")
    private String mUserAuthenticationPolicy;

    @SerializedName("entitlement")
    private Entitlement mEntitlement;
    @SerializedName("supportedEntitlements")
    private SupportedEntitlements mSupportedEntitlements;
    @SerializedName("suspendReason")
    private String mSuspendReason;

    @SerializedName("product")
    private Product mProduct;
    @SerializedName("uiConfig")
    private UIConfig mUIConfig;
    @SerializedName("sharingSupport")
    private boolean mSharingSupport;

    /**
     * Has no Gson name. parse and serialize carry it as "mergeRKE", and mergeRKEFunctions or the
     * lazy load in getRKEFunctions fill it.
     */
    private List<RKE> mMergedRKEFunctions;

    @SerializedName("sharingConfig")
    private SharingConfig mSharingConfig;

    @SerializedName("activationDescription")
    private List<Description> mActivationDescription;

    @SerializedName("mailboxId")
    private String mMailboxId;

    @SerializedName(EXPIRATION_TIME)
    private String mExpirationTime;

    @SerializedName(KEY_CONFIGURATION_NOTIFICATION_TIMESTAMP)
    private long mKeyConfigurationNotificationTime;

    /**
     * Read from "pendingAction" in parse and compared with the PENDING_ACTION constants.
     */
    private String mPendingAction;

    /**
     * Set only through setRemainingTime. Neither serialize, parse nor the parcel code reads or
     * writes it.
     */
    private long mRemainingTime;

    /**
     * The type "EVREZA" is passed as secure, then mIsSecure is overwritten with false. That
     * override must come after super(). Keys made here join the CCC card group.
     */
    public CarKeyCardInfo() {
        super("EVREZA", true);
        this.mPassiveEntryStatus = 0;
        this.mCardGroupId = CardGroupType.CCC.getId();
        mIsSecure = false;
    }

    /**
     * Unlike the no-argument constructor, this one leaves mCardGroupId and mIsSecure as the
     * superclass sets them.
     */
    public CarKeyCardInfo(String cardType, boolean isSecure) {
        super(cardType, isSecure);
        this.mPassiveEntryStatus = 0;
    }

    /**
     * Stores the raw code. The boolean overload further down maps true to 1 and false to 2.
     */
    public void setPassiveEntry(int passiveEntry) {
        this.mPassiveEntryStatus = passiveEntry;
    }

    /**
     * Any positive code counts as set. For example, 2 is valid but not enabled, and 0 (the
     * constructor default) is neither.
     */
    public boolean isPassiveEntryValid() {
        return mPassiveEntryStatus > 0;
    }

    public boolean isPassiveEntryEnable() {
        return mPassiveEntryStatus == 1;
    }

    @Override
    public String getCardId() {
        return mKeyId;
    }

    @Override
    public boolean isDigitalCarKeyCard() {
        return true;
    }

    @Override
    public String getCardName() {
        return mFriendlyName;
    }

    /**
     * For example, with mStatus 1 and mStatusInCloud 15 this returns 15. With mStatusInCloud 0,
     * the value parse gives when the key is missing, it returns mStatus.
     */
    public int getStatus() {
        return mStatusInCloud == STATUS_IN_TERMINATION ? mStatusInCloud : mStatus;
    }

    public String getStatusDesc() {
        return mStatusDesc;
    }

    @Override
    public boolean isCardActive() {
        // Reads mStatus, not getStatus. A key whose mStatus is 1 while its cloud status is 15
        // still reports active here, even though getStatus returns 15.
        return mStatus == STATUS_ACTIVE;
    }

    public String getKeyType() {
        return mKeyType;
    }

    /**
     * Requires the exact string "OWNER". Null, an empty string or a different case all give false.
     */
    public boolean isOwnerType() {
        return TextUtils.equals(mKeyType, "OWNER");
    }

    public String getValidFrom() {
        return mValidFrom;
    }

    public String getValidTo() {
        return mValidTo;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public String getVehicleId() {
        return mVehicleId;
    }

    public String getVehicleOEMId() {
        return mVehicleOEMId;
    }

    public void setVehicleOEMId(String vehicleOEMId) {
        mVehicleOEMId = vehicleOEMId;
    }

    public String getVehicleBrandName() {
        return mVehicleBrandName;
    }

    public void setVehicleBrandName(String vehicleBrandName) {
        mVehicleBrandName = vehicleBrandName;
    }

    public String getVehicleBrandId() {
        return mVehicleBrandId;
    }

    public void setVehicleBrandId(String vehicleBrandId) {
        mVehicleBrandId = vehicleBrandId;
    }

    public String getSharedKeys() {
        return mSharedKeys;
    }

    public void setSharedKeys(String sharedKeys) {
        mSharedKeys = sharedKeys;
    }

    public String getShareableKeys() {
        return mShareableKeys;
    }

    public void setShareableKeys(String shareableKeys) {
        mShareableKeys = shareableKeys;
    }

    public String getUiIdentifier() {
        return mUiIdentifier;
    }

    public boolean isSharingPasswordRequired() {
        return mSharingPasswordRequired;
    }

    public String getBrand() {
        return mBrand;
    }

    public String getModel() {
        return mModel;
    }

    public String getDeviceModel() {
        return mDeviceModel;
    }

    public String getDeviceType() {
        return mDeviceType;
    }

    public boolean isPhoneDeviceType() {
        return TextUtils.equals(mDeviceType, DEVICE_TYPE_PHONE);
    }

    public String getUserAuthenticationPolicy() {
        return mUserAuthenticationPolicy;
    }

    public String getMailboxID() {
        return mMailboxId;
    }

    /**
     * True when the mailbox ID is null or empty. In this class mMailboxId is filled from a
     * parcel, by Gson through its annotation, or by parse.
     */
    public boolean isVirtualCard() {
        // After parse, a response without "mailboxId" gives "" through optString, which also
        // counts as virtual.
        return TextUtils.isEmpty(getMailboxID());
    }

    public String getKeyId() {
        return mKeyId;
    }

    public void setKeyId(String keyId) {
        mKeyId = keyId;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    /**
     * The JSON path uses "name" rather than the Gson key. These hooks are protected, so a subclass
     * can change the key, and the parse hook must read the same key this one writes.
     */
    protected void serializeFriendName(JSONObject jsonObject) throws JSONException {
        jsonObject.put("name", mFriendlyName);
    }

    protected void parseFriendName(JSONObject jsonObject) {
        mFriendlyName = jsonObject.optString("name");
    }

    /**
     * The key is written only when an entitlement exists, so a card without one serializes with no
     * "entitlement" entry.
     */
    protected void serializeKeyAccessProfileEntitlement(JSONObject objForm) throws JSONException {
        if (mEntitlement != null) {
            objForm.put("entitlement", mEntitlement.serialize());
        }
    }

    /**
     * When the object is absent, mEntitlement is not cleared, because parse updates this instance
     * in place.
     */
    protected void parseEntitlement(JSONObject objForm) {
        JSONObject entitlementJson = objForm.optJSONObject("entitlement");
        if (entitlementJson != null) {
            mEntitlement = new Entitlement().parse(entitlementJson);
        }
    }

    protected void serializeKeySupportedAccessProfilesEntitlement(JSONObject objForm) throws JSONException {
        if (mSupportedEntitlements != null) {
            objForm.put("supportedEntitlements", mSupportedEntitlements.serialize());
        }
    }

    /**
     * Like parseEntitlement, this replaces mSupportedEntitlements only when the JSON holds an
     * object, and otherwise keeps the earlier value.
     */
    protected void parseSupportedEntitlement(JSONObject objForm) {
        JSONObject supportedObj = objForm.optJSONObject("supportedEntitlements");
        if (supportedObj != null) {
            mSupportedEntitlements = new SupportedEntitlements().parse(supportedObj);
        }
    }

    public String getSuspendReason() {
        return mSuspendReason;
    }

    public AbsPrivilege getPrivilege() {
        return mEntitlement;
    }

    public SupportedEntitlements getSupportedEntitlements() {
        return mSupportedEntitlements;
    }

    /**
     * Depends entirely on Product. A card with no product cannot be renamed.
     */
    public boolean isSupportToModifyName() {
        return mProduct != null && mProduct.isSupportRename();
    }

    public boolean isSupportToShare() {
        return mSharingSupport;
    }

    public Product getProduct() {
        return mProduct;
    }

    public UIConfig getUIConfig() {
        return mUIConfig;
    }

    /**
     * Returns false when no product was parsed or unparceled.
     */
    @Override
    public boolean isShowCardName() {
        return mProduct != null && mProduct.isShowKeyName();
    }

    public long getRemainingTime() {
        return mRemainingTime;
    }

    public void setRemainingTime(long remainingTime) {
        this.mRemainingTime = remainingTime;
    }

    /**
     * A positive timestamp means a configuration notification arrived. The default, and the value
     * parse gives for a missing key, is 0.
     */
    public boolean isUpdateKeyConfiguration() {
        return mKeyConfigurationNotificationTime > 0;
    }

    public long getKeyConfigurationNotificationTime() {
        return mKeyConfigurationNotificationTime;
    }

    public void setKeyConfigurationNotificationTime(long keyConfigurationNotificationTime) {
        mKeyConfigurationNotificationTime = keyConfigurationNotificationTime;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    public void setUIConfig(UIConfig UIConfig) {
        this.mUIConfig = UIConfig;
    }

    public void setFriendlyName(String friendlyName) {
        this.mFriendlyName = friendlyName;
    }

    /**
     * Has three cases. Without a product the result is an immutable empty list. If the product
     * does not support scanned functions, the result is the product's full list. Otherwise the
     * result is the merged list, which is filled from RKEData on first use.
     */
    public List<RKE> getRKEFunctions(Context context) {
        if (mProduct != null) {
            if (mProduct.isScanVehicleRKESupported()) {
                // RKEData is consulted only while the merged list is null or empty. After a merge
                // produces entries, later calls return them without reloading. If the data is
                // incomplete, the list is returned as it stands.
                if (CollectionUtils.isListEmpty(mMergedRKEFunctions)) {
                    RKEData data = RKEData.get(context, getCardId());
                    if (data.isComplete()) {
                        mergeRKEFunctions(data.getAllRKEFunctions());
                    }
                }
                return mMergedRKEFunctions;
            } else {
                return mProduct.getRKEs();
            }
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Keeps the product's functions whose ids appear in rkEs, in product order. For example,
     * product [A, B, C] with rkEs [C, A] gives [A, C]. Each early return leaves any earlier merged
     * list unchanged.
     */
    public void mergeRKEFunctions(List<String> rkEs) {
        if (CollectionUtils.isListEmpty(rkEs)) {
            return;
        }
        Product product = getProduct();
        if (product == null) {
            return;
        }
        List<RKE> productRKEs = product.getRKEs();
        if (CollectionUtils.isListEmpty(productRKEs)) {
            return;
        }
        // A fresh list replaces the old one, so this also works when parse left an immutable empty
        // list.
        mMergedRKEFunctions = new ArrayList<>();
        for (int i = 0; i < productRKEs.size(); i++) {
            RKE rke = productRKEs.get(i);
            // The break adds each product function at most once, even when its id repeats in rkEs.
            for (int j = 0; j < rkEs.size(); j++) {
                if (TextUtils.equals(rke.getFunctionId(), rkEs.get(j))) {
                    mMergedRKEFunctions.add(rke);
                    break;
                }
            }
        }
    }

    /**
     * Maps the flag onto the same codes that isPassiveEntryEnable and isPassiveEntryValid check:
     * true gives 1, false gives 2.
     */
    public void setPassiveEntry(boolean passiveEntry) {
        mPassiveEntryStatus = passiveEntry ? 1 : 2;
    }

    public boolean isSupportPassiveEntry() {
        Product product = getProduct();
        if (product != null) {
            return product.isPassiveEntrySupported();
        } else {
            return false;
        }
    }

    /**
     * Looks only at whether the product lists any functions, regardless of scan support or the
     * merged list.
     */
    public boolean isSupportedRKEFeature() {
        Product product = this.getProduct();
        return product != null && !CollectionUtils.isListEmpty(product.getRKEs());
    }

    public SharingConfig getSharingConfig() {
        return mSharingConfig;
    }

    public String getPendingAction() {
        return mPendingAction;
    }

    public List<Description> getActivationDescription() {
        return mActivationDescription;
    }

    /**
     * Numbers each entry and puts a newline between entries but not after the last one. Two
     * entries "a" and "b" give "1.a\n2.b". A null or empty list gives "".
     */
    public String getActivationDescriptionFormatted() {
        StringBuilder descBuilder = new StringBuilder();
        if (!CollectionUtils.isListEmpty(mActivationDescription)) {
            int length = mActivationDescription.size();
            for (int index = 0; index < length; index++) {
                if (index < (length - 1)) {
                    descBuilder.append(index + 1)
                            .append(".")
                            .append(mActivationDescription.get(index).getSpecificResourceByLanguage())
                            .append("\n");
                } else {
                    descBuilder.append(index + 1)
                            .append(".")
                            .append(mActivationDescription.get(index).getSpecificResourceByLanguage());
                }
            }
        }
        return descBuilder.toString();
    }

    /**
     * A null brand id, or the "" that parse gives for a missing key, is not in the list, so the
     * result is true.
     */
    public boolean isUASupported() {
        return !UA_BRAND_LIST_UNSUPPORTED.contains(mVehicleBrandId);
    }

    public boolean isSharingPasswordActivationSupport() {
        return isSharingPasswordActivationSupport;
    }

    @Override
    public JSONObject serialize() {
        // The base object is built first, so key fields written with the same name as a base key
        // replace it.
        JSONObject objForm = super.serialize();
        try {
            objForm.put("keyId", mKeyId);
            serializeFriendName(objForm);
            objForm.put("status", mStatus);
            objForm.put("statusDesc", mStatusDesc);
            objForm.put("keyType", mKeyType);
            objForm.put("validFrom", mValidFrom);
            objForm.put("validTo", mValidTo);
            objForm.put("createdAt", mCreatedAt);
            objForm.put("vehicleId", mVehicleId);
            objForm.put("vehicleOEMId", mVehicleOEMId);
            objForm.put("vehicleBrandName", mVehicleBrandName);
            objForm.put("vehicleBrandId", mVehicleBrandId);
            objForm.put("sharedKeys", mSharedKeys);
            objForm.put("shareableKeys", mShareableKeys);
            objForm.put("uiIdentifier", mUiIdentifier);
            objForm.put("sharingPasswordRequired", mSharingPasswordRequired);
            objForm.put("brand", mBrand);
            objForm.put("model", mModel);
            objForm.put("userAuthenticationPolicy", mUserAuthenticationPolicy);
            objForm.put("mailboxId", mMailboxId);
            // put drops null strings, and parse then reads them back as "".
            objForm.put(EXPIRATION_TIME, mExpirationTime);

            serializeKeyAccessProfileEntitlement(objForm);
            serializeKeySupportedAccessProfilesEntitlement(objForm);

            objForm.put("suspendReason", mSuspendReason);

            if (mProduct != null) {
                objForm.put("product", mProduct.serialize());
            }

            if (mUIConfig != null) {
                objForm.put("uiConfig", mUIConfig.serialize());
            }

            objForm.put("sharingSupport", mSharingSupport);

            // Only a non-empty list is written. When parse finds no "mergeRKE" it sets an empty
            // list, and getRKEFunctions then loads from RKEData again.
            if (!CollectionUtils.isListEmpty(mMergedRKEFunctions)) {
                JSONArray rkeArray = new JSONArray();
                for (RKE rke : mMergedRKEFunctions) {
                    rkeArray.put(rke.serialize());
                }
                objForm.put("mergeRKE", rkeArray);
            }
            if (mSharingConfig != null) {
                objForm.put("sharingConfig", mSharingConfig.serialize());
            }
            objForm.put("pendingAction", mPendingAction);

            if (!CollectionUtils.isListEmpty(mActivationDescription)) {
                JSONArray descArray = new JSONArray();
                for (Description item : mActivationDescription) {
                    descArray.put(item.serialize());
                }
                objForm.put("activationDescription", descArray);
            }
            // Writes the raw passive entry code, so 0, 1 and 2 all survive a round trip through
            // parse.
            objForm.put("passiveEntry", mPassiveEntryStatus);

            objForm.put("keyStatusInCloud", mStatusInCloud);

            objForm.put(KEY_CONFIGURATION_NOTIFICATION_TIMESTAMP, mKeyConfigurationNotificationTime);

            // Written under the same key parse reads. parse defaults the value to true only when
            // this key is missing.
            objForm.put("supportSharingPasswordActivation", isSharingPasswordActivationSupport);

        } catch (JSONException e) {
            Logger.e("serialize digitlakey info to json object failed!", e);
        }
        return objForm;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields are written first, and the Parcel constructor reads them first through
        // super(in). Any new field must be added at the same position on both sides.
        super.writeToParcel(dest, flags);
        dest.writeString(this.mKeyId);
        dest.writeString(this.mFriendlyName);
        dest.writeInt(this.mStatus);
        dest.writeString(this.mStatusDesc);
        dest.writeString(this.mKeyType);
        dest.writeString(this.mValidFrom);
        dest.writeString(this.mValidTo);
        dest.writeString(this.mCreatedAt);
        dest.writeString(this.mVehicleId);
        dest.writeString(this.mVehicleOEMId);
        dest.writeString(this.mVehicleBrandName);
        dest.writeString(this.mVehicleBrandId);
        dest.writeString(this.mSharedKeys);
        dest.writeString(this.mShareableKeys);
        dest.writeString(this.mUiIdentifier);
        dest.writeByte(this.mSharingPasswordRequired ? (byte) 1 : (byte) 0);
        dest.writeString(this.mBrand);
        dest.writeString(this.mModel);
        dest.writeString(this.mUserAuthenticationPolicy);
        // Nested objects are written with writeParcelable, and the reader supplies each type's
        // class loader so its CREATOR can be found.
        dest.writeParcelable(this.mEntitlement, flags);
        dest.writeParcelable(this.mSupportedEntitlements, flags);
        dest.writeString(this.mSuspendReason);
        dest.writeParcelable(this.mProduct, flags);
        dest.writeParcelable(this.mUIConfig, flags);
        dest.writeByte(this.mSharingSupport ? (byte) 1 : (byte) 0);
        // Typed lists are read back with the element CREATOR, and a null list returns as null.
        dest.writeTypedList(this.mMergedRKEFunctions);
        dest.writeParcelable(this.mSharingConfig, flags);
        dest.writeTypedList(this.mActivationDescription);
        dest.writeString(this.mMailboxId);
        // The expiration time and mailbox ID travel through the parcel, as they do through
        // serialize and parse.
        dest.writeString(this.mExpirationTime);
        dest.writeLong(mKeyConfigurationNotificationTime);
    }

    protected CarKeyCardInfo(Parcel in) {
        super(in);
        // The passive entry status starts at 0 here, just as in the other constructors.
        this.mPassiveEntryStatus = 0;
        this.mKeyId = in.readString();
        this.mFriendlyName = in.readString();
        this.mStatus = in.readInt();
        this.mStatusDesc = in.readString();
        this.mKeyType = in.readString();
        this.mValidFrom = in.readString();
        this.mValidTo = in.readString();
        this.mCreatedAt = in.readString();
        this.mVehicleId = in.readString();
        this.mVehicleOEMId = in.readString();
        this.mVehicleBrandName = in.readString();
        this.mVehicleBrandId = in.readString();
        this.mSharedKeys = in.readString();
        this.mShareableKeys = in.readString();
        this.mUiIdentifier = in.readString();
        this.mSharingPasswordRequired = in.readByte() != 0;
        this.mBrand = in.readString();
        this.mModel = in.readString();
        this.mUserAuthenticationPolicy = in.readString();
        // Each class loader must belong to the type that was written at this position, or the read
        // fails.
        this.mEntitlement = in.readParcelable(CarKeyCardInfo.Entitlement.class.getClassLoader());
        this.mSupportedEntitlements = in.readParcelable(CarKeyCardInfo.SupportedEntitlements.class.getClassLoader());
        this.mSuspendReason = in.readString();
        this.mProduct = in.readParcelable(Product.class.getClassLoader());
        this.mUIConfig = in.readParcelable(UIConfig.class.getClassLoader());
        this.mSharingSupport = in.readByte() != 0;
        this.mMergedRKEFunctions = in.createTypedArrayList(RKE.CREATOR);
        this.mSharingConfig = in.readParcelable(SharingConfig.class.getClassLoader());
        this.mActivationDescription = in.createTypedArrayList(Description.CREATOR);
        this.mMailboxId = in.readString();
        this.mExpirationTime = in.readString();
        this.mKeyConfigurationNotificationTime = in.readLong();
    }

    public static final Parcelable.Creator<CarKeyCardInfo> CREATOR = new Parcelable.Creator<CarKeyCardInfo>() {
        @Override
        public CarKeyCardInfo createFromParcel(Parcel source) {
            return new CarKeyCardInfo(source);
        }

        @Override
        public CarKeyCardInfo[] newArray(int size) {
            return new CarKeyCardInfo[size];
        }
    };

    @Override
    public CardInfo parse(JSONObject objForm) {
        // The base parse runs even for null input, but the key fields change only when objForm is
        // non-null.
        super.parse(objForm);
        if (objForm != null) {
            this.mKeyId = objForm.optString("keyId");
            parseFriendName(objForm);
            // Copies the name into the base class field, so base code that reads mCardName
            // directly sees the same value that getCardName returns.
            mCardName = mFriendlyName;
            this.mStatus = objForm.optInt("status");
            this.mStatusDesc = objForm.optString("statusDesc");
            this.mKeyType = objForm.optString("keyType");
            this.mValidFrom = objForm.optString("validFrom");
            this.mValidTo = objForm.optString("validTo");
            this.mCreatedAt = objForm.optString("createdAt");
            this.mVehicleId = objForm.optString("vehicleId");
            this.mVehicleOEMId = objForm.optString("vehicleOEMId");
            this.mVehicleBrandId = objForm.optString("vehicleBrandId");
            this.mVehicleBrandName = objForm.optString("vehicleBrandName");
            this.mSharedKeys = objForm.optString("sharedKeys");
            this.mShareableKeys = objForm.optString("shareableKeys");
            this.mUiIdentifier = objForm.optString("uiIdentifier");
            this.mSharingPasswordRequired = objForm.optBoolean("sharingPasswordRequired");
            this.mBrand = objForm.optString("brand");
            this.mModel = objForm.optString("model");
            this.mUserAuthenticationPolicy = objForm.optString("userAuthenticationPolicy");
            this.mMailboxId = objForm.optString("mailboxId");
            this.mExpirationTime = objForm.optString(EXPIRATION_TIME);

            parseEntitlement(objForm);
            parseSupportedEntitlement(objForm);

            this.mSuspendReason = objForm.optString("suspendReason");

            JSONObject productObj = objForm.optJSONObject("product");
            if (productObj != null) {
                // The card art and font color are set only when a product object is present. If
                // Product.parse returns null, the list background falls back to a fixed default
                // image address and the font color is left alone.
                mProduct = new Product().parse(productObj);
                mCardUIInfo.mCardIssuedListBgHdUrl = mProduct == null ?
                        "https://static.example/door-card-img/admin_add/image_file_1628784559553.png" :
                        mProduct.getCardArt();
                if (mProduct != null) {
                    mCardUIInfo.setCardFaceFontColor(mProduct.getFontColor());
                }
            }

            JSONObject uiConfigObj = objForm.optJSONObject("uiConfig");
            if (uiConfigObj != null) {
                this.mUIConfig = new UIConfig().parse(uiConfigObj);
            }

            this.mSharingSupport = objForm.optBoolean("sharingSupport");

            JSONArray rkeArray = objForm.optJSONArray("mergeRKE");
            if (rkeArray == null) {
                // With no array the list becomes immutable and empty. mergeRKEFunctions replaces
                // the list instead of adding to it, so that is allowed.
                this.mMergedRKEFunctions = Collections.emptyList();
            } else {
                this.mMergedRKEFunctions = new ArrayList<>();
                for (int i = 0; i < rkeArray.length(); i++) {
                    RKE rke = new RKE();
                    rke.parse(rkeArray.optJSONObject(i));
                    mMergedRKEFunctions.add(rke);
                }
            }

            JSONObject sharingConfigObj = objForm.optJSONObject("sharingConfig");
            if (sharingConfigObj != null) {
                // A new SharingConfig is built for each parse that finds the object, so no values
                // carry over from an earlier config.
                mSharingConfig = new SharingConfig();
                mSharingConfig.parse(sharingConfigObj);
            }

            this.mPendingAction = objForm.optString("pendingAction");

            JSONArray descArray = objForm.optJSONArray("activationDescription");
            if (descArray == null) {
                this.mActivationDescription = Collections.emptyList();
            } else {
                mActivationDescription = new ArrayList<>();
                for (int i = 0; i < descArray.length(); i++) {
                    Description desc = new Description();
                    desc.parse(descArray.optJSONObject(i));
                    mActivationDescription.add(desc);
                }
            }
            // Raw code. A missing key gives 0, which means not set.
            this.mPassiveEntryStatus = objForm.optInt("passiveEntry");

            // Gives 0 when the key is absent, so getStatus then reports mStatus.
            this.mStatusInCloud = objForm.optInt("keyStatusInCloud");
            this.mKeyConfigurationNotificationTime = objForm.optLong(KEY_CONFIGURATION_NOTIFICATION_TIMESTAMP);
            // Defaults to true when the key is missing, while the field's Java default is false,
            // so the source of an instance decides what a missing value means.
            this.isSharingPasswordActivationSupport = objForm.optBoolean("supportSharingPasswordActivation", true);
        }
        return this;
    }
}
