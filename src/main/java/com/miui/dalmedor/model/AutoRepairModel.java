/*
 * Tries to recover NFC by switching the adapter off and on again through reflection on an io
 * thread. It then posts an AutoRepairEvent on the EventBus: the retry-swipe event when NFC ends up
 * enabled, the repair-failed event otherwise. onDestroy cancels the pending group config request
 * and releases the repair worker before the base class cleans up.
 */
package com.miui.dalmedor.model;

import android.content.Context;
import android.nfc.NfcAdapter;

import com.miui.dalmedor.entity.eventbus.AutoRepairEvent;
import com.miui.dalmedor.util.CityConfigManager;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ReflectionUtils;

import callback.LoggingObserver;

import de.greenrobot.event.EventBus;

import network.RequestManager;

import rx.Observable;
import rx.schedulers.Schedulers;
import tsm.request.GroupConfigRequest;

public class AutoRepairModel extends ModelBase {
    private final Context context;

    private GroupConfigRequest listener2;
    private CityConfigManager repairWorker;

    public AutoRepairModel(Context context) {
        this.context = context;
    }

    // Toggles NFC off and on through the hidden NfcAdapter methods
    private Boolean restartNfc() throws Exception {
        // Stays false when there is no adapter, when enable reports false or when any exception is
        // thrown. Exceptions are logged here, not rethrown.
        Boolean isReady = Boolean.FALSE;
        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
            if (adapter == null) {
                return isReady;
            }

            if (adapter.isEnabled()) {
                ReflectionUtils.invoke(adapter, "disable", new Class[] {boolean.class}, false);
                // The pause lets the disable take effect before isEnabled is read again. If NFC is
                // still on, the enable step is skipped.
                Thread.sleep(2000);
            }

            if (!adapter.isEnabled()) {
                // enable is invoked with no arguments; a false answer ends the attempt at once
                // with false.
                if (!(boolean) ReflectionUtils.invoke(adapter, "enable", new Class[] {})) {
                    return isReady;
                }
                Thread.sleep(3000);
            }
            // The final adapter state alone decides the answer, e.g. enable returned true but NFC
            // is still off after 3 s gives false.
            isReady = adapter.isEnabled();
        } catch (Exception e) {
            Logger.exception("autoRepair failed.", e);
        }
        return isReady;
    }


    @Override
    protected void onDestroy() {
        RequestManager.getInstance(getContext()).cancel(listener2);
        // The worker may never have been created, hence the null check.
        if (repairWorker != null) repairWorker.release();
        super.onDestroy();
    }

    public void startAutoRepair() {
        Observable
                .fromCallable(this::restartNfc)
                .subscribeOn(Schedulers.io())
                .subscribe(new LoggingObserver<Boolean>("autoRepair restartNfc failed") {
                    @Override
                    public void onNext(Boolean result) {
                        if (result) {
                            EventBus.getDefault().post(new AutoRepairEvent("auto_repair_event_retry_swipe_card"));
                        } else {
                            EventBus.getDefault().post(new AutoRepairEvent("auto_repair_event_repair_failed"));
                        }
                    }
                });
    }

    private class AutoRepairInfo {
        private boolean isAvailable = false;
    }

}
