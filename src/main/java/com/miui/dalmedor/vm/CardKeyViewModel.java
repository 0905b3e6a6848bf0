/*
 * Exposes a car key card's status and the results of share actions to the UI through two LiveData
 * streams, handing the work to one of two CarKeyShareApi back ends picked when the view model is
 * built. loadState asks the back end to fill the status stream, and requestAction asks it to fill
 * the result stream. The nested Factory carries the type string so ViewModelProvider can create
 * the view model. onCleared releases the back end's services when the view model is discarded.
 */
package com.miui.dalmedor.vm;

import android.app.Application;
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
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.viewmodel.ControlledLiveData;

public class CardKeyViewModel extends AndroidViewModel {

    private final MutableLiveData<ServiceResult> resultLiveData;
    private final MutableLiveData<ServiceResult> statusLiveData;
    private final CarKeyShareApi repository;

    public CardKeyViewModel(@NonNull Application application, String type) {
        super(application);
        resultLiveData = new ControlledLiveData<ServiceResult>();
        statusLiveData = new ControlledLiveData<ServiceResult>();
        // Only the exact string ICCOA_V2 selects CarKeySharingViewModel. Any other value,
        // including null, falls back to CarKeyShareController.
        if (TextUtils.equals(type, "ICCOA_V2")) {
            repository = new CarKeySharingViewModel(application);
        } else {
            repository = new CarKeyShareController(application);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // The repository is owned by this view model alone, so its services are released here and
        // nowhere else.
        repository.releaseServices();
    }

    public LiveData<ServiceResult> getStatusData() {
        return statusLiveData;
    }

    public LiveData<ServiceResult> getResultData() {
        return resultLiveData;
    }

    public void loadState(String keyId) {
        // The back end posts the card info into the status stream passed to it, so the UI only
        // needs to observe getStatusData.
        repository.queryCardInfo(keyId, statusLiveData);
    }

    public <T extends CarKeyCardInfo> void requestAction(T cardInfo, String actionId, String parameters) {
        repository.queryShares(cardInfo, actionId, parameters, resultLiveData);
    }

    public static class Factory extends ViewModelProvider.AndroidViewModelFactory {
        private Application application;

        private String type;

        public Factory(Application applicationArgument, String typeArgument) {
            super(applicationArgument);
            application = applicationArgument;
            type = typeArgument;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // isAssignableFrom is true for CardKeyViewModel or any of its supertypes, such as
            // ViewModel. Any other requested class throws.
            if (modelClass.isAssignableFrom(CardKeyViewModel.class)) {
                return (T) new CardKeyViewModel(application, type);
            }
            throw new RuntimeException("unknown class :" + modelClass.getName());
        }
    }
}
