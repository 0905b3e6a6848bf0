/*
 * Drives the card settings actions for a MIFARE card: deleting it, checking RF calibration for M1
 * cards, and telling the server that a sector was written. Each action publishes a ServiceResult
 * on its own LiveData. Delete also publishes START and FINISH steps on deleteStep, so a screen can
 * show progress. Delete and check run on background schedulers and deliver on the main thread. The
 * write notice goes through a DoorCardManager callback. onCleared cancels the pending delete
 * subscription and all check subscriptions.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.geofence.GeoFencingClient;
import com.miui.tsmclient.model.DoorCardManager;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.model.SeCardManager;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.BlankCardStore;
import com.miui.dalmedor.util.CustomRfManager;
import com.miui.dalmedor.util.DummyCardUtils;
import com.miui.dalmedor.util.Logger;

import callback.LoggingObserver;

import response.BaseResponse;

import network.ResultCallback;

import rx.Subscription;

import rx.subscriptions.CompositeSubscription;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MifareCardPreferenceViewModel extends AndroidViewModel {
    private final String tag = "MifareCardPreferenceViewModel";

    private final MutableLiveData<ServiceResult> checkResult = new ControlledLiveData<>();
    private final MutableLiveData<ServiceResult> deleteResult = new ControlledLiveData<>();
    private final MutableLiveData<ServiceResult> writeResult = new ControlledLiveData<>();
    /**
     * Holds the latest delete step. A START value is set synchronously, and FINISH is set only by
     * the delete observer.
     */
    private MutableLiveData<DeleteCardStep> deleteStep = new MutableLiveData<>();
    private final SeCardManager cardService;

    private final CompositeSubscription disposables = new CompositeSubscription();
    /**
     * Tracks at most one delete. A new startDeleteCard call unsubscribes the previous one, so only
     * the latest delete posts FINISH and a result.
     */
    private Subscription deleteSubscription;
    private final DoorCardManager cardRepository;

    public MifareCardPreferenceViewModel(@NonNull Application application) {
        super(application);
        this.cardService = new SeCardManager(getApplication());
        this.cardRepository = DoorCardManager.create(getApplication());
    }

    /**
     * Passes null as the second argument to deleteCard. Any exception propagates to the observer's
     * onError.
     */
    private ServiceResult doDeleteCard(MifareCardInfo cardInfo) throws Exception {
        return cardService.deleteCard(cardInfo, null);
    }

    /**
     * Cleanup runs only on success: it clears the dummy business id for the product and community
     * and removes geofences registered for the card's AID. It is called from doOnNext, so it runs
     * on the delete worker thread before the result reaches the main thread.
     */
    private void cleanUpDeletedCard(MifareCardInfo cardInfo, ServiceResult result) {
        if (result.isSuccess()) {
            DummyCardUtils.clearDummyBusinessId(getApplication(), cardInfo.getProductId(), cardInfo.getCommunityCode());
            GeoFencingClient.getInstance().removeFencesByAid(cardInfo.mAid);
        }
    }

    /**
     * The result defaults to -1 and becomes 0 only when the card is an M1 card and the calibration
     * check passes. For example, a non-M1 card returns -1 without any calibration call.
     */
    private ServiceResult checkM1Card(MifareCardInfo cardInfo) throws Exception {
        int success = -1;
        if (cardInfo.isM1Card()) {
            if (CustomRfManager.getInstance(getApplication()).checkRfCalibration(getApplication(), true)) {
                success = 0;
            }
        }
        return new ServiceResult(success);
    }

    @Override
    protected void onCleared() {
        // deleteSubscription is not part of disposables, so it must be cancelled separately here.
        if (null != deleteSubscription) {
            deleteSubscription.unsubscribe();
        }
        disposables.unsubscribe();
        super.onCleared();
    }

    public void startDeleteCard(MifareCardInfo cardInfo) {
        // START is published before any earlier delete is cancelled. The cancelled delete never
        // posts FINISH, and the new delete posts the single FINISH.
        deleteStep.setValue(DeleteCardStep.STEP_DELETE_CARD_START);
        if (null != deleteSubscription) {
            deleteSubscription.unsubscribe();
        }
        deleteSubscription = Observable.fromCallable(() -> doDeleteCard(cardInfo))
                .doOnNext(result -> cleanUpDeletedCard(cardInfo, result))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new LoggingObserver<ServiceResult>() {
                            @Override
                            public void onNext(ServiceResult result) {
                                // FINISH is set before the result, so step observers see
                                // completion before result observers are notified.
                                deleteStep.setValue(DeleteCardStep.STEP_DELETE_CARD_FINISH);
                                deleteResult.setValue(result);
                            }

                            @Override
                            public void onError(Throwable e) {
                                Logger.error(tag, "delete card with exception", e);
                                // Any exception is reported as code 12 with its message looked up
                                // from ErrorMessages, and FINISH is still posted so the progress
                                // state ends.
                                ServiceResult serviceResult = new ServiceResult();
                                serviceResult.code = 12;
                                serviceResult.message = ErrorMessages.getMessage(getApplication(), serviceResult.code);
                                deleteStep.setValue(DeleteCardStep.STEP_DELETE_CARD_FINISH);
                                deleteResult.setValue(serviceResult);
                            }
                        });
    }

    public LiveData<ServiceResult> observeDeleteResult() {
        return deleteResult;
    }

    public LiveData<ServiceResult> observeCheckResult() {
        return checkResult;
    }

    public MutableLiveData<DeleteCardStep> observeDeleteStep() {
        return deleteStep;
    }

    public LiveData<ServiceResult> observeWriteResult() {
        return writeResult;
    }

    /**
     * Only onNext is overridden, so an exception from the check leaves checkResult unchanged.
     */
    public void checkCard(MifareCardInfo cardInfo) {
        Subscription subscription =
                Observable.fromCallable(() -> checkM1Card(cardInfo))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new LoggingObserver<ServiceResult>() {
                                    @Override
                                    public void onNext(ServiceResult result) {
                                        checkResult.setValue(result);
                                    }
                                });
        disposables.add(subscription);
    }

    /**
     * Queries the door card list for the card's cid. On success, the stored blank card for that
     * cid is cleared and code 0 is posted. On failure, the server's code and message are posted as
     * they are.
     */
    public void notifySectorWritten(MifareCardInfo cardInfo) {
        cardRepository.queryDoorCardList(cardInfo.getCid(), new ResultCallback<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse result) {
                BlankCardStore.clearBlankCard(cardInfo.getCid());
                writeResult.setValue(new ServiceResult(0));
            }

            @Override
            public void onFailed(int retCode, String retMsg, BaseResponse result) {
                Logger.warn(String.format("notice server card sector written failed, errorCode = %s, errorMsg = %s",
                        retCode, retMsg));
                writeResult.setValue(new ServiceResult(retCode, retMsg));
            }
        });

    }

    /**
     * Progress markers posted on deleteStep around one delete attempt.
     */
    public enum DeleteCardStep {
        STEP_DELETE_CARD_START,
        STEP_DELETE_CARD_FINISH
    }
}
