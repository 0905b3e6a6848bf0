/*
 * Holds what is needed to resume a secure-element APDU exchange later. getFromApduResponse builds
 * an entity from APDU response items, getFromBundle builds one from a Bundle, and equalsSessionId
 * matches the two by session id. The response items are packed into a protobuf SeAPDUResponse and
 * kept as a Base64 string, so the whole object round-trips through Gson into the "apdu_response"
 * preference via saveToCache and getFromCache. The Context is held weakly and Gson skips it, so
 * each construction path sets it before saveToCache or deleteFromCache can reach the preferences.
 */
package com.miui.tsmclient.entity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.protobuf.InvalidProtocolBufferException;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.Logger;
import com.dalmedor.smartcard.Coder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import operation.RangingMeasureTypes;

public class ApduFixEntity {
    private TsmRpcModels.ActionType mActionType;
    private boolean mActionResult;
    /**
     * Session id that comes with the APDU responses; this is the id persisted to the cache and
     * compared in equalsSessionId.
     */
    private String mCacheSessionId;
    /**
     * Session id read from the Bundle; this is what getSessionId returns.
     */
    private String mBundleSessionId;
    private String mScriptsId;
    private String mNextStep;
    /**
     * Base64 of a serialized SeAPDUResponse; it stays null for entities built from a Bundle.
     */
    private String mSeAPDUResponse;
    private RangingMeasureTypes mPullDataOperationType;
    /**
     * Marked transient so Gson neither writes nor restores it; getFromCache sets it again after
     * parsing.
     */
    private transient WeakReference<Context> mContext;
    private String mAid;

    public ApduFixEntity(Context context) {
        setContext(context);
    }

    public static ApduFixEntity getFromApduResponse(Context context, String sessionId, boolean actionResult, TsmRpcModels.ActionType actionType, List<TsmRpcModels.SeAPDUResponseItem> seAPDUResponseItems, String scriptsId, String aid) {
        // Without a session id or an action type there is nothing to match later, so no entity is
        // created.
        if (TextUtils.isEmpty(sessionId) || actionType == null)
            return null;
        ApduFixEntity apduFixEntity = new ApduFixEntity(context);
        apduFixEntity.mCacheSessionId = sessionId;
        apduFixEntity.mActionResult = actionResult;
        apduFixEntity.mActionType = actionType;
        apduFixEntity.mScriptsId = scriptsId;
        // The items are kept as Base64 of the protobuf bytes so that Gson stores a plain string
        // instead of the message object.
        TsmRpcModels.SeAPDUResponse build = TsmRpcModels.SeAPDUResponse.newBuilder().setSessionId(sessionId).addAllResponse(seAPDUResponseItems).build();
        apduFixEntity.mSeAPDUResponse = Coder.encodeBase64Coder(build.toByteArray());
        apduFixEntity.mAid = aid;
        return apduFixEntity;
    }

    public static ApduFixEntity getFromBundle(Context context, Bundle bundle) {
        ApduFixEntity apduFixEntity = new ApduFixEntity(context);
        apduFixEntity.mNextStep = bundle.getString("nextStep");
        apduFixEntity.mBundleSessionId = bundle.getString("sessionId");
        String operationType = bundle.getString("actionType");
        // The same "actionType" string feeds both this field and mActionType below.
        apduFixEntity.mPullDataOperationType = RangingMeasureTypes.getInstance(operationType);
        apduFixEntity.mScriptsId = bundle.getString("scriptsId");
        try {
            // ActionType.valueOf throws for a name that is not in the enum; the catch logs it and
            // leaves mActionType null, which is also the result for an empty string.
            apduFixEntity.mActionType = TextUtils.isEmpty(operationType) ? null : TsmRpcModels.ActionType.valueOf(operationType);
        } catch (Exception e) {
            Logger.error("get actionType error", e);
        }
        return apduFixEntity;
    }

    public static ApduFixEntity getFromCache(Context context) {
        String string = PreferenceUtils.getString(context, "apdu_response", null);
        if (TextUtils.isEmpty(string))
            return null;
        ApduFixEntity apduFixEntity = null;
        try {
            apduFixEntity = new Gson().fromJson(string, ApduFixEntity.class);
            // Gson leaves the transient mContext null, so without this call the cache methods
            // would dereference null.
            apduFixEntity.setContext(context);
        } catch (Exception e) {
            Logger.log("Gson parse error:" + e);
        }
        return apduFixEntity;
    }

    private void setContext(Context context) {
        this.mContext = new WeakReference<>(context);
    }

    public void deleteFromCache() {
        // If the Context has already been collected, nothing is removed.
        Context context = this.mContext.get();
        if (context != null)
            PreferenceUtils.remove(context, "apdu_response");
    }

    /**
     * Compares this entity's cached session id with the other entity's Bundle session id, as
     * returned by getSessionId; an empty Bundle id never matches.
     */
    public boolean equalsSessionId(ApduFixEntity apduFixEntity) {
        if (TextUtils.isEmpty(apduFixEntity.getSessionId()))
            return false;
        return TextUtils.equals(this.mCacheSessionId, apduFixEntity.getSessionId());
    }

    public TsmRpcModels.ActionType getActionType() {
        return this.mActionType;
    }

    public String getAid() {
        return this.mAid;
    }

    /**
     * Protobuf setters reject null, so an empty string is substituted; the result code is always
     * 0.
     */
    public TsmRpcModels.TsmSessionInfo getBundleSessionInfo() {
        return TsmRpcModels.TsmSessionInfo.newBuilder().setResult(0).setSessionId(TextUtils.isEmpty(this.mBundleSessionId) ? "" : this.mBundleSessionId).build();
    }

    public TsmRpcModels.TsmSessionInfo getCacheSessionInfo() {
        return TsmRpcModels.TsmSessionInfo.newBuilder().setResult(0).setSessionId(TextUtils.isEmpty(this.mCacheSessionId) ? "" : this.mCacheSessionId).build();
    }

    public RangingMeasureTypes getPullDataOperationType() {
        return this.mPullDataOperationType;
    }

    public String getScriptsId() {
        return this.mScriptsId;
    }

    /**
     * Returns an empty list when the stored text decodes to null or the bytes fail to parse as an
     * SeAPDUResponse.
     */
    public List<TsmRpcModels.SeAPDUResponseItem> getSeAPDUResponseItems() {
        try {
            byte[] bytes = Coder.decodeBase64ToByteArray(this.mSeAPDUResponse);
            if (bytes == null)
                return new ArrayList<>();
            TsmRpcModels.SeAPDUResponse sEAPDUResponse = TsmRpcModels.SeAPDUResponse.parseFrom(bytes);
            return sEAPDUResponse == null ? new ArrayList<>() : sEAPDUResponse.getResponseList();
        } catch (InvalidProtocolBufferException e) {
            Logger.log("getSeAPDUResponseItems error:" + e);
            return new ArrayList<>();
        }
    }

    public String getSessionId() {
        return this.mBundleSessionId;
    }

    public boolean isActionResult() {
        return this.mActionResult;
    }

    /**
     * Only the exact string "PULL" counts; a null nextStep gives false.
     */
    public boolean isPull() {
        return TextUtils.equals("PULL", this.mNextStep);
    }

    /**
     * toString writes Gson JSON of every non-transient field; the save is skipped silently when
     * the Context is gone.
     */
    public void saveToCache() {
        Context context = this.mContext.get();
        if (context != null)
            PreferenceUtils.putString(context, "apdu_response", toString());
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
