/*
 * Fetches the configuration for one card type and republishes it as a ServiceResult on a LiveData
 * that screens observe. queryConfig builds a QueryConfigRequest whose callback writes to
 * configData and hands it to the shared RequestManager. onCleared cancels whichever request is
 * still held.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.tsmclient.model.ServiceResult;
import network.RequestManager;
import network.ResultCallback;
import com.miui.dalmedor.util.Logger;
import tsm.request.QueryConfigRequest;

public class ConfigViewModel extends AndroidViewModel {

    private final ControlledLiveData<ServiceResult> configData = new ControlledLiveData<>();
    private QueryConfigRequest configQuery;

    public ConfigViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected void onCleared() {
        if (configQuery != null) {
            RequestManager.getInstance(getApplication()).cancelRequest(configQuery);
            configQuery = null;
        }
        super.onCleared();
    }

    public LiveData<ServiceResult> getConfigLiveData() {
        return configData;
    }

    /**
     * A null card sends nothing and posts no value, so observers keep whatever result they last
     * saw.
     */
    public void queryConfig(CardInfo cardInfo) {
        if (cardInfo == null) {
            Logger.debug("queryConfig cardInfo is null");
            return;
        }
        configQuery = new QueryConfigRequest(cardInfo.mCardType, new ResultCallback<ConfigInfo>() {
            @Override
            public void onFailed(int errorCode, String errorMsg, @Nullable ConfigInfo data) {
                Logger.warn("queryConfig errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                // Failures carry the server code and message with an empty data array, so readers
                // of data[0] must check the code first.
                configData.setValue(new ServiceResult(errorCode, errorMsg, new Object[0]));
            }

            @Override
            public void onSuccess(@NonNull ConfigInfo data) {
                // Success is coded 0 with an empty message, and data[0] holds the ConfigInfo.
                configData.setValue(new ServiceResult(0, "", new Object[]{data}));
            }
        });
        RequestManager.getInstance(getApplication()).sendRequest(configQuery);
    }
}
