package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * The door-card products on offer.
 */
public class DoorCardProductResult {
    @SerializedName("productList")
    private List<DoorCardGroupInfo> mDoorCardGroupInfoList;

    /** Never null. */
    public List<DoorCardGroupInfo> getDoorCardGroupInfoList() {
        return mDoorCardGroupInfoList == null ? Collections.<DoorCardGroupInfo>emptyList() : mDoorCardGroupInfoList;
    }
}
