package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * A token the server issues for one step of an order (issue, recharge, withdraw, shift in or out);
 * the step is done on the secure element with this token as authentication code.
 */
public class ActionToken implements Parcelable {
    private static final String KEY_TOKEN = "token";
    private static final String KEY_TYPE = "type";

    public enum TokenType {
        issue(1),
        recharge(2),
        issueAndRecharge(3),
        withdraw(4),
        shiftIn(5),
        shiftOut(6);

        private final int mId;

        TokenType(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /** The type with this name (case ignored), or null. */
        public static TokenType get(String name) {
            for (TokenType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    @SerializedName("token")
    public String mToken;
    @SerializedName("type")
    public TokenType mTokenType;

    public ActionToken() {
    }

    protected ActionToken(Parcel in) {
        mToken = in.readString();
        int type = in.readInt();
        mTokenType = type < 0 ? null : TokenType.values()[type];
    }

    public static final Creator<ActionToken> CREATOR = new Creator<ActionToken>() {
        @Override
        public ActionToken createFromParcel(Parcel in) {
            return new ActionToken(in);
        }

        @Override
        public ActionToken[] newArray(int size) {
            return new ActionToken[size];
        }
    };

    public static ActionToken parse(JSONObject json) {
        ActionToken token = new ActionToken();
        if (json != null) {
            token.mToken = json.optString(KEY_TOKEN, null);
            token.mTokenType = TokenType.get(json.optString(KEY_TYPE));
        }
        return token;
    }

    public JSONObject serialize() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_TOKEN, mToken);
            json.put(KEY_TYPE, mTokenType == null ? null : mTokenType.name());
        } catch (org.json.JSONException e) {
            // values are strings only
        }
        return json;
    }

    /** A token that moves a card onto this phone. */
    public boolean canShiftIn() {
        return mTokenType == TokenType.shiftIn;
    }

    /** A token for issuing the card (with or without a first recharge) or for withdrawing it. */
    public boolean isIssueOrWithdraw() {
        return mTokenType == TokenType.issue || mTokenType == TokenType.issueAndRecharge
                || mTokenType == TokenType.withdraw;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mToken);
        dest.writeInt(mTokenType == null ? -1 : mTokenType.ordinal());
    }
}
