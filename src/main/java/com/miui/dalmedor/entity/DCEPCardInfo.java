/*
 * Models a card of the DCEP group by extending CardInfo with wallet fields, and moves those fields
 * through three paths: parse and serialize for stored JSON, readFromParcel and writeToParcel with
 * CREATOR for Android parcels, and toJson for a separate payload that also carries the sign and
 * timestamp. The balance starts at -999, may be overwritten by parse, and is adjusted by setAmount
 * according to trade type.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.miui.dalmedor.util.Logger;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class DCEPCardInfo extends CardInfo implements Parcelable {
    // wallet id
    private String mContextId;
    // wallet installation number
    private String mWalletInstNo;
    private String mOrg;
    // signature sent as "addSign"
    private String mSign;
    // time stamp
    private String mTimeStamp;
    /**
     * Only toJson writes the sign and timestamp, but this masked id is carried by toJson,
     * serialize, parse and the parcel.
     */
    private String mWalletIdWithMask;

    private static final  String KEY_WALLETID = "walletId";
    private static final  String KEY_INSTAID = "instAid";
    private static final  String KEY_WALLETINSTNO = "walletInstNo";
    private static final  String KEY_ORG = "org";
    private static final  String KEY_WALLET_ID_WITH_MASK = "walletIdWithMask";
    private static final  String PARAM_ADDSIGN = "addSign";
    private static final  String PARAM_TIMESTAMP = "timestamp";
    private static final  String PARAM_WALLET_ID_WITH_MASK = "walletIdWithMask";
    public String getWalletIdWithMask() {
        return this.mWalletIdWithMask;
    }
    public static final String DEFAULT_AID = "A000000044434550";
    private TradeType mTradeType = TradeType.UNKNOWN;

    public enum TradeType {
        UNKNOWN("00"),
        ADD("01"),
        REDUCE("02"),
        INVARIANT("03");

        private String mId;

        TradeType(String id) {
            this.mId = id;
        }

        /**
         * Scans the values in declaration order for an exact code match; a null or unmatched code
         * such as "04" falls back to UNKNOWN.
         */
        public static TradeType getTradeType(String tradeType) {
            for (TradeType tType : TradeType.values()) {
                if (tType.mId.equals(tradeType)) {
                    return tType;
                }
            }

            return TradeType.UNKNOWN;
        }
    }

    public DCEPCardInfo() {
        this("DCEPCARD");
    }

    /**
     * Every instance starts with balance -999 and the DCEP group id, whatever cardType is passed,
     * including the null that CREATOR uses.
     */
    public DCEPCardInfo(String cardType) {
        super(cardType);
        this.mCardName = "DCEP";
        this.mIsSecure = true;
        this.mCardGroupId = CardGroupType.DCEP.getId();
        this.mCardBalance = -999;
    }

    public String getContextId() {
        return this.mContextId;
    }

    /**
     * newCardInfo must be a DCEPCardInfo, or the cast throws ClassCastException; the masked id,
     * sign and timestamp are not copied across.
     */
    @Override
    public void updateInfo(CardInfo newCardInfo) {
        super.updateInfo(newCardInfo);
        DCEPCardInfo dcepCardInfo = (DCEPCardInfo)newCardInfo;
        this.mContextId = dcepCardInfo.mContextId;
        this.mWalletInstNo = dcepCardInfo.mWalletInstNo;
        this.mOrg = dcepCardInfo.mOrg;
        this.mAid = dcepCardInfo.mAid;
    }

    /**
     * Only ADD and REDUCE change the balance; for example, a balance of 500 with REDUCE and amt
     * 200 gives 300, while UNKNOWN or INVARIANT leave it unchanged.
     */
    public void setAmount(TradeType tradeType, long amt) {
        if (tradeType == TradeType.ADD) {
            this.mCardBalance += amt;
        }

        if (tradeType == TradeType.REDUCE) {
            this.mCardBalance -= amt;
        }
    }

    @Override
    public boolean isDCEPCard() {
        return true;
    }

    public void setContextId(String contextId) {
        this.mContextId = contextId;
    }

    public void setWalletInstNo(String walletInstNo) {
        this.mWalletInstNo = walletInstNo;
    }

    public void setOrg(String org) {
        this.mOrg = org;
    }

    public void setWalletIdWithMask(String mWalletIdWithMask) {
        this.mWalletIdWithMask = mWalletIdWithMask;
    }

    public void setSign(String sign) {
        this.mSign = sign;
    }

    public void setTimeStamp(String timeStamp) {
        this.mTimeStamp = timeStamp;
    }

    /**
     * JSONObject.put removes a key whose value is null, so unset fields are simply absent from the
     * returned string.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("walletId", this.mContextId);
            jsonObject.put("instAid", this.mAid);
            jsonObject.put("walletInstNo", this.mWalletInstNo);
            jsonObject.put("org", this.mOrg);
            jsonObject.put("addSign", this.mSign);
            jsonObject.put("timestamp", this.mTimeStamp);
            jsonObject.put("walletIdWithMask", this.mWalletIdWithMask);
        } catch (JSONException jException) {
        }

        Logger.debug("DigitalCurrencyCardInfo params:" + jsonObject.toString());

        return jsonObject.toString();
    }

    /**
     * The base parse runs first, then null input returns early; each field below is replaced only
     * when its key exists, so a missing key keeps the current value, and optInt turns a
     * non-numeric card_balance into 0.
     */
    @Override
    public CardInfo parse(JSONObject jsonObject) {
        super.parse(jsonObject);
        if (jsonObject == null) {
            return this;
        }

        if (jsonObject.has("walletId")) {
            this.mContextId = jsonObject.optString("walletId");
        }

        if (jsonObject.has("instAid")) {
            this.mAid = jsonObject.optString("instAid");
        }

        if (jsonObject.has("walletInstNo")) {
            this.mWalletInstNo = jsonObject.optString("walletInstNo");
        }

        if (jsonObject.has("org")) {
            this.mOrg = jsonObject.optString("org");
        }

        if (jsonObject.has("card_balance")) {
            this.mCardBalance = jsonObject.optInt("card_balance");
        }

        if (jsonObject.has("walletIdWithMask")) {
            this.mWalletIdWithMask = jsonObject.optString("walletIdWithMask");
        }

        return this;
    }

    /**
     * Writes the same keys that parse reads, so serialize followed by parse restores these fields;
     * the sign and timestamp are left out.
     */
    @Override
    public JSONObject serialize() {
        JSONObject jsonObject = super.serialize();

        try {
            jsonObject.put("walletId", this.mContextId);
            jsonObject.put("instAid", this.mAid);
            jsonObject.put("walletInstNo", this.mWalletInstNo);
            jsonObject.put("org", this.mOrg);
            jsonObject.put("card_balance", this.mCardBalance);
            jsonObject.put("walletIdWithMask", this.mWalletIdWithMask);
        } catch (JSONException e) {
            Logger.error("serialize DigitalCurrencyCard info to json object failed!", e);
        }

        return jsonObject;
    }

    /**
     * TextUtils.equals counts two nulls as equal, so a card without a context id matches a null
     * cid.
     */
    public boolean isSameContextId(String cid) {
        return TextUtils.equals(this.mContextId, cid);
    }

    /**
     * Two cards match if this card's context id is non-null and equal to the other's, or if its
     * AID is non-null and equal; for example, cards with different context ids but the same AID
     * still match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        DCEPCardInfo other = (DCEPCardInfo)obj;
        if ((this.mContextId != null && TextUtils.equals(this.mContextId, other.mContextId)) ||
                (this.mAid != null && TextUtils.equals(this.mAid, other.mAid))) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // equals matches on either the context id or the AID, so no field can feed the hash
        // without splitting cards that equals treats as the same.
        return DCEPCardInfo.class.hashCode();
    }

    public static final android.os.Parcelable.Creator<DCEPCardInfo> CREATOR = new android.os.Parcelable.Creator<DCEPCardInfo>() {
        @Override
        public DCEPCardInfo createFromParcel(Parcel source) {
            // The card type given here is null; readFromParcel then fills the fields and must read
            // them in the same order writeToParcel writes them.
            DCEPCardInfo info = new DCEPCardInfo(null);
            info.readFromParcel(source);
            return info;
        }

        @Override
        public DCEPCardInfo[] newArray(int size) {
            return new DCEPCardInfo[size];
        }
    };

    /**
     * The order must match writeToParcel after the base fields; reading or writing one string out
     * of step shifts every later field.
     */
    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        this.mContextId = source.readString();
        this.mWalletInstNo = source.readString();
        this.mOrg = source.readString();
        this.mWalletIdWithMask = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.mContextId);
        dest.writeString(this.mWalletInstNo);
        dest.writeString(this.mOrg);
        dest.writeString(this.mWalletIdWithMask);
    }
}
