package com.miui.dalmedor.entity;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * The current version of a service's user protocol and whether the user must (again) agree to it,
 * with the texts to show and what the confirmation needs (phone number, captcha).
 */
public class VersionControlInfo {
    public static final String CONFIRM_PHASE_FIRST = "FIRST_CONFIRM";
    public static final String CONFIRM_PHASE_UPDATE = "UPDATE_CONFIRM";

    @SerializedName("versionControlId")
    public long mVersionControlId;
    @SerializedName("serviceName")
    public String mServiceName;
    @SerializedName("needConfirm")
    public boolean mNeedConfirm;
    @SerializedName("confirmPhase")
    public String mConfirmPhase;
    @SerializedName("title")
    public String mTitle;
    @SerializedName("content")
    public String mContent;
    @SerializedName("richText")
    public String mRichText;
    @SerializedName("needPhone")
    public boolean mNeedPhone;
    /** How an SMS captcha is checked when the protocol is confirmed; 0 for none. */
    @SerializedName("captchaVerifyType")
    public int mCaptchaVerifyType;

    /** The user has not agreed to any version yet. */
    public boolean isConfirmProtocolFirst() {
        return mNeedConfirm && TextUtils.equals(mConfirmPhase, CONFIRM_PHASE_FIRST);
    }

    /** The user agreed to an older version and must agree to the new one. */
    public boolean isConfirmProtocolToUpdate() {
        return mNeedConfirm && TextUtils.equals(mConfirmPhase, CONFIRM_PHASE_UPDATE);
    }
}
