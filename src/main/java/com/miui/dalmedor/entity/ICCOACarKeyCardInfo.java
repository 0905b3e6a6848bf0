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
 * A digital car key of the ICCOA (v2) standard. Its privileges are key access profiles instead of
 * CCC entitlements, and it lists the radios the vehicle supports (e.g. NFC, BLE, UWB).
 */
public class ICCOACarKeyCardInfo extends CarKeyCardInfo {
    private static final String KEY_SHARE_ID = "shareID";
    private static final String KEY_WIRELESS_CAPABILITIES = "vehicleWirelessCapabilities";
    private static final String KEY_ACCESS_PROFILE = "keyAccessProfile";
    private static final String KEY_SUPPORTED_ACCESS_PROFILES = "supportedKeyAccessProfiles";

    /** One access profile of a key, e.g. full access or drive only. */
    public static class KeyAccessProfile extends AbsPrivilege implements Parcelable, ObjectParser<KeyAccessProfile> {
        public static final String KEY_VALUE = "value";
        public static final String KEY_DESC = "description";
        public static final String KEY_LONG_DESC = "longDescription";

        private String mValue;
        private String mDescription;
        private String mLongDescription;

        public KeyAccessProfile() {
        }

        protected KeyAccessProfile(Parcel in) {
            mValue = in.readString();
            mDescription = in.readString();
            mLongDescription = in.readString();
        }

        public static final Parcelable.Creator<KeyAccessProfile> CREATOR = new Parcelable.Creator<KeyAccessProfile>() {
            @Override
            public KeyAccessProfile createFromParcel(Parcel source) {
                return new KeyAccessProfile(source);
            }

            @Override
            public KeyAccessProfile[] newArray(int size) {
                return new KeyAccessProfile[size];
            }
        };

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

        @Override
        public KeyAccessProfile parse(JSONObject obj) {
            if (obj != null) {
                mValue = obj.optString(KEY_VALUE);
                mDescription = obj.optString(KEY_DESC);
                mLongDescription = obj.optString(KEY_LONG_DESC);
            }
            return this;
        }

