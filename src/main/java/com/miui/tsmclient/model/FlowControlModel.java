/*
 * Drives the door-card community flow over the shared HttpClient. It finds communities by location
 * or keyword, runs a flow-control check, sends and validates a captcha, uploads Mifare card data
 * and sends a temporary notify. Each kind of request has its own field. Every method except
 * requestFlowControl cancels the previous request of its kind before enqueuing the new one.
 * onRelease cancels all six before the base release. Requests are built with the context given to
 * the constructor, while HttpClient is looked up through getContext, and create passes the same
 * context to both.
 */
package com.miui.tsmclient.model;

import android.content.Context;
import android.location.Location;

import com.miui.tsmclient.common.data.CommonResponseInfo;
import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.CommunityInfo;
import com.miui.dalmedor.entity.MifareTag;
import com.miui.tsmclient.net.doorcardv3.request.FlowControlRequest;
import com.miui.tsmclient.net.doorcardv3.request.QueryCommunitiesRequest;
import com.miui.tsmclient.net.doorcardv3.request.SendCaptchaRequest;
import com.miui.tsmclient.net.doorcardv3.request.TempNotifyRequest;
import com.miui.tsmclient.net.doorcardv3.request.UploadCardDataRequest;
import com.miui.tsmclient.net.doorcardv3.request.ValidateCaptchaRequest;
import com.miui.tsmclient.net.doorcardv3.response.FlowControlResponse;
import com.miui.tsmclient.net.doorcardv3.response.QueryCommunitiesResponse;
import com.miui.dalmedor.util.LogUtils;

public class FlowControlModel extends BaseCardModel {
    private QueryCommunitiesRequest mQueryCommunitiesRequest;
    private FlowControlRequest mFlowControlRequest;
    private UploadCardDataRequest mUploadCardDataRequest;
    private SendCaptchaRequest mSendCaptchaRequest;
    private ValidateCaptchaRequest mValidateCaptchaRequest;
    private TempNotifyRequest mTempNotifyRequest;
    /**
     * Set only by the constructor. A model built with new and then initialised with a different
     * context would still build its requests with this one.
     */
    private Context mContext;

    @Override
    protected void onInit() {
        super.onInit();
    }

    public static FlowControlModel create(Context context) {
        FlowControlModel model = new FlowControlModel(context);
        model.init(context, null);
        return model;
    }

    public FlowControlModel(Context context) {
        this.mContext = context;
    }

    /**
     * Does not cancel an earlier flow-control request. The field tracks only the newest, so that
     * is the only one onRelease cancels.
     */
    public void requestFlowControl(CommunityInfo communityInfo, String businessId, ResponseListener<FlowControlResponse> responseListener) {
        LogUtils.d("当前BusinessId：" + businessId);
        mFlowControlRequest = new FlowControlRequest(this.mContext, communityInfo, businessId, responseListener);
        HttpClient.getInstance(getContext()).enqueue(mFlowControlRequest);

    }

    /**
     * The phone and business id go into the request together with the community. A pending captcha
     * send is cancelled first, so only the latest send stays tracked.
     */
    public void sendCaptcha(String phone, String businessId, CommunityInfo info, ResponseListener<CommonResponseInfo> responseListener) {
        HttpClient.getInstance(getContext()).cancel(mSendCaptchaRequest);
        mSendCaptchaRequest = new SendCaptchaRequest(this.mContext, info, phone, businessId, responseListener);
        HttpClient.getInstance(getContext()).enqueue(mSendCaptchaRequest);
    }

    /**
     * The captcha and the order id are sent together with the community and business id. Any
     * earlier validation still pending is cancelled before this one is enqueued.
     */
    public void validateCaptcha(CommunityInfo communityInfo, String businessId, String captcha, String orderId, ResponseListener<CommonResponseInfo> responseListener) {
        HttpClient.getInstance(getContext()).cancel(mValidateCaptchaRequest);
        mValidateCaptchaRequest = new ValidateCaptchaRequest(this.mContext, communityInfo, businessId, captcha, orderId, responseListener);
        HttpClient.getInstance(getContext()).enqueue(mValidateCaptchaRequest);
    }

    /**
     * Only longitude and latitude are read from the Location, and its getters are called here, so
     * location must not be null.
     */
    public void queryCommunitiesByLocation(Location location, ResponseListener<QueryCommunitiesResponse> responseListener) {
        HttpClient.getInstance(getContext()).cancel(mQueryCommunitiesRequest);
        mQueryCommunitiesRequest = new QueryCommunitiesRequest(this.mContext, location.getLongitude(), location.getLatitude(), responseListener);
        HttpClient.getInstance(getContext()).enqueue(mQueryCommunitiesRequest);
    }

    /**
     * Shares mQueryCommunitiesRequest with the location search, so a keyword search cancels a
     * pending location search and the reverse.
     */
    public void queryCommunitiesByKeyword(String keyword, ResponseListener<QueryCommunitiesResponse> responseListener) {
        HttpClient.getInstance(getContext()).cancel(mQueryCommunitiesRequest);
        mQueryCommunitiesRequest = new QueryCommunitiesRequest(this.mContext, keyword, responseListener);
        HttpClient.getInstance(getContext()).enqueue(mQueryCommunitiesRequest);
    }


    /**
     * Cancels a pending upload before sending the new tag data with the community and business id.
     */
    public void uploadCardData(CommunityInfo communityInfo, MifareTag mifareTag, String businessId, ResponseListener<CommonResponseInfo> responseListener) {
        HttpClient.getInstance(getContext()).cancel(mUploadCardDataRequest);
        mUploadCardDataRequest = new UploadCardDataRequest(this.mContext, communityInfo, mifareTag, businessId, responseListener);
        HttpClient.getInstance(getContext()).enqueue(mUploadCardDataRequest);
    }

    /**
     * Like the other senders, keeps only the latest notify request so it can be cancelled here or
     * on release.
     */
    public void tempNotify(CommunityInfo communityInfo, String businessId, ResponseListener<CommonResponseInfo> responseListener) {
        HttpClient.getInstance(getContext()).cancel(mTempNotifyRequest);
        mTempNotifyRequest = new TempNotifyRequest(this.mContext, communityInfo, businessId, responseListener);
        HttpClient.getInstance(getContext()).enqueue(mTempNotifyRequest);
    }

    /**
     * Public here, and cancels whatever each field last held. A field whose request type was never
     * sent is still null when it is passed to cancel.
     */
    @Override
    public void onRelease() {
        HttpClient.getInstance(getContext()).cancel(mSendCaptchaRequest);
        HttpClient.getInstance(getContext()).cancel(mValidateCaptchaRequest);
        HttpClient.getInstance(getContext()).cancel(mQueryCommunitiesRequest);
        HttpClient.getInstance(getContext()).cancel(mFlowControlRequest);
        HttpClient.getInstance(getContext()).cancel(mUploadCardDataRequest);
        HttpClient.getInstance(getContext()).cancel(mTempNotifyRequest);
        super.onRelease();
    }
}
