/*
 * Decides whether the privacy notice needs confirming. It first refreshes the per-device
 * "smartcards" config from the server, then compares the stored values. queryPrivacyUpdate runs
 * this check on a new thread. A decision goes to versionControlLiveData. Any failure, including a
 * failed fetch, goes to resultLiveData as code -1. Once either LiveData holds a value, no further
 * check starts for this ViewModel.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.entity.VersionControlInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.Logger;

import callback.LoggingObserver;

import rx.Observable;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import org.json.JSONObject;

import config.ConfigStorage;

import evreza.request.GetKvDataRequest;

import java.io.IOException;

import network.RequestManager;

public class PrivacyUpdateViewModel extends AndroidViewModel {

    private MutableLiveData<ServiceResult> resultLiveData = new MutableLiveData<>();
    private MutableLiveData<VersionControlInfo> versionControlLiveData = new MutableLiveData<>();

    /**
     * Set when a check starts and cleared in both outcomes on the main thread, so overlapping
     * checks are refused.
     */
    private boolean requesting;

    public PrivacyUpdateViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Fetches what the server holds for this device in the "smartcards" config and stores it; a
     * failed fetch is thrown.
     */
    private void fetchPrivacyConfig(Application application, String user) throws IOException {
        GetKvDataRequest request = new GetKvDataRequest(application, user, "smartcards");
        GetKvDataRequest.KvDataResponse response = RequestManager.getInstance(application).execute(request).getResult();
        if (response == null || !response.isSuccess()) {
            throw new IOException("privacy config not fetched");
        }
        ConfigStorage.putForUser(application, "smartcards", user, response.getData());
    }

    private VersionControlInfo checkPrivacyUpdate() throws Exception {
        Application application = getApplication();
        // A failed fetch throws here, so no decision is made from old storage; the error reaches
        // onError instead.
        fetchPrivacyConfig(application, DeviceUtils.getHashedDeviceId(application, null));
        // The shared value picks the branch: when it is empty the result is FIRST_CONFIRM,
        // whatever the per-device value holds.
        String raw = ConfigStorage.read(application, "smartcards");
        VersionControlInfo versionControlInfo = new VersionControlInfo();
        if (!TextUtils.isEmpty(raw)) {
            //未设置不需要重新弹框
            String config = ConfigStorage.readForUser(application, "smartcards", DeviceUtils.getHashedDeviceId(application, null));
            // Only a per-device value containing a brace yields UPDATE_CONFIRM. An empty value, or
            // one without a brace, leaves versionControlInfo as constructed.
            if (!TextUtils.isEmpty(config) && config.contains("{")) {
                versionControlInfo.mNeedConfirm = true;
                versionControlInfo.mConfirmPhase = "UPDATE_CONFIRM";
                // A JSON parse failure is only logged. The confirmation flags set above still
                // stand, just without rich text.
                try {
                    JSONObject regionalConfig = new JSONObject(config);
                    JSONObject translation = regionalConfig.optJSONObject("translation");
                    if (translation != null) {
                        String richText = translation.optString("zh_CN");
                        if (!TextUtils.isEmpty(richText)) {
                            versionControlInfo.mRichText = richText;
                        }
                    }
                } catch (Exception e) {
                    Logger.logException("checkPrivacyUpdate error", e);
                }
            }
        } else {
            versionControlInfo.mNeedConfirm = true;
            versionControlInfo.mConfirmPhase = "FIRST_CONFIRM";
        }
        return versionControlInfo;
    }

    public MutableLiveData<ServiceResult> getResultLiveData() {
        return resultLiveData;
    }

    public MutableLiveData<VersionControlInfo> getVersionControlLiveData() {
        return versionControlLiveData;
    }

    public void queryPrivacyUpdate() {
        // Returns early while a check is running or once either LiveData has a value, so repeated
        // calls do not fetch again.
        if (requesting || versionControlLiveData.getValue() != null || resultLiveData.getValue() != null) {
            return;
        }
        requesting = true;
        Observable.fromCallable(() -> checkPrivacyUpdate())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<VersionControlInfo>() {
                    @Override
                    public void onNext(VersionControlInfo response) {
                        versionControlLiveData.setValue(response);
                        requesting = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        ServiceResult result = new ServiceResult(-1);
                        resultLiveData.setValue(result);
                        requesting = false;
                    }
                });
    }
}
