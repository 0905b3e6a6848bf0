/*
 * Runs cloud backup and backup deletion for MIFARE cards and reports each outcome through LiveData
 * for a UI to observe. The two backup paths run the card processor's backup on a new thread and
 * deliver on the main thread. Deletion goes through a RequestManager request whose callback writes
 * the result. For a single-card backup and for a deletion, stepData brackets the work with START
 * and FINISH, and each callback sets FINISH before the matching result, so step observers hear
 * first. Rx subscriptions share one CompositeSubscription and the pending delete request is kept,
 * so onCleared can stop both.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import callback.LoggingObserver;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.model.CardProcessorRegistry;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.Logger;

import nfc2.CardProcessor;

import network.RequestManager;
import network.ResultCallback;

import tsm.request.CloudMifareCardDeleteRequest;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class CloudMifareCardBackupViewModel extends AndroidViewModel {

    public enum BackupStep {
        STEP_BACKUP_START,
        STEP_BACKUP_FINISH,
        STEP_DELETE_BACKUP_START,
        STEP_DELETE_BACKUP_FINISH
    }

    /**
     * backupAllResult receives null when the entrance backup throws, so its observers must handle
     * a null value.
     */
    private MutableLiveData<ServiceResult> backupResult = new ControlledLiveData<>();
    private MutableLiveData<ServiceResult> deleteResult = new ControlledLiveData<>();
    private MutableLiveData<ServiceResult> backupAllResult = new ControlledLiveData<>();
    private MutableLiveData<BackupStep> stepData = new MutableLiveData<>();

    /**
     * Most recent delete request, kept so a new deleteBackup call or onCleared can hand it to
     * RequestManager.cancel.
     */
    private CloudMifareCardDeleteRequest deleteTask;
    private Context context;
    private CompositeSubscription disposables;

    public CloudMifareCardBackupViewModel(@NonNull Application application) {
        super(application);
        context = application;
        disposables = new CompositeSubscription();
    }

    private ServiceResult backupEntranceCard() throws Exception{
        // A MIFARE_ENTRANCE CardInfo is built only to look up the matching processor; backup
        // itself receives a null card, unlike doBackupCard, which passes the chosen card.
        CardInfo cardInfo = CardInfoFactory.makeCardInfo("MIFARE_ENTRANCE", null);
        return ((CardProcessor) CardProcessorRegistry.getProcessor(cardInfo.mCardType)).backup(context, null);
    }

    private ServiceResult doBackupCard(MifareCardInfo cardInfo) throws Exception {
        // Exceptions propagate out of the callable, so the Rx chain routes them to the
        // subscriber's onError.
        return ((CardProcessor) CardProcessorRegistry.getProcessor(cardInfo.mCardType)).backup(context, cardInfo);
    }

    @Override
    protected void onCleared() {
        if (disposables != null) {

            // In RxJava 1 a composite stays unsubscribed, and anything added afterwards is
            // unsubscribed at once, so no Rx result reaches LiveData after clearing.
            disposables.unsubscribe();
        }
        if (deleteTask != null) {

            RequestManager.getInstance(context).cancel(deleteTask);
        }
        super.onCleared();
    }

    public void backupAllCards() {

        // Each call gets a fresh thread for the callable, while onNext and onError run on the main
        // thread, as setValue requires.
        Subscription subscription = Observable
                .fromCallable(() -> backupEntranceCard())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<ServiceResult>() {
                    @Override
                    public void onNext(ServiceResult result) {
                        super.onNext(result);
                        Logger.info("onNext to backupAllCloudMifareCard ");
                        backupAllResult.setValue(result);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        Logger.error("onError to backupAllCloudMifareCard ", throwable.getMessage());
                        // On this path, failure is signalled by null rather than by an error
                        // ServiceResult.
                        backupAllResult.setValue(null);
                    }
                });

        disposables.add(subscription);
    }

    public void backupCard(MifareCardInfo cardInfo) {
        // Because setValue is called directly here, backupCard must be called on the main thread.
        stepData.setValue(BackupStep.STEP_BACKUP_START);
        Subscription subscription = Observable
                .fromCallable(() -> doBackupCard(cardInfo))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<ServiceResult>() {
                    @Override
                    public void onNext(ServiceResult result) {
                        super.onNext(result);
                        stepData.setValue(BackupStep.STEP_BACKUP_FINISH);
                        backupResult.setValue(result);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        stepData.setValue(BackupStep.STEP_BACKUP_FINISH);
                        // Any exception, whatever its cause, becomes a code -1 result with the
                        // localized backup_failed text, so failures here never surface as null.
                        backupResult.setValue(new ServiceResult(-1, context.getString(R.string.backup_failed)));
                    }
                });

        disposables.add(subscription);
    }

    public void deleteBackup(String cardId) {
        stepData.setValue(BackupStep.STEP_DELETE_BACKUP_START);
        // Any earlier request is passed to cancel before being replaced, so only the newest
        // deletion is meant to report into deleteResult.
        RequestManager.getInstance(context).cancel(deleteTask);
        deleteTask = new CloudMifareCardDeleteRequest(cardId, new ResultCallback<String>() {
            @Override
            public void onFailed(int code, String name, String description) {
                stepData.setValue(BackupStep.STEP_DELETE_BACKUP_FINISH);
                // Only the failure code and name go into the ServiceResult; the description is
                // dropped.
                deleteResult.setValue(new ServiceResult(code, name));
            }

            @Override
            public void onSuccess(String response) {
                stepData.setValue(BackupStep.STEP_DELETE_BACKUP_FINISH);
                // Code 0 marks a successful deletion.
                deleteResult.setValue(new ServiceResult(0));
            }
        });
        RequestManager.getInstance(context).send(deleteTask);
    }

    public MutableLiveData<ServiceResult> getBackupAllData() {
        return backupAllResult;
    }

    public MutableLiveData<ServiceResult> getDeleteData() {
        return deleteResult;
    }

    public MutableLiveData<ServiceResult> getBackupData() {
        return backupResult;
    }

    public MutableLiveData<BackupStep> getStepData() {
        return stepData;
    }
}
