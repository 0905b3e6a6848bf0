/*
 * Deletes a BLE car key through CardInfoManager on an IO thread and posts the resulting
 * ServiceResult to deleteResult on the main thread for the UI to observe.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.miui.tsmclient.entity.BLECarKeyInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;

import rx.Subscription;

import callback.LoggingObserver;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DeleteCardViewModel extends AndroidViewModel {
    private Subscription subscription;
    /**
     * getDeleteResult hands this out as MutableLiveData, so observers can also write to it.
     */
    private MutableLiveData<ServiceResult> deleteResult = new MutableLiveData<>();

    public DeleteCardViewModel(@NonNull Application application) {
        super(application);
    }

    private ServiceResult removeCard(BLECarKeyInfo item) throws Exception {
        // Blocks until CardInfoManager returns; an exception thrown here reaches onError.
        return CardInfoManager.getInstance(getApplication()).deleteCard(item, null);
    }

    @Override
    protected void onCleared() {
        // Unsubscribing stops a pending result from being posted to a cleared model.
        Subscription previous = this.subscription;
        if (previous != null) {
            previous.unsubscribe();
        }
        super.onCleared();
    }

    /**
     * An error posts a failed result (ErrorMessages.ERROR_UNKNOWN) to deleteResult. Each call
     * overwrites subscription without unsubscribing the previous one, so onCleared cancels only
     * the latest deletion.
     */
    public void deleteCard(final BLECarKeyInfo item) {
        this.subscription = Observable.fromCallable(() -> removeCard(item)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingObserver<ServiceResult>() {
            @Override
            public void onNext(ServiceResult data) {
                deleteResult.setValue(data);
            }

            @Override
            public void onError(Throwable e) {
                // The throwable is dropped without calling super.onError, and its details give way
                // to a generic code.
                deleteResult.setValue(new ServiceResult(ErrorMessages.ERROR_UNKNOWN));
            }
        });
    }

    public MutableLiveData<ServiceResult> getDeleteResult() {
        return this.deleteResult;
    }
}
