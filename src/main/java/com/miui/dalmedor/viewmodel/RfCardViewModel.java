/*
 * Lets the user step through a card's custom RF configurations and save one as calibrated.
 * startRfConfig does its work on an IO thread. When asked to activate, it activates the card
 * through DaemonService and waits up to two seconds on a latch that onEventMainThread releases
 * when the matching ENABLE_PAY event arrives, then reads how many configurations exist. Applying
 * an index requires that event's success flag, paySuccess, which any other event clears. Results
 * reach resultData as Bundles with an error_code, and onCleared asks DaemonService to reinitialize
 * cards, resetting this card unless calibration was started.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import callback.LoggingObserver;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.eventbus.ContactLessPayEvent;
import com.miui.dalmedor.service.DaemonService;
import com.miui.dalmedor.util.CustomRfManager;
import com.miui.dalmedor.util.PreferenceUtils;

import de.greenrobot.event.EventBus;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class RfCardViewModel extends AndroidViewModel {
    /**
     * Written on the main thread by onEventMainThread and read on the IO thread in applyRfConfig,
     * hence volatile.
     */
    private volatile boolean paySuccess;
    /**
     * The latest config request. startRfConfig removes it from disposables before starting
     * another, and in RxJava 1 removal also unsubscribes it, so a stale result is not delivered.
     */
    private Subscription subscription;
    private final CompositeSubscription disposables;
    private final MutableLiveData<Bundle> resultData = new MutableLiveData<>();
    private final MutableLiveData<Bundle> configData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> enabledData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> progressData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> readyData = new ControlledLiveData<>();
    private boolean active;
    /**
     * Stays -1 until an index has been applied.
     */
    private int currentIndex = -1;
    /**
     * Number of RF configurations, read after activation; indexes 0 to rfConfigSum - 1 are
     * applied.
     */
    private int rfConfigSum;

    private CountDownLatch calibrationLatch;
    private CardInfo cardInfo;
    private boolean qualified = false;
    /**
     * Copy of currentIndex taken when calibration starts; onCleared treats a negative value as not
     * calibrated.
     */
    private int pendingIndex = -1;

    public RfCardViewModel(@NonNull Application application) {
        super(application);
        disposables = new CompositeSubscription();
        // Registration lets onEventMainThread receive ContactLessPayEvent on the main thread;
        // onCleared undoes it.
        EventBus.getDefault().register(this);
    }

    private Bundle calibrateCard(CardInfo card) throws Exception {
        Bundle result = new Bundle();
        // Saves the configuration at currentIndex as read on the IO thread, not as it was at call
        // time.
        CustomRfManager.getInstance(getApplication()).saveCustomRfConfig(card, currentIndex);
        // The "operation: " key is 2 for calibration and 1 for an applied index.
        result.putInt("operation: ", 2);
        PreferenceUtils.putBoolean(getApplication(), String.format("rf_card_calibrated_%1$s", card.getCardId()), true);
        return result;
    }

    /**
     * Runs on an IO thread and can block for up to 2000 ms while waiting for activation.
     */
    private Bundle applyRfConfig(boolean activateRequired, CardInfo card, int newIndex) throws Exception {
        Application context = getApplication();
        Bundle result = new Bundle();
        if (activateRequired) {
            calibrationLatch = new CountDownLatch(1);

            // The latch is released by onEventMainThread once the card activation result arrives.
            DaemonService.activateCard(context, card);
            // A timeout throws, so the subscriber reports error_code -1. Once the latch is
            // released, a configuration count of 0 or less returns error_code 10.
            if (calibrationLatch.await(2000L, TimeUnit.MILLISECONDS)) {
                rfConfigSum = CustomRfManager.getInstance(context).getCustomRfConfig();
                if (rfConfigSum <= 0) {
                    result.putInt("error_code", 10);
                    return result;
                }
            } else {
                throw new TimeoutException();
            }
        }

        // Example: with rfConfigSum 3, indexes 0 to 2 are applied, while index 3 returns
        // error_code -1 with the sum and index and does not throw.
        if (newIndex < rfConfigSum) {
            // Applying without a successful ENABLE_PAY event since the last other event throws
            // IllegalStateException, also reported as error_code -1.
            if (paySuccess) {
                if (CustomRfManager.getInstance(getApplication()).setCustomRfIndex(card, newIndex)) {
                    currentIndex = newIndex;
                    result.putInt("error_code", 0);
                    result.putInt("RF_CONFIG_SUM", rfConfigSum);
                    result.putInt("RF_CONFIG_INDEX", newIndex);
                } else {
                    // When setting the index fails, currentIndex ends one below the request; for
                    // example, a failed request for index 2 leaves it at 1.
                    currentIndex = newIndex - 1;
                    result.putInt("error_code", 10);
                }
                result.putInt("operation: ", 1);
                return result;
            } else {
                throw new IllegalStateException();
            }
        } else {
            result.putInt("error_code", -1);
            result.putInt("RF_CONFIG_SUM", rfConfigSum);
            result.putInt("RF_CONFIG_INDEX", newIndex);
            return result;
        }
    }

    public void postConfigSum() {
        Bundle result = new Bundle();
        result.putInt("RF_CONFIG_SUM", rfConfigSum);
        configData.setValue(result);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        disposables.unsubscribe();
        EventBus.getDefault().unregister(this);
        Bundle extras = new Bundle();
        // If no calibration was started, or it started before any index was applied, the card is
        // added under extra_reset_rf_card. The daemon is reinitialized either way.
        if (pendingIndex < 0) {
            extras.putParcelable("extra_reset_rf_card", cardInfo);
        }
        DaemonService.initSeCardsWithExtras(getApplication(), extras);
    }

    public LiveData<Boolean> getProgressData() {
        return progressData;
    }

    public LiveData<Boolean> getEnabledData() {
        return enabledData;
    }

    public int getRfConfigSum() {
        return rfConfigSum;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public LiveData<Bundle> getConfigLiveData() {
        return configData;
    }

    public void onEventMainThread(ContactLessPayEvent event) {
        // Only events for the card being configured, matched by AID, count, and only while a latch
        // exists.
        if (calibrationLatch != null && cardInfo != null &&
                TextUtils.equals(cardInfo.getAid(), event.getAppAid())) {
            // A matching ENABLE_PAY while the latch is still open records success as result 0 and
            // wakes applyRfConfig; every other event clears paySuccess.
            if (event.getOperType() == ContactLessPayEvent.PayOperType.ENABLE_PAY && calibrationLatch.getCount() > 0) {
                paySuccess = event.getResult() == 0;
                calibrationLatch.countDown();
            } else {
                paySuccess = false;
            }
        } else {
            paySuccess = false;
        }
    }

    public LiveData<Boolean> getReadyData() {
        return readyData;
    }

    public LiveData<Bundle> getResultLiveData() {
        return resultData;
    }

    public void updateReady() {
        // Ready is the inverse of paySuccess.
        readyData.setValue(!paySuccess);
    }

    public void startCalibration(final CardInfo card) {
        // Recorded before the async save, so onCleared sees that calibration began even if the
        // save has not finished.
        pendingIndex = currentIndex;

        Subscription subscription = Observable
                .fromCallable(() -> calibrateCard(card))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<Bundle>() {
                    @Override
                    public void onNext(Bundle bundle) {
                        resultData.setValue(bundle);
                    }
                });
        disposables.add(subscription);
    }

    public void selectRfConfig(CardInfo card, int index) {
        startRfConfig(card, index, false);
    }

    public void startRfConfig(final CardInfo card, final int newIndex, final boolean activate) {
        // cardInfo is set before the async work so onEventMainThread can match the activation
        // event's AID.
        cardInfo = card;
        disposables.remove(subscription);
        subscription = Observable
                .fromCallable(() -> applyRfConfig(activate, card, newIndex))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<Bundle>() {
                    @Override
                    public void onNext(Bundle bundle) {
                        resultData.setValue(bundle);
                        // A successful apply of index 0 also goes to configData, carrying
                        // RF_CONFIG_SUM for the UI.
                        if (bundle.getInt("error_code") == 0 && bundle.getInt("RF_CONFIG_INDEX") == 0) {
                            configData.setValue(bundle);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        Bundle result = new Bundle();
                        // Any exception, including the activation timeout and the
                        // IllegalStateException for missing payment, becomes error_code -1.
                        result.putInt("error_code", -1);
                        resultData.setValue(result);
                    }
                });
        disposables.add(subscription);
    }

    public void setActive(boolean active) {
        this.active = active;
        // Both setters recompute enabled as qualified && active, so the UI sees the combined value
        // whichever changes.
        enabledData.setValue(qualified && active);
    }

    public void setProgress(boolean progress) {
        progressData.setValue(progress);
    }

    public void setQualified(boolean qualified) {
        this.qualified = qualified;
        enabledData.setValue(qualified && active);
    }
}
