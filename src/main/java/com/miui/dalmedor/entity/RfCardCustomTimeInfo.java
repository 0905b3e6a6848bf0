/*
 * Holds one card's daily time window, keyed by its aid. The @SerializedName annotations fix the
 * JSON keys independently of the field names. Lists of entries are turned into and out of a single
 * JSON string through a typed ArrayList token, and an empty or null string reads back as an empty
 * list. Two instances are equal only when every field matches, aid included.
 */
package com.miui.dalmedor.entity;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class RfCardCustomTimeInfo {
    @SerializedName("aid")
    private String mAid;
    @SerializedName("isDefaultRfAid")
    private boolean mIsDefaultRfAid;
    @SerializedName("cardGroupId")
    private int mCardGroupId;
    /**
     * The manager turns hours and minutes into minute-of-day values (hour*60+minute), and an end
     * earlier than the start means the window runs past midnight.
     */
    @SerializedName("startHour")
    private int mStartHour;
    @SerializedName("startMinute")
    private int mStartMinute;
    @SerializedName("endHour")
    private int mEndHour;
    @SerializedName("endMinute")
    private int mEndMinute;
    @SerializedName("enable")
    private boolean mEnable;

    /**
     * Only the aid is set, and every other field keeps its Java default (0 or false), so a new
     * entry is a disabled 00:00–00:00 window until its fields are set or copied.
     */
    public RfCardCustomTimeInfo(String aid) {
        mAid = aid;
    }

    public static String cardsToJson(List<RfCardCustomTimeInfo> cardList) {
        // A null list gives an empty string, which parseCards reads back as an empty list.
        if (cardList == null) return "";
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson writes each
        // entry under its serialized names.
        Type listType = new TypeToken<ArrayList<RfCardCustomTimeInfo>>() {
        }.getType();
        return gson.toJson(cardList, listType);
    }

    public static List<RfCardCustomTimeInfo> parseCards(String json) {
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<RfCardCustomTimeInfo>>() {
        }.getType();
        List<RfCardCustomTimeInfo> customTimeInfoList = new ArrayList<>();
        // Null or empty input skips Gson and returns the new empty list.
        if (!TextUtils.isEmpty(json)) {
            customTimeInfoList = gson.fromJson(json, listType);
        }
        return customTimeInfoList;
    }

    /**
     * Copies every field except the aid, so the receiver keeps its own key; a null source leaves
     * the receiver unchanged.
     */
    public void copyCard(RfCardCustomTimeInfo card) {
        if(card != null) {
            mIsDefaultRfAid = card.mIsDefaultRfAid;
            mCardGroupId = card.mCardGroupId;
            mStartHour = card.mStartHour;
            mStartMinute = card.mStartMinute;
            mEndHour = card.mEndHour;
            mEndMinute = card.mEndMinute;
            mEnable = card.mEnable;
        }
    }

    /**
     * True for a zero-length window such as 08:00–08:00, which the manager's start-inclusive,
     * end-exclusive time lookup can never match.
     */
    public boolean equalStartTimeAndEndTime() {
        return mStartHour == mEndHour && mStartMinute == mEndMinute;
    }

    /**
     * Compares every serialized field, and TextUtils.equals treats two null aids as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RfCardCustomTimeInfo) {
            RfCardCustomTimeInfo customTimeInfo = (RfCardCustomTimeInfo) obj;
            return TextUtils.equals(getAid(), customTimeInfo.getAid()) &&
                    this.mIsDefaultRfAid == customTimeInfo.isDefaultRfAid() &&
                    this.mCardGroupId == customTimeInfo.getCardGroupId() &&
                    this.mStartHour == customTimeInfo.getStartHour() &&
                    this.mStartMinute == customTimeInfo.getStartMinute() &&
                    this.mEndHour == customTimeInfo.getEndHour() &&
                    this.mEndMinute == customTimeInfo.getEndMinute() &&
                    this.mEnable == customTimeInfo.isEnable();
        }
        return false;
    }

    public String getAid() {
        return mAid;
    }

    public int getCardGroupId() {
        return mCardGroupId;
    }

    public int getEndHour() {
        return mEndHour;
    }

    public int getEndMinute() {
        return mEndMinute;
    }

    public int getStartHour() {
        return mStartHour;
    }

    public int getStartMinute() {
        return mStartMinute;
    }

    public boolean isDefaultRfAid() {
        return mIsDefaultRfAid;
    }

    public boolean isEnable() {
        return mEnable;
    }

    public void setAid(String aid) {
        mAid = aid;
    }

    public void setCardGroupId(int cardGroupId) {
        mCardGroupId = cardGroupId;
    }

    public void setEnable(boolean enable) {
        mEnable = enable;
    }

    public void setEndHour(int endHour) {
        mEndHour = endHour;
    }

    public void setEndMinute(int endMinute) {
        mEndMinute = endMinute;
    }

    public void setIsDefaultRfAid(boolean isDefaultRfAid) {
        mIsDefaultRfAid = isDefaultRfAid;
    }

    public void setStartHour(int startHour) {
        mStartHour = startHour;
    }

    public void setStartMinute(int startMinute) {
        mStartMinute = startMinute;
    }

    @Override
    public String toString() {
        // Produces the same JSON shape that cardsToJson writes for one list element.
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * This overload is chosen instead of equals(Object) whenever the argument's static type is
     * RfCardCustomTimeInfo, and it checks the same fields.
     */
    public boolean equals(RfCardCustomTimeInfo customTimeInfo) {
        return TextUtils.equals(getAid(), customTimeInfo.getAid()) &&
                this.mIsDefaultRfAid == customTimeInfo.isDefaultRfAid() &&
                this.mCardGroupId == customTimeInfo.getCardGroupId() &&
                this.mStartHour == customTimeInfo.getStartHour() &&
                this.mStartMinute == customTimeInfo.getStartMinute() &&
                this.mEndHour == customTimeInfo.getEndHour() &&
                this.mEndMinute == customTimeInfo.getEndMinute() &&
                this.mEnable == customTimeInfo.isEnable();
    }
}
