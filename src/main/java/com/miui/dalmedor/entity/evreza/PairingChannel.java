package com.miui.dalmedor.entity.evreza;

import com.google.gson.annotations.SerializedName;

/** The channels a car-key product pairs over, as the product list gives them. */
public class PairingChannel {
    @SerializedName("uwb")
    private boolean mUWB;

    public boolean getUWB() {
        return mUWB;
    }
}
