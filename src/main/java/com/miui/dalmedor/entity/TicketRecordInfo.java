package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

/**
 * One gate passage of a ticket: date (yyyyMMdd), time (HHmmss), station and whether it was an
 * entry (0) or an exit (1).
 */
public class TicketRecordInfo {
    @SerializedName("date")
    private String mDate;
    @SerializedName("time")
    private String mTime;
    @SerializedName("stationName")
    private String mStationName;
    @SerializedName("inOutFlag")
    private int mInOutFlag;

    public String getDate() {
        return mDate;
    }

    public String getTime() {
        return mTime;
    }

    public String getStationName() {
        return mStationName;
    }

    public int getInOutFlag() {
        return mInOutFlag;
    }
}
