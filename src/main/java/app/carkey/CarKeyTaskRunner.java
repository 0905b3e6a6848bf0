/*
 * Turns callback-based EvreZaClient calls into blocking ones. Each call creates a one-count
 * CountDownLatch and hands over a callback that records the outcome in a captured holder and
 * counts down; the caller then waits on the latch before reading the holder. fetchCardDetail
 * clears a key and, on success, drops the card's stored RKE list preference. onCardUpdated works
 * only for products that report UWB support: it first caches in the "device_uwb" preference
 * whether the device supports UWB, then, if it does and the card's passive entry is not valid,
 * asks for the passive entry state and writes it into the card info.
 */
package app.carkey;

import android.content.Context;

import com.miui.dalmedor.evreza.ccc.api.EvreZaClient;
import com.miui.dalmedor.evreza.ccc.api.EvreZaException;
import com.miui.dalmedor.evreza.ccc.api.ResultCallback;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.Product;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Blocking wrappers over the callback-based EvreZaClient calls; the calling thread waits on a
 * latch.
 */
public class CarKeyTaskRunner implements CardDetailFetcher {
    /**
     * Calls clearKey for the card and waits with no timeout. It returns only after the callback or
     * an interrupt. The code is 0 on success, the EvreZaException code on that error, and -1
     * otherwise.
     */
    @Override
    public ServiceResult fetchCardDetail(Context context, String cardId) {
        CountDownLatch latch = new CountDownLatch(1);
        // A one-element array so the anonymous callback can write the result. It keeps -1 if
        // interrupted or if the error is not a EvreZaException.
        int[] errorHolder = new int[]{-1};
        // The latch also orders memory: the callback's write to errorHolder happens before await
        // returns, so the read at the end sees it whichever thread ran the callback.
        EvreZaClient.getInstance(context).clearKey(cardId, new ResultCallback<Void>() {
            @Override
            public void onResult(Void voidR) {
                Logger.infoWithTag("DKFClient", "DKF terminateEvreZa onResult");
                // The stored list is removed only on success; the error path leaves the preference
                // as it was.
                PreferenceUtils.remove(context, "rke_list_from_vehicle_" + cardId);
                errorHolder[0] = 0;
                latch.countDown();
            }

            @Override
            public void onError(Throwable error) {
                Logger.infoWithTag("DKFClient", "DKF terminateEvreZa onError");
                if (error instanceof EvreZaException) {
                    errorHolder[0] = ((EvreZaException) error).getErrorCode();
                }
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Logger.error("InterruptedException in executeRemoteTerminateSingleTask");
            // The interrupt flag is restored for the caller. The returned code is whatever the
            // callback had written so far, which is -1 if it has not run.
            Thread.currentThread().interrupt();
        }
        return new ServiceResult(errorHolder[0]);
    }

    @Override
    public void onCardUpdated(Context context, CarKeyCardInfo cardInfo) throws IOException {
        Product product = cardInfo.getProduct();
        if (product != null && product.isUWBSupported()) {
            // The device query runs again on each call until a boolean is stored. A timeout, an
            // error or an empty list stores nothing, so the next call asks again.
            if (!PreferenceUtils.contains(context, "device_uwb")) {
                CountDownLatch latch = new CountDownLatch(1);
                List<Integer> data = new ArrayList<>();
                EvreZaClient.getInstance(context).getIntegerList(new ResultCallback<List<Integer>>() {
                    @Override
                    public void onResult(List<Integer> integerList) {
                        data.addAll(integerList);
                        latch.countDown();
                    }

                    @Override
                    public void onError(Throwable error) {
                        latch.countDown();
                    }
                });
                try {
                    // Waits at most 2 seconds. If no result arrived by then, the list is not read
                    // and nothing is stored.
                    if (latch.await(2, TimeUnit.SECONDS) && !data.isEmpty()) {
                        // Stores whether the list holds the value 2: [1, 2] gives true and [1, 3]
                        // gives false.
                        PreferenceUtils.putBoolean(context, "device_uwb", data.contains(2));
                    }
                } catch (InterruptedException e) {
                    Logger.errorWithCause("get device uwb data error", e);
                    Thread.currentThread().interrupt();
                    // An interrupt surfaces as an IOException with no cause, after the flag is set
                    // again.
                    throw new IOException();
                }
            }
            // The default false covers a device flag that was never stored, so no passive entry
            // query is made in that case.
            if (PreferenceUtils.getBoolean(context, "device_uwb", false) && !cardInfo.isPassiveEntryValid()) {
                CountDownLatch latch2 = new CountDownLatch(1);
                List<Boolean> statusHolder = new ArrayList<>();
                EvreZaClient.getInstance(context).getPassiveEntry(cardInfo.getCardId(), new ResultCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean bool) {
                        statusHolder.add(bool);
                        latch2.countDown();
                    }

                    @Override
                    public void onError(Throwable error) {
                        // An error is recorded as false, so the card is then set to passive entry
                        // false instead of being left unchanged.
                        statusHolder.add(false);
                        latch2.countDown();
                    }
                });
                try {
                    // On timeout the card's passive entry is left unchanged.
                    if (latch2.await(2, TimeUnit.SECONDS) && !statusHolder.isEmpty()) {
                        cardInfo.setPassiveEntry(statusHolder.get(0));
                    }
                } catch (InterruptedException e2) {
                    Logger.errorWithCause("get pe status error", e2);
                    Thread.currentThread().interrupt();
                    throw new IOException();
                }
            }
        }
    }
}
