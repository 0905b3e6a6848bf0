package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the door-card product list.
 */
public class DoorCardGroupInfo {
    @SerializedName("product")
    private DoorCardProduct mDoorCardProduct;

    public DoorCardProduct getDoorCardProduct() {
        return mDoorCardProduct;
    }
}
