/*
 * Builds a cache through a CacheModel and reports start, success or failure to the view. The
 * mIsLoading flag makes a second unforced load do nothing while one is still running.
 */
package com.miui.tsmclient.presenter;

import com.miui.tsmclient.R;
import com.miui.dalmedor.model.CacheModel;
import com.miui.tsmclient.util.NetworkUtil;

public class CacheLoaderPresenter extends BasePresenter<CacheLoaderContract.View>
        implements CacheLoaderContract.Presenter {

    private CacheModel mCacheModel;
    private boolean mIsLoading;

    @Override
    protected void onInit() {
        super.onInit();
        mCacheModel = new CacheModel();
        subscribe(mCacheModel);
    }

    @Override
    protected void onRelease() {
        mCacheModel.release();
        super.onRelease();
    }

    @Override
    public void load(boolean force) {
        // A forced load starts even while one is running, so two builds can be in flight, and the
        // first one to finish clears mIsLoading.
        if (force || !mIsLoading) {
            mIsLoading = true;
            getView().onLoadStart();
            if (!NetworkUtil.isConnected(getContext())) {
                // With no network, the view gets error code 2 and the flag is cleared at once;
                // buildCache is not called.
                getView().onLoadFailed(2, getContext().getString(R.string.error_network));
                mIsLoading = false;
                return;
            }
            mCacheModel.buildCache(new CacheModel.CacheListener() {
                @Override
                public void onLoadSuccess() {
                    getView().onLoadSuccess();
                    mIsLoading = false;
                }

                @Override
                public void onLoadFailed(int reason, String extraInfo) {
                    getView().onLoadFailed(reason, extraInfo);
                    mIsLoading = false;
                }
            });
        }
    }

}
