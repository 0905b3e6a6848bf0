/*
 * Presenter for choosing a community for a door card. It gets the device location, queries the
 * communities near it, and sends the notify, card upload and business-id requests for the chosen
 * community through one CommunityCardModel. requestLocation starts location updates; the listener
 * keeps only fixes marked latest, stores each in mLocation and starts the community query, so that
 * query runs only after a location arrives. Each public request is skipped while the model is
 * null, that is, before onInit or after onRelease. Results come back through ResultCallback and
 * are passed to CommunityListView.
 */
package com.miui.tsmclient.presenter.doorcardv3;

import android.location.Location;

import com.miui.dalmedor.entity.CommunityInfo;
import com.miui.dalmedor.entity.MifareTag;
import com.miui.dalmedor.model.CommunityCardModel;
import com.miui.tsmclient.presenter.BaseTsmPresenter;
import com.miui.dalmedor.util.LocationHelper;
import com.miui.dalmedor.util.Logger;

import app.evreza.response.ApplyRecordResponse;
import app.evreza.response.CommunityListResponse;
import response.BaseResponse;
import network.ResultCallback;
import tracking.OneTrackHelper;

public class CommunityListPresenter extends BaseTsmPresenter<CommunityListView> implements ICommunityListPresenter {
    private CommunityCardModel mFlowControlModel;
    /**
     * Listener that requestLocation hands to LocationHelper; callbacks with isLatest false are
     * logged and otherwise ignored.
     */
    private LocationHelper.LocationListener mLocationChangedListener = new LocationHelper.LocationListener() {
        @Override
        public void onLocationChanged(Location location, boolean isLatest) {
            Logger.info("DalmeDor", "onLocationChanged called. location: " + location.toString() + ", isLatest:" + isLatest);
            if (isLatest) {
                CommunityListPresenter.this.mLocation = location;
                CommunityListPresenter.this.queryCommunitiesByLocation();
                // A tracking event is recorded for every latest fix, after the community query has
                // been started.
                OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
                params.putParam("tsm_clickId", "chooseMap").putParam("tsm_screenName", "mifareAddVirtualCard");
                OneTrackHelper.track("tsm_pageClick", params);
            }
        }

        @Override
        public void onLocationChangedTimeOut() {
            Logger.debug("CommunityListPresenter onLocationChangedTimeOut");
            // On timeout no query is made; the view is told instead.
            CommunityListPresenter.this.getView().onLocationTimeout();
        }
    };
    /**
     * Last accepted location. It stays null until a latest fix arrives, and
     * queryCommunitiesByLocation does nothing while it is null.
     */
    private Location mLocation;

    private void queryCommunitiesByLocation() {
        Logger.info("DalmeDor", "queryCommunitiesByLocation called.");
        // The model check also turns a location callback that arrives after onRelease into a
        // no-op.
        if (this.mLocation != null && this.mFlowControlModel != null) {
            // Loading is shown before the request. Success passes the whole response to
            // showCommunities, and failure passes the code and message to showError.
            getView().showLoading();
            this.mFlowControlModel.queryByLocation(this.mLocation, new ResultCallback<CommunityListResponse>() {
                @Override
                public void onSuccess(CommunityListResponse result) {
                    Logger.info("DalmeDor", "queryCommunitiesByLocation onSuccess called.");
                    CommunityListPresenter.this.getView().showCommunities(result);
                }

                @Override
                public void onFailed(int errorCode, String errorMsg, CommunityListResponse responseBody) {
                    Logger.error("DalmeDor queryCommunitiesByLocation onFailed called. errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                    CommunityListPresenter.this.getView().showError(errorCode, errorMsg);
                }
            });
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        // The model is created from mContext and subscribed here. onRelease releases it and sets
        // it to null, and the request methods rely on that null to skip work.
        this.mFlowControlModel = CommunityCardModel.create(this.mContext);
        subscribe(this.mFlowControlModel);
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        if (this.mFlowControlModel != null) {
            // The model is released directly rather than unsubscribed; nulling the field turns
            // later requests into no-ops.
            this.mFlowControlModel.release();
            this.mFlowControlModel = null;
        }
    }

    @Override
    public void requestLocation() {
        // If location services are off, no update is requested and the view gets
        // onLocationServiceDisabled instead.
        if (LocationHelper.getInstance(this.mContext).isLocationServiceEnabled(this.mContext)) {
            Logger.info("DalmeDor", "requestLocation called. isLocationServiceEnabled is true, start to requestLocationUpdate");
            // Both fixes and the timeout come back through mLocationChangedListener.
            LocationHelper.getInstance(this.mContext).requestLocationUpdate(this.mLocationChangedListener, 5000);
            return;
        }
        getView().onLocationServiceDisabled();
    }

    @Override
    public void tempNotify(CommunityInfo communityInfo, String businessId) {
        if (this.mFlowControlModel != null) {
            // Loading is shown through whenAttached here, while queryCommunitiesByLocation calls
            // getView directly.
            whenAttached(() -> getView().showLoading());
            this.mFlowControlModel.requestCommunity(communityInfo, businessId, new ResultCallback<BaseResponse>() {
                @Override
                public void onSuccess(BaseResponse result) {
                    // Success and failure both end in onTempNotifyResult with no arguments, so the
                    // view learns only that the request finished.
                    CommunityListPresenter.this.getView().onTempNotifyResult();
                }

                @Override
                public void onFailed(int errorCode, String errorMsg, BaseResponse responseBody) {
                    CommunityListPresenter.this.getView().onTempNotifyResult();
                }
            });
        }
    }

    @Override
    public void uploadCardData(CommunityInfo communityInfo, MifareTag mifareTag, String businessId) {
        Logger.info("DalmeDor", "uploadCardData called.");
        if (this.mFlowControlModel != null) {
            whenAttached(() -> getView().showLoading());
            this.mFlowControlModel.requestMifare(communityInfo, mifareTag, businessId, new ResultCallback<BaseResponse>() {
                @Override
                public void onSuccess(BaseResponse result) {
                    // On success the reported result is the response's own isSuccess flag, so a
                    // delivered response can still report false; onFailed reports false.
                    CommunityListPresenter.this.getView().onUploadResult(result.isSuccess());
                }

                @Override
                public void onFailed(int errorCode, String errorMsg, BaseResponse responseBody) {
                    CommunityListPresenter.this.getView().onUploadResult(false);
                }
            });
        }
    }

    @Override
    public void requestFlowControl(CommunityInfo communityInfo, String businessId) {
        if (this.mFlowControlModel != null) {
            // No loading indicator is shown for this request. The response data goes to
            // showApplyRecord, and failures go to showError.
            this.mFlowControlModel.requestBusinessId(communityInfo, businessId, new ResultCallback<ApplyRecordResponse>() {
                @Override
                public void onSuccess(ApplyRecordResponse result) {
                    CommunityListPresenter.this.getView().showApplyRecord(result.getData());
                }

                @Override
                public void onFailed(int errorCode, String errorMsg, ApplyRecordResponse responseBody) {
                    CommunityListPresenter.this.getView().showError(errorCode, errorMsg);
                }
            });
        }
    }
}
