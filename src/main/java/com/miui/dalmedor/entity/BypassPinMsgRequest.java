/*
 * Builds the bypass-PIN message for the token2 flow from an ApplyTokenCollection and the chosen
 * bank card, then Base64-encodes its Gson JSON. createBypassPinMsgRequest fills the message ID,
 * type, card type, issuer, callback URI and token product type, plus the two nested objects that
 * describe the initiator and a hash of the user ID. fromJson parses a JSON reply back into the
 * same class, which is the only way the response-code, response-message and reserve-data fields
 * get filled. toString produces the JSON that the builder encodes.
 */
package com.miui.dalmedor.entity;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.R;
import com.miui.dalmedor.util.Logger;
import com.dalmedor.smartcard.Coder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import com.miui.tsmclient.entity.ApplyTokenCollection;

public class BypassPinMsgRequest {
    public static final String MSG_TYPE_BYPASS_PIN_MSG_REQUEST = "bypassPinMsgRequest";
    /**
     * Card-type codes sent in "cardtype": debit cards get "2" and every other card gets "1".
     */
    private static final String JUMP_UNION_PAY_H5_CARD_TYPE_CREDIT = "1";
    private static final String JUMP_UNION_PAY_H5_CARD_TYPE_DEBIT = "2";
    /**
     * Fourteen-digit, 24-hour timestamp that forms the middle part of the message ID.
     */
    private static final String PATTERN = "yyyyMMddHHmmss";
    /**
     * Hash algorithm code placed in initiatorUserInfo next to the user ID hash.
     */
    private static final String HASH_ALGORITHM_DOMESTIC = "01";

    @SerializedName("msgID")
    private String mMsgId;

    @SerializedName("msgType")
    private String mMsgType;

    @SerializedName("respCode")
    private String mRespCode;

    @SerializedName("respMsg")
    private String mRespMsg;

    @SerializedName("issuerid")
    private String mIssueId;

    @SerializedName("cardtype")
    private String mCardType;

    @SerializedName("tokenProdType")
    private String mTokenProdType;

    @SerializedName("encryptedData")
    private String mEncryptedData;

    @SerializedName("reserveData")
    private String mReserveData;

    @SerializedName("initiatorInfo")
    private InitiatorInfo mInitiatorInfo;

    @SerializedName("initiatorUserInfo")
    private InitiatorUserInfo mInitiatorUserInfo;

    @SerializedName("callBackUrl")
    private String mCallBackUrl;


    /**
     * Returns "" when apply is null. context and bankCardInfo are dereferenced without checks, so
     * they must not be null. The result is the Gson JSON of the request, passed through
     * Coder.encodeBase64NoWrap.
     */
    public static String createBypassPinMsgRequest(Context context, ApplyTokenCollection apply, BankCardInfo bankCardInfo) {
        if (apply == null) {
            return "";
        }
        BypassPinMsgRequest request = new BypassPinMsgRequest();
        // Message ID is TRId, then the timestamp, then a random number from 0 to 999999 with no
        // zero padding. For example, TRId "T1" with random 42 gives "T1", the 14 timestamp digits
        // and then "42", so the length varies.
        request.setMsgId(apply.getTRId() + request.getTransactionDate() + new Random().nextInt(1000000));
        request.setEncryptedData(apply.getEncryptedData());
        request.setMsgType(MSG_TYPE_BYPASS_PIN_MSG_REQUEST);
        // isDebitCard chooses the code: true sends "2", false sends "1".
        request.setCardType(bankCardInfo.isDebitCard() ? JUMP_UNION_PAY_H5_CARD_TYPE_DEBIT : JUMP_UNION_PAY_H5_CARD_TYPE_CREDIT);
        request.setIssueId(bankCardInfo.mIssuerId);
        // Fixed app-scheme URI that is sent so the other side can return to this app's token2
        // page.
        request.setCallBackUrl("dalmedor://token2");
        // The token product type is copied unchanged from the apply data.
        request.setTokenProdType(apply.getTokenProdType());

        // 发起方信息，这里传TrId
        InitiatorInfo initiatorInfo = new InitiatorInfo();
        initiatorInfo.setInitiatorName(context.getString(R.string.token2_dalmedor_initiator_name));
        initiatorInfo.setInitiatorTrid(apply.getTRId());
        request.setInitiatorInfo(initiatorInfo);

        InitiatorUserInfo initiatorUserInfo = new InitiatorUserInfo();
        // The algorithm code is set before hashing, so it is present even when the digest step
        // fails.
        initiatorUserInfo.setHashAlgorithm(HASH_ALGORITHM_DOMESTIC);
        try {
            // SHA-1 runs over the user ID bytes in the platform default charset and is
            // hex-encoded. If SHA-1 is unavailable, the hash stays null and Gson's default output
            // omits the key.
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            //用户ID的SHA1哈希值
            initiatorUserInfo.setUserInfoHash(Coder.bytesToHexString(sha1.digest(apply.getUserId().getBytes())));
        } catch (NoSuchAlgorithmException e) {
            Logger.error("createBypassPinMsgRequest error:", e);
        }
        request.setInitiatorUserInfo(initiatorUserInfo);
        // toString gives the Gson JSON of the whole request, including the nested objects, and
        // that text is Base64-encoded without line breaks.
        return Coder.encodeBase64NoWrap(request.toString());
    }

