/*
 * Wrapper for the "maskResult" integer, which isSync turns into a boolean.
 */
package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

/**
 * 是否需要同步
 */
public class CleanSeMaskInfo {

    @SerializedName("maskResult")
    private int mMaskResult;

    // 0：需要同步； 非0：不需要同步
    public boolean isSync() {
        return mMaskResult == 0;
    }
}
