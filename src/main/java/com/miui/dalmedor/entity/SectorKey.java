package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The keys of one sector of a MIFARE Classic card (hex, 6 bytes each) the server knows.
 */
public class SectorKey {
    @SerializedName("sector")
    private int mSector;
    @SerializedName("keyA")
    private String mKeyA;
    @SerializedName("keyB")
    private String mKeyB;

    public int getSector() {
        return mSector;
    }

    public String getKeyA() {
        return mKeyA;
    }

    public String getKeyB() {
        return mKeyB;
    }
}
