/*
 * Maps one signed contract from JSON and exposes its id, its merchant, its related cards as a
 * single display string, and whether its status marks it as cancelling.
 */
package com.miui.dalmedor.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SignedContractInfo {
    private static final String CANCELLING = "CANCELLING";
    @SerializedName("contractId")
    private String mContractId;
    @SerializedName("contractStatus")
    private String mContractStatus;
    @SerializedName("merchantName")
    private String mMerchantName;
    @SerializedName("relatedCards")
    private List<String> mRelatedCards;

    public static SignedContractInfo fromJson(String str) {
        return new Gson().fromJson(str, SignedContractInfo.class);
    }

    public String getContractId() {
        return this.mContractId;
    }

    public String getMerchantName() {
        return this.mMerchantName;
    }

    public String getRelatedCards() {
        List<String> list = this.mRelatedCards;
        if (list == null || list.isEmpty()) {
            return "";
        }
        // Joins with the ideographic comma, so ["A", "B"] becomes "A、B"; a missing or empty list
        // gives an empty string.
        return String.join("、", list);
    }

    public boolean isCancelling() {
        // Exact, case-sensitive match; a null status gives false.
        return CANCELLING.equals(this.mContractStatus);
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
