/*
 * Checks the privacy status by fetching failing reasons through CardInfoModel on an IO thread.
 * When the response succeeds, it also stores "1" in the "smartcards" config under a key derived
 * from the hashed device id. checkStatus then publishes a ServiceResult or the list of reasons,
 * depending on the response. The model is created in the constructor and released in onCleared.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import callback.LoggingObserver;

import com.miui.dalmedor.entity.PrivacyFailingReason;
import com.miui.dalmedor.model.CardInfoModel;
import com.miui.dalmedor.model.ModelBase;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.DeviceUtils;

import config.ConfigStorage;

import java.util.List;

import app.net.response.PrivacyFailingReasonsResponse;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Holds the result of the privacy status check and the reasons it failed.
 */
public class PrivacyViewModel extends AndroidViewModel {
    private MutableLiveData<ServiceResult> resultState = new MutableLiveData<>();
    private MutableLiveData<List<PrivacyFailingReason>> failingReasons = new MutableLiveData<>();

    private CardInfoModel repository;

    public PrivacyViewModel(@NonNull Application application) {
        super(application);
        repository = ModelBase.createInstance(application, CardInfoModel.class);
    }

    /**
     * Runs on the IO thread from checkStatus. The config value is written only when the stored
     * integer is not already 1, which avoids a redundant write. The response is returned
     * unchanged, null included.
     */
    private PrivacyFailingReasonsResponse fetchAndRefresh() throws Exception {
        PrivacyFailingReasonsResponse info = repository.fetchCardInfo();
        if (info != null && info.isSuccess()) {
            Application application = getApplication();
            String featureName = DeviceUtils.getHashedDeviceId(application, null);
            if (ConfigStorage.getInt(application, "smartcards", featureName) != 1) {
                ConfigStorage.putForUser(application, "smartcards", featureName, "1");
            }
        }
        return info;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Releases the model created in the constructor once the ViewModel is cleared.
        repository.release();
    }

    public MutableLiveData<ServiceResult> getResult() {
        return resultState;
    }

    public MutableLiveData<List<PrivacyFailingReason>> getFailingReasons() {
        return failingReasons;
    }

    /**
     * Check privacy status
     */
    public void checkStatus() {
        Observable.fromCallable(() -> fetchAndRefresh())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<PrivacyFailingReasonsResponse>() {

                    @Override
                    public void onNext(PrivacyFailingReasonsResponse response) {
                        // Four outcomes: null gives (-1, ""); success gives code 0; failure with
                        // no reasons gives the server's code and description; failure with reasons
                        // updates only failingReasons. For example, a failure carrying two reasons
                        // reaches getFailingReasons observers as a list of two, and getResult
                        // observers receive nothing.
                        if (response == null) {
                            resultState.setValue(new ServiceResult(-1, ""));
                        } else if (response.isSuccess()) {
                            resultState.setValue(new ServiceResult(0));
                        } else if (CollectionUtils.isListEmpty(response.getData())) {
                            resultState.setValue(new ServiceResult(response.getErrorCode(), response.getErrorDesc()));
                        } else {
                            failingReasons.setValue(response.getData());
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Any exception from the fetch is reported the same way as a null
                        // response.
                        resultState.setValue(new ServiceResult(-1, ""));
                    }

                });
    }
}
