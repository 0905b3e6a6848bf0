/*
 * Models one remote function that is read from JSON, Gson or a Parcel, and answers questions about
 * its status and action ids. Those ids are kept as hexadecimal strings and parsed to int on each
 * call. The configuration fields are what parse, serialize and the Parcel code carry. mType,
 * mStatusId, mExecutionStatus and mCurrentActionId are runtime state set through setters and are
 * never serialized. mType switches the status logic: "EVREZA" takes its final status from the
 * first action id and maps vehicle states through CardTypeUtils.cardTypeMap, while other types
 * match against mStatusIds.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.util.CardTypeUtils;
import com.miui.dalmedor.util.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RKE implements Parcelable, ObjectParser<RKE> {

    public static final int STATUS_FUNCTION_SUCCESSFULLY_EXECUTED = 0x0;
    /**
     * Execution counts as successful from 0x00 up to 0x0F, and 0x10 is the first value outside
     * that range.
     */
    public static final int STATUS_START_EXECUTION_STATUS_ERROR = 0x10;

    public static final String KEY_RKE_ID = "rkeId";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_FUNCTION_ID = "functionId";
    public static final String KEY_ACTION_ID = "actionId";
    public static final String KEY_RKE_TYPE = "type";
    public static final String KEY_ICON = "icon";
    private static final String KEY_ACTION_PROMPT = "actionPrompt";
    public static final String KEY_STATUS_ID_ARRAY = "statusId";

    @SerializedName(KEY_RKE_ID)
    private int mRkeId;

    @SerializedName(KEY_DESCRIPTION)
    private String mDescription;

    @SerializedName(KEY_FUNCTION_ID)
    private String mFunctionId;

    @SerializedName(KEY_ACTION_ID)
    private String[] mActionIds;

    @SerializedName(KEY_RKE_TYPE)
    private String mRKEType;

    @SerializedName(KEY_ICON)
    private String mIcon;

    @SerializedName(KEY_ACTION_PROMPT)
    private ActionPrompt mActionPrompt;

    @SerializedName(KEY_STATUS_ID_ARRAY)
    private String[] mStatusIds;

    /**
     * Set only through setType and read by getFinalStatusId and getMappingStatusId. It is not
     * parsed, serialized or parcelled, so a new or unparcelled instance takes the non-EVREZA
     * branches until it is set.
     */
    private String mType;

    // 当前RKE的功能执行状态
    private int mStatusId = -1;

    // 当前RKE的功能执行结果状态
    private int mExecutionStatus;

    // 当前执行的动作
    private int mCurrentActionId;

    public RKE() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side without
     * the other shifts every later read. Runtime fields keep their defaults, which leaves
     * mStatusId at -1 after unparcelling.
     */
    protected RKE(Parcel in) {
        mRkeId = in.readInt();
        mDescription = in.readString();
        mFunctionId = in.readString();
        mActionIds = in.createStringArray();
        mRKEType = in.readString();
        mIcon = in.readString();
        mActionPrompt = in.readParcelable(ActionPrompt.class.getClassLoader());
        mStatusIds = in.createStringArray();
    }

    public static final Creator<RKE> CREATOR = new Creator<RKE>() {
        @Override
        public RKE createFromParcel(Parcel in) {
            return new RKE(in);
        }

        @Override
        public RKE[] newArray(int size) {
            return new RKE[size];
        }
    };

    public int getRkeId() {
        return mRkeId;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getFunctionId() {
        return mFunctionId;
    }

    public int getFunctionIdForInt() {
        // Parses the function id as hex, so "1A" gives 26; a null, empty or non-hex id throws
        // NumberFormatException.
        return Integer.valueOf(mFunctionId, 16);
    }

    public int getCurrentActionId() {
        return mCurrentActionId;
    }

    public void setCurrentActionId(int currentActionId) {
        this.mCurrentActionId = currentActionId;
    }

    public int getStatusId() {
        return mStatusId;
    }

    public int getInitStatusId() {
        // Returns the first status entry parsed as hex, or -1 when the list is null or empty.
        if (mStatusIds != null && mStatusIds.length >= 1) {
            return Integer.valueOf(mStatusIds[0], 16);
        }
        return -1;
    }

    /**
     * For EVREZA the final status comes from the first action id, not from the second status
     * entry.
     */
    public int getFinalStatusId() {
        if (TextUtils.equals(mType, "EVREZA")) {
            return getActionId(0);
        }
        // Returns the second entry parsed as hex, so ["01","02"] gives 2; fewer than two entries
        // gives -1.
        if (mStatusIds != null && mStatusIds.length >= 2) {
            return Integer.valueOf(mStatusIds[1], 16);
        }
        return -1;
    }

    public void setStatusId(int statusId) {
        this.mStatusId = statusId;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public void setExecutionStatus(int executionStatus) {
        this.mExecutionStatus = executionStatus;
    }

    public int getMappingStatusId(int vehicleStatusId) {
        // DK功能从映射表中取vehicle状态的映射关系
        if (TextUtils.equals(mType, "EVREZA")) {
            // Looks up the list for the hex-parsed function id. The result is 0 when the vehicle
            // status is in that list, 1 when it is not, and the raw status when no list exists.
            List<Integer> statusList = CardTypeUtils.cardTypeMap.get(getFunctionIdForInt());
            if (statusList == null) {
                return vehicleStatusId;
            }
            return !statusList.contains(vehicleStatusId) ? 1 : 0;
        } else {
            // rke功能根据状态列表来匹配：匹配到初始状态返回0，否则返回1
            if (mStatusIds != null) {
                // Scans for the first entry equal to vehicleStatusId. With ["01","02"], status 1
                // stops at i=0 and yields 0, status 2 stops at i=1 and yields 1, and an unlisted
                // status runs to i=2 and also yields 1. An empty array leaves i at 0, so it yields
                // 0.
                int i = 0;
                while (i < mStatusIds.length && vehicleStatusId != Integer.valueOf(mStatusIds[i], 16)) {
                    i++;
                }
                return i == 0 ? 0 : 1;
            }
        }
        // Reached for non-EVREZA functions only when mStatusIds is null.
        return vehicleStatusId;
    }

    // 判断当前功能是否执行成功
    public boolean isFunctionSuccessfullyExecuted() {
        // For example, 0x0F counts as success, while 0x10 and any negative value do not.
        return mExecutionStatus >= 0x00 && mExecutionStatus < 0x10;
    }

    public boolean isToggle() {
        // True when mRKEType equals the element at index 1 of Product.sRKEType; a null mRKEType
        // matches only a null element.
        return TextUtils.equals(Product.sRKEType.get(1), mRKEType);
    }

    private int getActionIdOpen() {
        if (TextUtils.equals(mType, "ICCOADIGITALKEY")) {
            return 0x01;
        }
        return 0x01;
    }

    public int getActionId(int index) {
        // Bounds-checked lookup that parses the action id as hex and returns -1 for a null array
        // or an out-of-range index.
        if (mActionIds != null && index >= 0 && index < mActionIds.length) {
            return Integer.valueOf(mActionIds[index], 16);
        }
        return -1;
    }

    public String getExecutionSuccessfulTip(int actionId) {
        // With no prompt the tip is empty. Toggle functions pick the open prompt when actionId
        // equals 0x01 and the close prompt otherwise; other functions use the single prompt.
        if (mActionPrompt == null) return "";
        if (isToggle()) {
            return actionId == getActionIdOpen() ? mActionPrompt.getOpenPrompt() : mActionPrompt.getClosePrompt();
        } else {
            return mActionPrompt.getPrompt();
        }
    }

    public String getRKEType() {
        return mRKEType;
    }

    public String getIcon() {
        return mIcon;
    }

    public boolean isStatusIdValidWithICCOA(int statusId) {
        // True when statusId equals any entry parsed as hex; false for a null or empty list.
        if (mStatusIds != null) {
            for (String id : mStatusIds) {
                if (statusId == Integer.valueOf(id, 16)) {
                    return true;
                }
            }
        }

        return false;
    }

    public JSONObject serialize() {
        // Builds the object that parse reads back under the same keys. The prompt and status ids
        // are written only when present, and a JSONException is logged and the partly filled
        // object returned.
        JSONObject rkeJson = new JSONObject();
        try {
            rkeJson.put(KEY_RKE_ID, mRkeId);
            rkeJson.put(KEY_DESCRIPTION, mDescription);
            rkeJson.put(KEY_FUNCTION_ID, mFunctionId);
            rkeJson.put(KEY_ACTION_ID, new JSONArray(mActionIds));
            rkeJson.put(KEY_RKE_TYPE, mRKEType);
            rkeJson.put(KEY_ICON, mIcon);
            if (mActionPrompt != null) {
                rkeJson.put(KEY_ACTION_PROMPT, mActionPrompt.serialize());
            }
            if (mStatusIds != null) {
                rkeJson.put(KEY_STATUS_ID_ARRAY, new JSONArray(mStatusIds));
            }
        } catch (JSONException e) {
            Logger.error("serialize rke", e);
        }
        return rkeJson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mRkeId);
        dest.writeString(mDescription);
        dest.writeString(mFunctionId);
        dest.writeStringArray(mActionIds);
        dest.writeString(mRKEType);
        dest.writeString(mIcon);
        dest.writeParcelable(mActionPrompt, flags);
        dest.writeStringArray(mStatusIds);
    }

    @Override
    public RKE parse(JSONObject data) {
        // A null object leaves this instance unchanged. Missing strings become empty via optString
        // and a missing id becomes 0. Missing arrays keep the previous action or status ids, while
        // the prompt is always replaced by a new ActionPrompt parsed from the nested object.
        if (data == null) {
            return this;
        }
        mRkeId = data.optInt(KEY_RKE_ID);
        mFunctionId = data.optString(KEY_FUNCTION_ID);
        mDescription = data.optString(KEY_DESCRIPTION);
        JSONArray actionArray = data.optJSONArray(KEY_ACTION_ID);
        if (actionArray != null) {
            mActionIds = new String[actionArray.length()];
            for (int i = 0; i < actionArray.length(); i++) {
                mActionIds[i] = actionArray.optString(i);
            }
        }
        mRKEType = data.optString(KEY_RKE_TYPE);
        mIcon = data.optString(KEY_ICON);
        mActionPrompt = new ActionPrompt().parse(data.optJSONObject(KEY_ACTION_PROMPT));
        JSONArray array = data.optJSONArray(KEY_STATUS_ID_ARRAY);
        if (array != null) {
            mStatusIds = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                mStatusIds[i] = array.optString(i);
            }
        }
        return this;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof RKE)) return false;
        RKE rke = (RKE) obj;
        // Equality depends only on the function id, so instances that differ in every other field
        // still compare equal.
        return TextUtils.equals(rke.mFunctionId, getFunctionId());
    }
}
