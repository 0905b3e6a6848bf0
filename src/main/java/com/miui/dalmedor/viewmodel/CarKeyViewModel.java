/*
 * Reads and changes the passive-entry setting of a car-key card and publishes every outcome as a
 * fresh Bundle on one LiveData. Reads start at loadCardState, which fetches the cached CardInfo on
 * an IO thread; applyCardState then hides the toggle or queries the card's current value. The
 * query path for non-digital cards wraps a callback API in a CountDownLatch, so it blocks and runs
 * on an IO thread, with the result applied on the main thread. Writes go through setPassiveEntry,
 * and a successful write also updates the cached CardInfo in CardInfoManager.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import callback.LoggingObserver;

import com.miui.dalmedor.evreza.ccc.api.EvreZaClient;
import com.miui.dalmedor.evreza.ccc.api.ResultCallback;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;
import com.dalmedor.smartcard.Coder;

import errors.Error20004Exception;

import evreza.iccoa.TsmApiClient;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import tracking.OneTrackHelper;

/**
 * Publishes the passive-entry toggle as a Bundle. "visible" is always set; "enable" is set only
 * when the toggle is shown. Digital car keys go through EvreZaClient and all other cards
 * through TsmApiClient.
 */
public class CarKeyViewModel extends AndroidViewModel {

    /**
     * Each path replaces the value with a newly built Bundle rather than editing the current one,
     * so an old "enable" key never carries over into a hidden state.
     */
    private final MutableLiveData<Bundle> state = new ControlledLiveData<>();

