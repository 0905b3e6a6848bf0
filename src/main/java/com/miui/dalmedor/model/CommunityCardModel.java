/*
 * Runs the community-card server calls: community search by text or location, flow-control and
 * business id, captcha send and validate, Mifare tag data upload and community creation. Each call
 * is submitted through the RequestManager singleton for the attached context. The model keeps the
 * latest request of each kind in a field. Most submit methods cancel the stored request of their
 * kind before replacing it, and onDestroy cancels all six. Build it with create so a context is
 * attached before any request is made.
 */
package com.miui.dalmedor.model;

import android.content.Context;
import android.location.Location;

import com.miui.dalmedor.entity.CommunityInfo;
import com.miui.dalmedor.entity.MifareTag;
import com.miui.dalmedor.util.Logger;

import app.evreza.response.ApplyRecordResponse;
import app.evreza.response.CommunityListResponse;
import door.request.DataUploadRequest;
import network.RequestManager;
import network.ResultCallback;
import response.BaseResponse;

public class CommunityCardModel extends CardModel {
    /**
     * Each request field is null until its first submission. It is reassigned on every call, so
     * cancellation can only reach the most recent request of that kind.
     */
    private door.request.FlowControlRequest businessIdRequest;
    private door.request.CaptchaSendRequest cardRequest;
    private door.request.CaptchaValidateRequest secureRequest;
    private door.request.CommunityQueryRequest queryRequest;
    private DataUploadRequest mifareRequest;
    private door.request.CommunityCreateRequest communityRequest;

    /**
     * Attaches the context with a null second argument. All later RequestManager lookups use
     * getContext().
     */
    public static CommunityCardModel create(Context context) {
        CommunityCardModel model = new CommunityCardModel();
        model.attach(context, null);
        return model;
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    public void onDestroy() {
        // Pending requests are cancelled before the base teardown runs.
        RequestManager.getInstance(getContext()).cancel(this.cardRequest);
        RequestManager.getInstance(getContext()).cancel(this.secureRequest);
        RequestManager.getInstance(getContext()).cancel(this.queryRequest);
        RequestManager.getInstance(getContext()).cancel(this.businessIdRequest);
        RequestManager.getInstance(getContext()).cancel(this.mifareRequest);
        RequestManager.getInstance(getContext()).cancel(this.communityRequest);
        super.onDestroy();
    }

    public void queryByString(String query, ResultCallback<CommunityListResponse> callback) {
        // queryByString and queryByLocation share queryRequest. A location search therefore
        // cancels a pending text search, and the reverse also holds.
        RequestManager.getInstance(getContext()).cancel(this.queryRequest);
        this.queryRequest = new door.request.CommunityQueryRequest(query, callback);
        RequestManager.getInstance(getContext()).submit(this.queryRequest);
    }

    public void queryByLocation(Location location, ResultCallback<CommunityListResponse> callback) {
        RequestManager.getInstance(getContext()).cancel(this.queryRequest);
        // location must be non-null. Longitude is passed before latitude, in that constructor
        // order.
        this.queryRequest = new door.request.CommunityQueryRequest(location.getLongitude(), location.getLatitude(), callback);
        RequestManager.getInstance(getContext()).submit(this.queryRequest);
    }

    /**
     * Unlike the other submit methods, this one does not cancel the previous flow-control request
     * before overwriting the field.
     */
    public void requestBusinessId(CommunityInfo info, String businessId, ResultCallback<ApplyRecordResponse> callback) {
        Logger.info("当前BusinessId：" + businessId);
        this.businessIdRequest = new door.request.FlowControlRequest(info, businessId, callback);
        RequestManager.getInstance(getContext()).submit(this.businessIdRequest);
    }

    public void requestCard(String credential, String businessId, CommunityInfo info, ResultCallback<BaseResponse> callback) {
        RequestManager.getInstance(getContext()).cancel(this.cardRequest);
        this.cardRequest = new door.request.CaptchaSendRequest(info, credential, businessId, callback);
        RequestManager.getInstance(getContext()).submit(this.cardRequest);
    }

    public void requestSecure(CommunityInfo info, String credential, String phone, String captcha, ResultCallback<BaseResponse> callback) {
        RequestManager.getInstance(getContext()).cancel(this.secureRequest);
        this.secureRequest = new door.request.CaptchaValidateRequest(info, credential, phone, captcha, callback);
        RequestManager.getInstance(getContext()).submit(this.secureRequest);
    }

    public void requestMifare(CommunityInfo info, MifareTag tag, String businessId, ResultCallback<BaseResponse> callback) {
        RequestManager.getInstance(getContext()).cancel(this.mifareRequest);
        this.mifareRequest = new DataUploadRequest(info, tag, businessId, callback);
        RequestManager.getInstance(getContext()).submit(this.mifareRequest);
    }

    public void requestCommunity(CommunityInfo info, String businessId, ResultCallback<BaseResponse> callback) {
        RequestManager.getInstance(getContext()).cancel(this.communityRequest);
        this.communityRequest = new door.request.CommunityCreateRequest(info, businessId, callback);
        RequestManager.getInstance(getContext()).submit(this.communityRequest);
    }
}
