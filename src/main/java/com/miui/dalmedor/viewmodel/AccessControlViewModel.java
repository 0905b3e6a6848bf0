/*
 * Starts a car-key access check for a secure element type and a key string, and publishes the
 * outcome on one LiveData as a ServiceResult: code 0 for success, or the server's code and message
 * otherwise. The request object is built once, by whichever of the two request methods first gets
 * a non-empty vic, and is then reused. Later calls unregister and re-register that same object
 * with RequestManager, so their seType, vic and flag arguments have no effect. onCleared
 * unregisters it.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.entity.evreza.AccessControlResponseInfo;
import com.miui.tsmclient.model.ServiceResult;

import network.RequestManager;
import network.ResultCallback;

import tsm.request.CarKeyAccessCheckRequest;

public class AccessControlViewModel extends AndroidViewModel {
    /**
     * Shared by both request methods and both callback variants, so an observer cannot tell which
     * method produced a value.
     */
    private MutableLiveData<ServiceResult> accessControlResult = new MutableLiveData<>();
    /**
     * Null until the first call with a non-empty vic and never reset, so its callbacks are those
     * of the method that created it. For example, after requestAccessControlWithFlag creates it,
     * failures from requestAccessControl carry no UI info.
     */
    private CarKeyAccessCheckRequest accessControlRequest;

    public AccessControlViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // The field is still null here when no check was ever started.
        RequestManager.getInstance(getApplication()).unregister(this.accessControlRequest);
    }

    public void requestAccessControl(String seType, String vic) {
        if (this.accessControlRequest == null) {
            // Checked only while no request exists: an empty vic then posts code 1 without any
            // network call, but once the request is built vic is never looked at.
            if (TextUtils.isEmpty(vic)) {
                ServiceResult error = new ServiceResult(1);
                this.accessControlResult.setValue(error);
                return;
            }
            // The key string is "CCC_" plus vic, e.g. vic "A1" gives "CCC_A1".
            this.accessControlRequest = new CarKeyAccessCheckRequest(getApplication(), seType, "CCC_" + vic, new ResultCallback<AccessControlResponseInfo>() {
                @Override
                public void onFailed(int errorCode, String errorMsg, AccessControlResponseInfo accessControlResponseInfo) {
                    ServiceResult failure = new ServiceResult(errorCode);
                    failure.message = errorMsg;
                    // Only this variant attaches the response's UI info as the failure's data.
                    if (accessControlResponseInfo != null && accessControlResponseInfo.getAccessControlUIInfo() != null) {
                        failure.setData(accessControlResponseInfo.getAccessControlUIInfo());
                    }
                    AccessControlViewModel.this.accessControlResult.setValue(failure);
                }

                @Override
                public void onSuccess(AccessControlResponseInfo accessControlResponseInfo) {
                    ServiceResult success = new ServiceResult(0);
                    AccessControlViewModel.this.accessControlResult.setValue(success);
                }
            });
        }
        // Unregistering first keeps the reused request from being registered twice when calls
        // repeat.
        RequestManager.getInstance(getApplication()).unregister(this.accessControlRequest);
        RequestManager.getInstance(getApplication()).register(this.accessControlRequest);
    }

    public void requestAccessControlWithFlag(String flag, String seType, String vic, boolean isUnsupported) {
        // An unsupported call returns before anything is posted, so observers see no value for it.
        if (isUnsupported) {
            return;
        }
        if (this.accessControlRequest == null) {
            if (TextUtils.isEmpty(vic)) {
                ServiceResult error = new ServiceResult(1);
                this.accessControlResult.setValue(error);
                return;
            }
            this.accessControlRequest = new CarKeyAccessCheckRequest(getApplication(), seType, flag + "_" + vic, new ResultCallback<AccessControlResponseInfo>() {
                @Override
                public void onFailed(int errorCode, String errorMsg, AccessControlResponseInfo accessControlResponseInfo) {
                    ServiceResult failure = new ServiceResult(errorCode);
                    failure.message = errorMsg;
                    accessControlResult.setValue(failure);
                }

                @Override
                public void onSuccess(AccessControlResponseInfo accessControlResponseInfo) {
                    ServiceResult success = new ServiceResult(0);
                    accessControlResult.setValue(success);
                }
            });
        }
        RequestManager.getInstance(getApplication()).unregister(this.accessControlRequest);
        RequestManager.getInstance(getApplication()).register(this.accessControlRequest);
    }

    public LiveData<ServiceResult> getAccessControlResult() {
        return this.accessControlResult;
    }
}
