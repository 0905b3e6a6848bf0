/*
 * Loads a list of banner entries for a guide screen and publishes the outcome as a view state
 * through LiveData. loadGuideBanner2 first posts a Loading state, then withdraws any earlier
 * config request, then queues a new QueryConfigRequest. That request's callback turns the response
 * into a Failed or Succeed state. The request is kept in a field so that a later call or onCleared
 * can remove it from the RequestManager.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.ViewState;
import com.miui.dalmedor.util.Logger;

import network.RequestManager;
import network.ResultCallback;

import java.lang.reflect.Type;
import java.util.List;

import tsm.request.QueryConfigRequest;

public class BlankCardGuideViewModel extends AndroidViewModel {
    private QueryConfigRequest configRequest;
    /**
     * Holds the latest banner state. Only the request callback and loadGuideBanner2 write to it,
     * and outside callers see it read-only through getBannerLiveData.
     */
    private final MutableLiveData<ViewState<List<ConfigInfo.BannerInfo>>> bannerLiveData = new MutableLiveData<>();

    static MutableLiveData getBannerState(BlankCardGuideViewModel viewModel) {
        return viewModel.bannerLiveData;
    }

    public BlankCardGuideViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected void onCleared() {
        // Withdraws the pending request when the ViewModel is cleared; configRequest is still null
        // here if no load was ever started.
        RequestManager.getInstance(getApplication()).remove(configRequest);
        super.onCleared();
    }

    public LiveData<ViewState<List<ConfigInfo.BannerInfo>>> getBannerLiveData() {
        return bannerLiveData;
    }

    public void loadGuideBanner2(String key) {
        this.bannerLiveData.setValue(new ViewState.Loading<>(null));
        Application application = getApplication();
        // Only one request is held at a time, so the previous one is removed before the field is
        // overwritten.
        if (this.configRequest != null) {
            RequestManager.getInstance(application).remove(configRequest);
        }
        configRequest = new QueryConfigRequest("MIFARE_ENTRANCE", new ResultCallback<ConfigInfo>() {
            @Override
            public void onFailed(int i, String str, ConfigInfo config) {
                Logger.warn("BlankCardGuideViewModel", String.format("loadGuideBanner(key: %s) failed, errorCode = %s, errorMsg = %s", key, i, str));
                getBannerState(BlankCardGuideViewModel.this).setValue(new ViewState.Failed<>(i, str));
            }

            @Override
            public void onSuccess(ConfigInfo config) {
                // A missing config or config map is reported as Failed with code -2 and a null
                // message, which is the same outcome as an empty banner list.
                if (config == null || config.getConfigMap() == null) {
                    getBannerState(BlankCardGuideViewModel.this).setValue(new ViewState.Failed<>(-2, null));
                    return;
                }
                // The anonymous TypeToken subclass captures the full generic type
                // List<BannerInfo>, which is passed to getInfo to describe the expected shape of
                // the entry under key.
                Type listType = new TypeToken<List<ConfigInfo.BannerInfo>>() { }.getType();
                List<ConfigInfo.BannerInfo> bannerList = (List<ConfigInfo.BannerInfo>) config.getInfo(key, listType);
                Logger.debug("BlankCardGuideViewModel", String.format("loadGuideBanner(key: %s) bannerList size is %s", key, bannerList != null ? bannerList.size() : 0));
                if (null == bannerList || bannerList.isEmpty()) {
                    getBannerState(BlankCardGuideViewModel.this).setValue(new ViewState.Failed<>(-2, null));
                    return;
                }
                getBannerState(BlankCardGuideViewModel.this).setValue(new ViewState.Succeed<>(bannerList));
            }
        });
        RequestManager.getInstance(application).add(configRequest);
    }
}
