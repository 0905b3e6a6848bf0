package com.miui.dalmedor.entity;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

/**
 * What the server allows for moving an issued card off this phone (transfer, return, after-sale,
 * deletion), from the card's "transferExtra" JSON.
 */
public class TransferExtra {
    @SerializedName("transferable")
    private boolean mTransferable;
    @SerializedName("returnable")
    private boolean mReturnable;
    @SerializedName("supportAfterSale")
    private boolean mSupportAfterSale;
    @SerializedName("deletable")
    private boolean mDeletable;
    @SerializedName("untransportableDesc")
    private String mUntransportableDesc;

    /** Never null: empty or malformed JSON allows nothing. */
    public static TransferExtra get(String extra) {
        TransferExtra result = null;
        if (!TextUtils.isEmpty(extra)) {
            try {
                result = new Gson().fromJson(extra, TransferExtra.class);
            } catch (JsonParseException e) {
                result = null;
            }
        }
        return result == null ? new TransferExtra() : result;
    }

    public boolean isTransferable() {
        return mTransferable;
    }

    public boolean isReturnable() {
        return mReturnable;
    }

    public boolean isSupportAfterSale() {
        return mSupportAfterSale;
    }

    public boolean isDeletable() {
        return mDeletable;
    }

    public String getUntransportableDesc() {
        return mUntransportableDesc;
    }
}
