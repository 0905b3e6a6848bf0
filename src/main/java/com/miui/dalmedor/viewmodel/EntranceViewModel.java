/*
 * Checks whether the Mifare entrance-card service is available for a given card type and, when a
 * product id is supplied, goes on to load that product's details. checkService runs the
 * availability call on an IO thread and handles the answer on the main thread. Only a successful
 * check with a non-empty product id reaches loadProduct. Outcomes go to four LiveData channels: a
 * bare signal for a passed check with no product, an availability error message, product info and
 * a product error message. onCleared unsubscribes the check and releases both managers.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import callback.LoggingObserver;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.entity.DoorCardProductResponseInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.tsmclient.model.DoorCardManager;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.model.DalmeDorServiceManager;
import com.miui.dalmedor.util.Logger;
import network.ResultCallback;

import rx.Subscription;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EntranceViewModel extends AndroidViewModel {

    private final DoorCardManager cardManager;
    private final DalmeDorServiceManager mifareRepo;
    private Subscription checkSubscription;
    private final ControlledLiveData<Void> checkedData = new ControlledLiveData<>();
    private final ControlledLiveData<String> errorData = new ControlledLiveData<>();

    private final ControlledLiveData<DoorCardProductResponseInfo> productData = new ControlledLiveData<>();
    private final ControlledLiveData<String> productErrorData = new ControlledLiveData<>();

    public EntranceViewModel(@NonNull Application application) {
        super(application);
        cardManager = DoorCardManager.create(application);
        mifareRepo = new DalmeDorServiceManager(application);
    }

    /**
     * Blocking call; checkService keeps it off the main thread by running it through
     * Schedulers.io().
     */
    private ServiceResult checkCard(MifareCardInfo info) throws Exception {
        return mifareRepo.isServiceAvailable(info);
    }

    @Override
    protected void onCleared() {
        if (checkSubscription != null) {
            checkSubscription.unsubscribe();
        }
        if (cardManager != null) {
            cardManager.release();
        }
        if (mifareRepo != null) {
            mifareRepo.release();
        }
        super.onCleared();
    }

    public void checkService(int doorCardType, String productId) {
        // The cast assumes the factory returns a MifareCardInfo for the "MIFARE_ENTRANCE" key. The
        // card type and product id are then written onto that fresh object for this one check.
        MifareCardInfo cardInfo = (MifareCardInfo) CardInfoFactory.makeCardInfo("MIFARE_ENTRANCE", null);
        cardInfo.mMifareCardType = doorCardType;
        cardInfo.setProductId(productId);
        checkSubscription = Observable.fromCallable(() -> checkCard(cardInfo))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<ServiceResult>() {
                    @Override
                    public void onNext(ServiceResult result) {
                        if (result.isSuccess()) {
                            if (TextUtils.isEmpty(productId)) {
                                // A Void LiveData carries no payload, so null is the event itself:
                                // the service is available and no product needs loading.
                                checkedData.setValue(null);
                            } else {
                                loadProduct(productId);
                            }
                        } else {
                            // The code and raw message are turned into displayable text before
                            // being posted to errorData.
                            String msg = ErrorMessages.getErrorMessage(getApplication(), result.code, result.message);
                            Logger.debug("isServiceAvailable for mifare, code = " + result.code + ", msg = " + msg);
                            errorData.setValue(msg);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("checkService error occurred", e);
                        // An exception posts null rather than a message, so observers of
                        // getErrorMessage must handle a null string.
                        errorData.setValue(null);
                    }
                });
    }

    public ControlledLiveData<String> getErrorMessage() {
        return errorData;
    }

    public LiveData<Void> getCheckedStatus() {
        return checkedData;
    }

    public ControlledLiveData<String> getProductError() {
        return productErrorData;
    }

    public LiveData<DoorCardProductResponseInfo> getProductInfo() {
        return productData;
    }

    /**
     * Product errors go to productErrorData, separate from errorData, so a screen can tell a
     * failed availability check from a failed product lookup.
     */
    private void loadProduct(String productId) {
        cardManager.queryProductInfo(getApplication(), productId, new ResultCallback<DoorCardProductResponseInfo>() {
            @Override
            public void onFailed(int errorCode, String message, DoorCardProductResponseInfo responseInfo) {
                productErrorData.setValue(message);
            }

            @Override
            public void onSuccess(DoorCardProductResponseInfo responseInfo) {
                productData.setValue(responseInfo);
            }
        });
    }
}