        public JSONObject serialize() {
            JSONObject object = new JSONObject();
            try {
                object.put(KEY_VALUE, mValue);
                object.put(KEY_DESC, mDescription);
                object.put(KEY_LONG_DESC, mLongDescription);
            } catch (JSONException e) {
                // string values only
            }
            return object;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mValue);
            dest.writeString(mDescription);
            dest.writeString(mLongDescription);
        }
    }

    /** The access profiles a key can be shared with. */
    public static final class SupportedKeyAccessProfiles implements Parcelable, ObjectParser<SupportedKeyAccessProfiles> {
        public static final String KEY_PROFILES = "profiles";

        private List<KeyAccessProfile> mProfiles = new ArrayList<>();

        public SupportedKeyAccessProfiles() {
        }

        protected SupportedKeyAccessProfiles(Parcel in) {
            mProfiles = in.createTypedArrayList(KeyAccessProfile.CREATOR);
        }

        public static final Parcelable.Creator<SupportedKeyAccessProfiles> CREATOR = new Parcelable.Creator<SupportedKeyAccessProfiles>() {
            @Override
            public SupportedKeyAccessProfiles createFromParcel(Parcel source) {
                return new SupportedKeyAccessProfiles(source);
            }

            @Override
            public SupportedKeyAccessProfiles[] newArray(int size) {
                return new SupportedKeyAccessProfiles[size];
            }
        };

        public List<KeyAccessProfile> getEntitlementList() {
            return mProfiles;
        }

        @Override
        public SupportedKeyAccessProfiles parse(JSONObject obj) {
            if (obj != null) {
                JSONArray array = obj.optJSONArray(KEY_PROFILES);
                if (array == null) {
                    mProfiles = Collections.emptyList();
                } else {
                    mProfiles = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        mProfiles.add(new KeyAccessProfile().parse(array.optJSONObject(i)));
                    }
                }
            }
            return this;
        }

        public JSONObject serialize() {
            JSONObject object = new JSONObject();
            try {
                JSONArray array = new JSONArray();
                if (mProfiles != null) {
                    for (KeyAccessProfile profile : mProfiles) {
                        array.put(profile.serialize());
                    }
                }
                object.put(KEY_PROFILES, array);
            } catch (JSONException e) {
                // nested objects only
            }
            return object;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(mProfiles);
        }
    }

    public static final Parcelable.Creator<ICCOACarKeyCardInfo> CREATOR = new Parcelable.Creator<ICCOACarKeyCardInfo>() {
        @Override
        public ICCOACarKeyCardInfo createFromParcel(Parcel source) {
            return new ICCOACarKeyCardInfo(source);
        }

        @Override
        public ICCOACarKeyCardInfo[] newArray(int size) {
            return new ICCOACarKeyCardInfo[size];
        }
    };

    private String mShareID;
    private String[] mVehicleWirelessCapabilities;
    private KeyAccessProfile mKeyAccessProfile;
    private SupportedKeyAccessProfiles mSupportedKeyAccessProfiles;

    public ICCOACarKeyCardInfo() {
        super("ICCOADIGITALKEY", false);
        mCardGroupId = CardGroupType.ICCOACARKEY.getId();
    }

    protected ICCOACarKeyCardInfo(Parcel in) {
        super(in);
        mShareID = in.readString();
        mVehicleWirelessCapabilities = in.createStringArray();
        mKeyAccessProfile = in.readParcelable(KeyAccessProfile.class.getClassLoader());
        mSupportedKeyAccessProfiles = in.readParcelable(SupportedKeyAccessProfiles.class.getClassLoader());
    }

    @Override
    public boolean isICCOACarKeyCard() {
        return true;
    }

    public String getShareID() {
        return mShareID;
    }

    public String[] getVehicleWirelessCapabilities() {
        return mVehicleWirelessCapabilities == null ? new String[0] : mVehicleWirelessCapabilities;
    }

    public void setVehicleWirelessCapabilities(String[] capabilities) {
        mVehicleWirelessCapabilities = capabilities;
    }

    /** The radios the vehicle supports, shown as the key's tags. */
    @Override
    public Object getCardTag() {
        return getVehicleWirelessCapabilities();
    }

    @Override
    public AbsPrivilege getPrivilege() {
        return mKeyAccessProfile;
    }

    public SupportedKeyAccessProfiles getSupportedKeyAccessProfiles() {
        return mSupportedKeyAccessProfiles;
    }

    @Override
    protected void serializeKeyAccessProfileEntitlement(JSONObject objForm) throws JSONException {
        if (mKeyAccessProfile != null) {
            objForm.put(KEY_ACCESS_PROFILE, mKeyAccessProfile.serialize());
        }
    }

    @Override
    protected void parseEntitlement(JSONObject objForm) {
        JSONObject profile = objForm.optJSONObject(KEY_ACCESS_PROFILE);
        if (profile != null) {
            mKeyAccessProfile = new KeyAccessProfile().parse(profile);
        }
    }

    @Override
    protected void serializeKeySupportedAccessProfilesEntitlement(JSONObject objForm) throws JSONException {
        if (mSupportedKeyAccessProfiles != null) {
            objForm.put(KEY_SUPPORTED_ACCESS_PROFILES, mSupportedKeyAccessProfiles.serialize());
        }
    }

    @Override
    protected void parseSupportedEntitlement(JSONObject objForm) {
        JSONObject profiles = objForm.optJSONObject(KEY_SUPPORTED_ACCESS_PROFILES);
        if (profiles != null) {
            mSupportedKeyAccessProfiles = new SupportedKeyAccessProfiles().parse(profiles);
        }
    }

    @Override
    public JSONObject serialize() {
        JSONObject json = super.serialize();
        try {
            json.put(KEY_SHARE_ID, mShareID);
            if (mVehicleWirelessCapabilities != null) {
                JSONArray array = new JSONArray();
                for (String capability : mVehicleWirelessCapabilities) {
                    array.put(capability);
                }
                json.put(KEY_WIRELESS_CAPABILITIES, array);
            }
        } catch (JSONException e) {
            // string values only
        }
        return json;
    }

    @Override
    public CardInfo parse(JSONObject json) {
        super.parse(json);
        if (json != null) {
            mShareID = json.optString(KEY_SHARE_ID, mShareID);
            JSONArray array = json.optJSONArray(KEY_WIRELESS_CAPABILITIES);
            if (array != null) {
                List<String> capabilities = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    String capability = array.optString(i);
                    if (!TextUtils.isEmpty(capability)) {
                        capabilities.add(capability);
                    }
                }
                mVehicleWirelessCapabilities = capabilities.toArray(new String[0]);
            }
        }
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mShareID);
        dest.writeStringArray(mVehicleWirelessCapabilities);
        dest.writeParcelable(mKeyAccessProfile, flags);
        dest.writeParcelable(mSupportedKeyAccessProfiles, flags);
    }
}
