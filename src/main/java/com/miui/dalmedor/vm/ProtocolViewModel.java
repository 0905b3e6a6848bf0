/*
 * Passes a key-share invitation to a CarKeyShareApi handler chosen by service type and exposes the
 * ServiceResult that handler writes. query hands resultData itself to the handler, and the handler
 * is released when the ViewModel is cleared. The nested Factory supplies the service type, which
 * the constructor needs besides the Application.
 */
package com.miui.dalmedor.vm;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.carkey.CarKeyShareApi;
import app.carkey.CarKeyShareController;
import app.carkey.CarKeySharingViewModel;

import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.viewmodel.ControlledLiveData;

public class ProtocolViewModel extends AndroidViewModel {

    private final CarKeyShareApi protocolHandler;

    private MutableLiveData<ServiceResult> resultData = new ControlledLiveData<>();

    public ProtocolViewModel(@NonNull Application application, String serviceType) {
        super(application);
        // Only the exact string ICCOA_V2 selects CarKeySharingViewModel; any other value,
        // including null, gets CarKeyShareController.
        if (TextUtils.equals(serviceType, "ICCOA_V2")) {
            protocolHandler = new CarKeySharingViewModel(application);
        } else {
            protocolHandler = new CarKeyShareController(application);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        protocolHandler.releaseServices();
    }

    public LiveData<ServiceResult> getResultData() {
        return resultData;
    }

    public void query(Bundle source) {
        // The handler writes into resultData itself, so results arrive only through getResultData.
        protocolHandler.processKeyInvitation(source, resultData);
    }

    public static class Factory extends ViewModelProvider.AndroidViewModelFactory {
        private Application application;
        private String serviceType;

        public Factory(Application application, String serviceType) {
            super(application);
            this.application = application;
            this.serviceType = serviceType;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // Accepts any requested class that ProtocolViewModel is assignable to; any other class
            // throws a RuntimeException naming it.
            if (modelClass.isAssignableFrom(ProtocolViewModel.class)) {
                return (T) new ProtocolViewModel(application, serviceType);
            }
            throw new RuntimeException("unknown class :" + modelClass.getName());
        }
    }
}