    public CarKeyViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * A two-step query: the passive-entry flag is read only if the integer list from the client
     * contains 2. For example, a list [1, 2] leads to getPassiveEntry, and an answer of true
     * publishes visible=true, enable=true.
     */
    private void updateDigitalCarKey(String cardId) {
        Context context = getApplication();
        EvreZaClient.getInstance(context).getIntegerList(new ResultCallback<List<Integer>>() {
            @Override
            public void onResult(List<Integer> types) {
                if (types.contains(2)) {
                    EvreZaClient.getInstance(context).getPassiveEntry(cardId, new ResultCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean enable) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("visible", true);
                            bundle.putBoolean("enable", enable);
                            state.setValue(bundle);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            Bundle bundle = new Bundle();
                            // A 20004 error (framework unavailable) hides the toggle. Any other error keeps
                            // it visible but switched off.
                            if (throwable instanceof Error20004Exception) {
                                bundle.putBoolean("visible", false);
                            } else {
                                bundle.putBoolean("visible", true);
                                bundle.putBoolean("enable", false);
                            }
                            state.setValue(bundle);
                        }

                    });
                } else {
                    // The list lacks 2 (for example [1]), so the toggle is hidden without asking
                    // about the card at all.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("visible", false);
                    state.setValue(bundle);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // Failing to fetch the list hides the toggle, the same as a list without 2.
                Bundle bundle = new Bundle();
                bundle.putBoolean("visible", false);
                state.setValue(bundle);
            }

        });
    }

    /**
     * Runs the blocking TSM query on an IO thread and applies its Bundle on the main thread. Any
     * exception thrown by queryPassiveEntryState, including the IOException raised on
     * interruption, hides the toggle.
     */
    private void updateCcoaCardState(String cardId) {
        Observable.fromCallable(() -> queryPassiveEntryState(cardId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<Bundle>() {
                    @Override
                    public void onNext(Bundle bundle) {
                        state.setValue(bundle);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // The base observer's handling runs first; the toggle is then hidden.
                        super.onError(throwable);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("visible", false);
                        state.setValue(bundle);
                    }
                });
    }

    /**
     * Turns the callback-based TSM query into a synchronous call. A latch of count 1 is released
     * by whichever callback fires, and the method waits for it, so it must never run on the main
     * thread. The callback fills the Bundle, and it is returned only after await, which orders
     * those writes before the read.
     */
    private Bundle queryPassiveEntryState(String cardId) throws Exception {
        Application application = getApplication();
        Bundle result = new Bundle();
        CountDownLatch latch = new CountDownLatch(1);
        TsmApiClient.getInstance(application).queryPassiveEntry(Coder.hexStringToBytes(cardId), new evreza.iccoa.ResultCallback<Integer>() {
            @Override
            public void notifyError(int code, String message, String detail) {
                result.putBoolean("visible", false);
                latch.countDown();
            }

            @Override
            public void onResult(Integer state) {
                boolean visible = false;
                int passiveEntry = 0;
                // Maps the reported code: 1 gives visible and enabled, 2 gives visible and
                // disabled, and any other value (for example 0) gives hidden with no "enable" key.
                // For example, state 2 yields visible=true, enable=false, and caches
                // passiveEntry=2.
                if (state == 1) {
                    result.putBoolean("visible", true);
                    result.putBoolean("enable", true);
                    visible = true;
                    passiveEntry = 1;
                } else if (state == 2) {
                    result.putBoolean("visible", true);
                    result.putBoolean("enable", false);
                    visible = true;
                    passiveEntry = 2;
                } else {
                    result.putBoolean("visible", visible);
                }

                // The cache is updated only when the toggle is shown. It receives the raw code 1
                // or 2, and the cast assumes the cached card for this id is an
                // ICCOACarKeyCardInfo.
                if (visible) {
                    CardInfo cardInfo = CardInfoManager.getInstance(getApplication()).getCardInfo(cardId);
                    if (cardInfo != null) {
                        ((ICCOACarKeyCardInfo) cardInfo).setPassiveEntry(passiveEntry);
                        CardInfoManager.getInstance(getApplication()).put(cardInfo);
                    }
                }
                // Both callbacks must count down; if either returned without it, latch.await would
                // block the IO thread indefinitely.
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to IOException, so the Rx error path
            // hides the toggle.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return result;
    }

    private CardInfo queryCardInfo(String cardId) throws Exception {
        return CardInfoManager.getInstance(getApplication()).getCardInfo(cardId);
    }

    /**
     * A synchronous write using the same latch pattern as queryPassiveEntryState. On failure it
     * reports the toggle visible with the opposite of the requested value, the setting left
     * unchanged. For example, requesting true and failing yields enable=false. On success it
     * reports the requested value and writes it to the cache.
     */
    private Bundle applyPassiveEntry(String cardId, boolean passiveEntry) throws Exception {
        Bundle result = new Bundle();
        CountDownLatch latch = new CountDownLatch(1);
        TsmApiClient.getInstance(getApplication()).setPassiveEntry(Coder.hexStringToBytes(cardId), passiveEntry, new evreza.iccoa.ResultCallback<Void>() {
            @Override
            public void notifyError(int code, String message, String detail) {
                result.putBoolean("visible", true);
                result.putBoolean("enable", !passiveEntry);
                latch.countDown();
            }

            @Override
            public void onResult(Void val) {
                result.putBoolean("visible", true);
                result.putBoolean("enable", passiveEntry);

                CardInfo cardInfo = CardInfoManager.getInstance(getApplication()).getCardInfo(cardId);
                if (cardInfo != null) {
                    ((ICCOACarKeyCardInfo) cardInfo).setPassiveEntry(passiveEntry);
                    CardInfoManager.getInstance(getApplication()).put(cardInfo);
                }
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return result;
    }

    /**
     * The digital-key write publishes straight from the client's callbacks, with no Rx threading.
     * On success the cache is updated before the state is published, and a "tsm_pageClick" event
     * records the new value. On error only the state changes: visible, showing the previous value.
     */
    private void setEvreZaEnabled(String cardId, boolean passiveEntry) {
        EvreZaClient.getInstance(getApplication()).setPassiveEntry(cardId, passiveEntry, new ResultCallback<Void>() {

            @Override
            public void onResult(Void unused) {
                Bundle result = new Bundle();
                result.putBoolean("visible", true);
                result.putBoolean("enable", passiveEntry);

                CardInfo cardInfo = CardInfoManager.getInstance(getApplication()).getCardInfo(cardId);
                if (cardInfo != null) {
                    ((CarKeyCardInfo) cardInfo).setPassiveEntry(passiveEntry);
                    CardInfoManager.getInstance(getApplication()).put(cardInfo);
                }

                state.setValue(result);

                OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
                params.putParam("tsm_screenName", "tsm_carKeyManagement")
                        .putParam("tsm_isBLEKeyOpen", passiveEntry);
                OneTrackHelper.track("tsm_pageClick", params);
            }

            @Override
            public void onError(Throwable throwable) {
                Bundle result = new Bundle();
                result.putBoolean("visible", true);
                result.putBoolean("enable", !passiveEntry);
                state.setValue(result);

            }
        });
    }

    /**
     * Same threading as updateCcoaCardState, but an error keeps the toggle visible with the
     * unchanged value instead of hiding it.
     */
    private void setCcoaKeyEnabled(String cardId, boolean passiveEntry) {
        Observable.fromCallable(() -> applyPassiveEntry(cardId, passiveEntry))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<Bundle>() {
                    @Override
                    public void onNext(Bundle bundle) {
                        state.setValue(bundle);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("visible", true);
                        bundle.putBoolean("enable", !passiveEntry);
                        state.setValue(bundle);
                    }
                });
    }

    /**
     * Looks up the cached card on an IO thread, then continues in applyCardState on the main
     * thread. There is no onError override here, so a failed lookup leaves the state untouched
     * apart from LoggingObserver's own handling. The value is cast to CarKeyCardInfo.
     */
    public void loadCardState(String cardId) {
        Observable.fromCallable(() -> queryCardInfo(cardId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<CardInfo>() {
                    @Override
                    public void onNext(CardInfo value) {
                        CarKeyCardInfo cardInfo = (CarKeyCardInfo) value;
                        applyCardState(cardInfo.isSupportPassiveEntry(), cardInfo);
                    }
                });

    }

    /**
     * Support is passed separately from the card, so callers that already hold a CarKeyCardInfo
     * can skip the lookup in loadCardState. Without support the toggle is hidden at once, with no
     * client call.
     */
    public void applyCardState(boolean supportPassiveEntry, CarKeyCardInfo cardInfo) {
        if (!supportPassiveEntry) {
            Bundle data = new Bundle();
            data.putBoolean("visible", false);
            state.setValue(data);
        } else if (cardInfo.isDigitalCarKeyCard()) {
            updateDigitalCarKey(cardInfo.getCardId());
        } else {
            updateCcoaCardState(cardInfo.getCardId());
        }
    }

    /**
     * Exposes the state as read-only LiveData, so observers cannot set it.
     */
    public LiveData<Bundle> getState() {
        return state;
    }

    /**
     * Routes a write by card kind; the outcome arrives later through getState, not as a return
     * value.
     */
    public void setPassiveEntry(CardInfo cardInfo, boolean enable) {
        if (cardInfo.isDigitalCarKeyCard()) {
            setEvreZaEnabled(cardInfo.getCardId(), enable);
        } else {
            setCcoaKeyEnabled(cardInfo.getCardId(), enable);
        }
    }
}