    /**
     * Null or empty input gives null instead of throwing; malformed JSON makes Gson throw
     * JsonSyntaxException, and unknown keys are ignored.
     */
    public static BypassPinMsgRequest fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        Gson gson = new Gson();
        return gson.fromJson(json, BypassPinMsgRequest.class);
    }

    /**
     * Formats the current time in the default time zone with a new formatter on each call, so no
     * formatter state is shared between threads.
     */
    private String getTransactionDate() {
        SimpleDateFormat df = new SimpleDateFormat(PATTERN, Locale.CHINA);
        Date date = new Date(System.currentTimeMillis());
        return df.format(date);
    }

    public String getCallBackUrl() {
        return mCallBackUrl;
    }

    public String getCardType() {
        return mCardType;
    }

    public String getEncryptedData() {
        return mEncryptedData;
    }

    public InitiatorInfo getInitiatorInfo() {
        return mInitiatorInfo;
    }

    public InitiatorUserInfo getInitiatorUserInfo() {
        return mInitiatorUserInfo;
    }

    public String getIssueId() {
        return mIssueId;
    }

    public String getMsgId() {
        return mMsgId;
    }

    public String getMsgType() {
        return mMsgType;
    }

    public String getReserveData() {
        return mReserveData;
    }

    public String getRespCode() {
        return mRespCode;
    }

    public String getRespMsg() {
        return mRespMsg;
    }

    public String getTokenProdType() {
        return mTokenProdType;
    }

    public void setCallBackUrl(String callBackUrl) {
        mCallBackUrl = callBackUrl;
    }

    public void setCardType(String cardType) {
        mCardType = cardType;
    }

    public void setEncryptedData(String encryptedData) {
        mEncryptedData = encryptedData;
    }

    public void setInitiatorInfo(InitiatorInfo initiatorInfo) {
        mInitiatorInfo = initiatorInfo;
    }

    public void setInitiatorUserInfo(InitiatorUserInfo initiatorUserInfo) {
        mInitiatorUserInfo = initiatorUserInfo;
    }

    public void setIssueId(String issueId) {
        mIssueId = issueId;
    }

    public void setMsgId(String msgId) {
        mMsgId = msgId;
    }

    public void setMsgType(String msgType) {
        mMsgType = msgType;
    }

    public void setReserveData(String reserveData) {
        mReserveData = reserveData;
    }

    public void setRespCode(String respCode) {
        mRespCode = respCode;
    }

    public void setRespMsg(String respMsg) {
        mRespMsg = respMsg;
    }

    public void setTokenProdType(String tokenProdType) {
        mTokenProdType = tokenProdType;
    }

    /**
     * Serializes this object, not a summary of it, so logging it exposes the full request,
     * including the encrypted data.
     */
    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Identifies who started the request: the display name comes from a string resource and the
     * TRId comes from the apply data.
     */
    public static class InitiatorInfo {

        @SerializedName("initiatorName")
        private String mInitiatorName;

        @SerializedName("initiatorTrid")
        private String mInitiatorTrid;

        public String getInitiatorName() {
            return mInitiatorName;
        }

        public String getInitiatorTrid() {
            return mInitiatorTrid;
        }

        public void setInitiatorName(String initiatorName) {
            mInitiatorName = initiatorName;
        }

        public void setInitiatorTrid(String initiatorTrid) {
            mInitiatorTrid = initiatorTrid;
        }
    }

    /**
     * Carries the user ID hash together with the code of the algorithm used to make it.
     */
    public static class InitiatorUserInfo {
        @SerializedName("hashAlgorithm")
        private String mHashAlgorithm;

        @SerializedName("userInfoHash")
        private String mUserInfoHash;

        public String getHashAlgorithm() {
            return mHashAlgorithm;
        }

        public String getUserInfoHash() {
            return mUserInfoHash;
        }

        public void setHashAlgorithm(String hashAlgorithm) {
            mHashAlgorithm = hashAlgorithm;
        }

        public void setUserInfoHash(String userInfoHash) {
            mUserInfoHash = userInfoHash;
        }
    }
}
