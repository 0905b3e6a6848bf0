/*
 * Decides on an io thread whether a MIFARE card should be picked automatically. The answer is
 * published as a Boolean in a ControlledLiveData, so each observer gets each answer at most once
 * and no earlier one. An exception in the check is published as false.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import app.card.select.SelectCardConfigManager;

import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.geofence.GeoFencingClient;
import com.miui.dalmedor.util.PreferenceUtils;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import callback.LoggingObserver;

public class MifarePickViewModel extends AndroidViewModel {
    private final ControlledLiveData<Boolean> pickResult = new ControlledLiveData<>();
    private CompositeSubscription disposables = new CompositeSubscription();

    public MifarePickViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected void onCleared() {
        if (disposables != null) {
            disposables.unsubscribe();
        }
        super.onCleared();
    }

    public void pickCard(final MifareCardInfo info) {
        Subscription subscription =
                Observable.fromCallable(() -> shouldPickCard(info))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new LoggingObserver<Boolean>() {
                            @Override
                            public void onNext(Boolean b) {
                                super.onNext(b);
                                pickResult.setValue(b);
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // A failed check still produces an answer, false.
                                pickResult.setValue(false);
                            }
                        });
        disposables.add(subscription);
    }

    /**
     * True only when every gate passes: an overwritten sector, the intelligent-pick switch on,
     * geofencing available, no reader strategy available, and no geofence for the card's AID.
     */
    private Boolean shouldPickCard(MifareCardInfo info) throws Exception {
        if (!info.hasSectorOverwritten()) {
            return false;
        }
        if (!PreferenceUtils.getBoolean(getApplication(),
                "key_switch_intelligent_pick_card", false)) {
            return false;
        }
        if (!SelectCardConfigManager.getInstance().isGeoFenceAvailable(getApplication())) {
            return false;
        }
        // Here an available feature gives false, the reverse of the geofence gate above.
        if (SelectCardConfigManager.getInstance().isReaderStrategyAvailable()) {
            return false;
        }
        // For example, a card whose AID already has one fence returns false.
        return GeoFencingClient.getInstance().getFencesByAid(info.getAid()).isEmpty();
    }

    public ControlledLiveData<Boolean> getPickResultLiveData() {
        return pickResult;
    }
}
