/*
 * Loads a cache and reports the result to a LoadView. A load first checks the network, then asks
 * CacheModel to load. On success it starts a UWB support check and a cloud-control sync, and it
 * reports success only when that sync calls back. mIsLoading blocks overlapping loads unless the
 * caller forces one. Both models are created in onInit, so load must not run before it.
 */
package com.miui.tsmclient.presenter;

import com.miui.tsmclient.R;
import com.miui.dalmedor.model.CacheModel;
import com.miui.dalmedor.model.StrategySyncModel;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.uwb.TsmUwbManager;
import com.miui.dalmedor.uwb.UwbEntryPoint;
import network.ResultCallback;
import response.BaseResponse;

public class CacheLoadPresenterImpl extends BaseTsmPresenter<LoadView> implements LoadPresenter {
    private StrategySyncModel mSelectCardModel;
    private CacheModel mCacheModel;

    /**
     * True from the start of a load until its failure or sync finish is reported; every path that
     * ends a load clears it.
     */
    private boolean mIsLoading;

    @Override
    public void load(boolean refreshTA) {
        // A load starts when none is running, or when refreshTA forces one even though mIsLoading
        // is still true.
        if (refreshTA || !mIsLoading) {
            mIsLoading = true;
            getView().onLoadStarted();

            // With no network the view gets failure code 2 and the flag is cleared at once, so a
            // later call can retry.
            if (!NetworkUtils.isNetworkConnected(getContext())) {
                getView().onLoadFailed(2, getContext().getString(R.string.error_network));
                mIsLoading = false;
                return;
            }

            mCacheModel.loadCache(new CacheModel.CacheLoadCallback() {
                @Override
                public void onSuccess() {
                    buildCache();
                }

                @Override
                public void onFailed(int errorCode, String errorMsg) {
                    getView().onLoadFailed(errorCode, errorMsg);
                    mIsLoading = false;
                }
            });
        }
    }

    private void onCacheBuildFinished() {
        getView().onLoadSuccess();

        mIsLoading = false;
    }

    /**
     * Runs only after the cache load succeeded; the UWB check and the sync are started side by
     * side.
     */
    private void buildCache() {
        // check uwb supported
        UwbEntryPoint.getInstance().checkAndStart(mContext, new ResultCallback<BaseResponse>() {
            @Override
            public void onFailed(int errorCode, String errorMsg, BaseResponse baseResponse) {
                LogUtil.log("onBuildCacheSucceed checkServiceAvailable failed, errorCode: " + errorCode + ", errorMsg:" + errorMsg);
                if (baseResponse != null) {
                    TsmUwbManager.setUwbSupported(mContext, baseResponse.isSuccess());
                }
            }

            @Override
            public void onSuccess(BaseResponse baseResponse) {
                LogUtil.log("onBuildCacheSucceed checkServiceAvailable success");
                // On success a null response counts as unsupported.
                TsmUwbManager.setUwbSupported(mContext, baseResponse != null && baseResponse.isSuccess());
            }
        });

        // Only this callback reports load success; it does not wait for the UWB check above.
        mSelectCardModel.syncCloudControl(this::onCacheBuildFinished);
    }

    @Override
    protected void onInit() {
        super.onInit();
        mCacheModel = new CacheModel();
        mSelectCardModel = new StrategySyncModel();
        subscribe(mCacheModel);
        subscribe(mSelectCardModel);
    }

    @Override
    protected void onRelease() {
        mCacheModel.release();
        unsubscribe(mSelectCardModel);
        super.onRelease();
    }
}
