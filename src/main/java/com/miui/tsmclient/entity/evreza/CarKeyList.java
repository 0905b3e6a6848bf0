package com.miui.tsmclient.entity.evreza;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.CarKeyCardInfo;

import java.util.List;

/**
 * The digital car keys of a vehicle, as handed to the key framework in JSON.
 */
public class CarKeyList {
    @SerializedName("carKeyList")
    private List<CarKeyCardInfo> mCarKeyList;

    public void setCarKeyList(List<CarKeyCardInfo> carKeyList) {
        mCarKeyList = carKeyList;
    }
}
