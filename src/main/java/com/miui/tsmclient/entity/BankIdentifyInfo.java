/*
 * Holds a person's full name, ID number and phone, read by Gson from the keys fullName, idNo and
 * phone and exposed through read-only getters.
 */
package com.miui.tsmclient.entity;

import com.google.gson.annotations.SerializedName;

public class BankIdentifyInfo {
    @SerializedName("fullName")
    private  String mFullName;
    @SerializedName("idNo")
    private String mIdNo;
    @SerializedName("phone")
    private String mPhone;

    public String getFullName() {
        return mFullName;
    }

    public String getIdNo() {
        return mIdNo;
    }

    public String getPhone() {
        return mPhone;
    }

}
