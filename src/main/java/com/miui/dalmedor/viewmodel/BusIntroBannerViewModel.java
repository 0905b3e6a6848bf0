/*
 * Fetches the bus intro banner config and publishes the outcome through two LiveData streams: the
 * config itself on success, or a ServiceResult with the error code, message and any config
 * returned on failure. queryBanner builds a GroupConfigRequest and submits it through the shared
 * RequestManager. The field keeps only the latest request, and that request is cancelled when a
 * new query starts or the ViewModel is cleared.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.miui.dalmedor.entity.GroupConfigInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.Logger;

import network.ResultCallback;
import network.RequestManager;

import tsm.request.GroupConfigRequest;

public class BusIntroBannerViewModel extends AndroidViewModel {
    private GroupConfigRequest bannerQuery;
    private final ControlledLiveData<ServiceResult> resultData = new ControlledLiveData<>();
    private final ControlledLiveData<GroupConfigInfo> bannerData = new ControlledLiveData<>();

    public BusIntroBannerViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected void onCleared() {
        if (bannerQuery != null) {
            RequestManager.getInstance(getApplication()).cancel(bannerQuery);
        }
        super.onCleared();
    }

    public LiveData<ServiceResult> getResultData() {
        return resultData;
    }

    public LiveData<GroupConfigInfo> getBannerData() {
        return bannerData;
    }

    public void queryBanner() {
        // Any earlier request is cancelled before the field is overwritten, because the field is
        // the only handle to it.
        if (bannerQuery != null) {
            RequestManager.getInstance(getApplication()).cancel(bannerQuery);
        }

        bannerQuery = new GroupConfigRequest("PAGER_BUS_INTRO_BANNER_LIST", new ResultCallback<GroupConfigInfo>() {
            @Override
            public void onFailed(int errorCode, String message, GroupConfigInfo groupConfigInfo) {
                Logger.log("querying traffic guide fails. error msg : " + message);
                // On failure, the config passed to the callback becomes the single element of the
                // result's data array.
                resultData.setValue(new ServiceResult(errorCode, message, new Object[]{groupConfigInfo}));
            }

            @Override
            public void onSuccess(GroupConfigInfo groupConfigInfo) {
                bannerData.setValue(groupConfigInfo);
            }
        });
        RequestManager.getInstance(getApplication()).submit(bannerQuery);
    }
}
