package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import response.BaseResponse;

/**
 * The door-card products offered for a card type, one of which the user selects.
 */
public class DoorCardProducts extends BaseResponse {
    @SerializedName("data")
    private List<DoorCardProduct> mDoorCardProducts;

    private DoorCardProduct mSelectCardInfo;

    /** Never null. */
    public List<DoorCardProduct> getDoorCardProducts() {
        if (mDoorCardProducts == null) {
            mDoorCardProducts = new ArrayList<>();
        }
        return mDoorCardProducts;
    }

    /** Selects the product at this position; a position outside the list selects none. */
    public void setSelectCardInfo(int index) {
        List<DoorCardProduct> products = getDoorCardProducts();
        mSelectCardInfo = index >= 0 && index < products.size() ? products.get(index) : null;
        for (DoorCardProduct product : products) {
            product.setSelected(product == mSelectCardInfo);
        }
    }

    public DoorCardProduct getSelectCardInfo() {
        return mSelectCardInfo;
    }

    /** The selected product's id, or null when none is selected. */
    public String getSelectProductId() {
        return mSelectCardInfo == null ? null : mSelectCardInfo.getProductId();
    }
}
