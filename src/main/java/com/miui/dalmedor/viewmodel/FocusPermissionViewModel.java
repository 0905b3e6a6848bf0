/*
 * Checks off the main thread whether focus-notification permission is granted and publishes the
 * answer to one LiveData. Any error in the check is reported as false.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.Logger;

import callback.LoggingObserver;

import rx.Observable;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

public class FocusPermissionViewModel extends AndroidViewModel {
    private Subscription subscription;
    private final ControlledLiveData<Boolean> permissionLiveData = new ControlledLiveData<>();

    public FocusPermissionViewModel(@NonNull Application application) {
        super(application);
    }

    private Boolean queryFocusPermission() throws Exception {
        return DeviceUtils.hasFocusNotificationPermission(getApplication());
    }

    @Override
    protected void onCleared() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onCleared();
    }

    public ControlledLiveData<Boolean> getPermissionLiveData() {
        return permissionLiveData;
    }

    public void checkFocusPermission() {
        // Each call replaces the stored subscription without unsubscribing the previous one, so
        // onCleared stops only the latest check.
        subscription = Observable.fromCallable(() -> queryFocusPermission())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean result) {
                        permissionLiveData.setValue(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.logException("hasFocusNotificationPermission with exception:", e);
                        permissionLiveData.setValue(Boolean.FALSE);
                    }
                });
    }
}
