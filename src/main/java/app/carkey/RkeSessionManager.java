/*
 * Tracks remote actions on keys identified by hex evreZaId strings and talks to a TsmApiClient.
 * Client calls run on a cached thread pool, and listener notifications are posted to a main-looper
 * Handler. addListener registers one DataListener per key; its callbacks update each stored RKE's
 * status, current action and execution status, then report onProgress and onCompleted to the key's
 * OperationListeners. executeAction marks an RKE as executing and sends the request. Once the
 * client accepts it, a 15-second timeout is armed and is cancelled by a matching status report, an
 * error, a disconnect or teardown. reportStatuses seeds a key's RKE list and first makes sure the
 * key is enabled, and removeListener tears the key down when its last listener goes.
 */
package app.carkey;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.carkey.KeyStateManager.OperationListener;

import com.miui.dalmedor.entity.RKE;
import com.miui.dalmedor.util.CardTypeUtils;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.dalmedor.smartcard.Coder;

import evreza.iccoa.DataListener;
import evreza.iccoa.ResultCallback;
import evreza.iccoa.TsmApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RkeSessionManager extends RkeStore {
    private TsmApiClient client;
    /**
     * Per key, the one DataListener registered with the client; an existing entry is what stops
     * addListener from registering a second one.
     */
    private Map<String, DataListener> callbacks;
    private Handler mainHandler;
    private ExecutorService executor;
    /**
     * Per key, the RKEs whose action was sent and has not finished; it rejects a second request
     * for the same RKE and tells a report that answers a sent action from an unsolicited one.
     */
    private final Map<String, Set<RKE>> executingRkes;

    /**
     * Inner map values are the same String objects passed to postDelayed as Handler tokens.
     * Handler removes messages by token identity, so looking one up with an equal string still
     * returns the exact object to cancel.
     */
    private final Map<String, Map<String, Object>> pendingTimeouts; // evreZaId -> timeout tokens (evreZaId + functionId + actionId)

    RkeSessionManager(Context context) {
        this.client = TsmApiClient.getInstance(context);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newCachedThreadPool();

        // The inherited maps are created here because RkeStore leaves them null.
        this.listeners = new ConcurrentHashMap<>();
        this.callbacks = new ConcurrentHashMap<>();
        this.rkes = new ConcurrentHashMap<>();
        this.toggles = new ConcurrentHashMap<>();
        this.pendingTimeouts = new ConcurrentHashMap<>();
        this.executingRkes = new ConcurrentHashMap<>();
    }

    /**
     * A null or empty actionId cancels every timeout for the key and drops its entry; otherwise
     * only that token is removed and its delayed runnable cancelled. An unknown key or token does
     * nothing.
     */
    private void cancelTimeout(String evreZaId, String actionId) {
        Map<String, Object> mPendingTimeout = pendingTimeouts.get(evreZaId);
        if (mPendingTimeout != null) {
            if (TextUtils.isEmpty(actionId)) {
                for (Map.Entry<String, Object> untils : mPendingTimeout.entrySet()) {
                    if (untils.getValue() != null) {
                        mainHandler.removeCallbacksAndMessages(untils.getValue());
                    }
                }
                pendingTimeouts.remove(evreZaId);
            } else {
                Object obj = mPendingTimeout.remove(actionId);
                if (obj != null) {
                    mainHandler.removeCallbacksAndMessages(obj);
                }
            }
        }
    }
    /**
     * Linear search that returns the first stored RKE whose integer function id matches, or null
     * when the key has no list or no RKE matches.
     */
    private RKE findRke(String evreZaId, int functionId) {
        List<RKE> rkeList = this.rkes.get(evreZaId);
        if (!CollectionUtils.isListEmpty(rkeList)) {
            for (RKE rke : rkeList) {
                if (rke.getFunctionIdForInt() == functionId) {
                    return rke;
                }
            }
        }
        return null;
    }

    /**
     * Each of these wrappers converts the hex key to bytes, and every caller runs it inside an
     * executor task so the client call leaves the calling thread.
     */
    private void registerCallback(String evreZaId, DataListener dataListener) {
        this.client.registerDataListener(Coder.hexStringToBytes(evreZaId), dataListener, new SilentCallback(this));
    }

    private void disableKey(String evreZaId) {
        this.client.setKeyEnabled(Coder.hexStringToBytes(evreZaId), false, new ToggleOffCallback(this, evreZaId));
    }

    private void removeKey(String evreZaId) {
        this.client.deleteKey(Coder.hexStringToBytes(evreZaId), new KeyDeleteCallback(this));
    }

    private void sendAction(String evreZaId, int functionId, int actionId) {
        // The callback arms the timeout when the client accepts the action, or reports completion
        // when it fails.
        this.client.executeAction(Coder.hexStringToBytes(evreZaId), functionId, actionId, new ActionTimeoutCallback(this, evreZaId, functionId, actionId));
    }

    private void enableKey(String evreZaId) {
        this.client.setKeyEnabled(Coder.hexStringToBytes(evreZaId), true, new ToggleOnCallback(this, evreZaId));
    }

    /**
     * Called on timeout and on request error, and both callers run it on the main thread. Forces
     * execution status to 16, drops the RKE from the executing set and calls onCompleted on every
     * listener of the key, with success read from the RKE; does nothing for an unstored function
     * id.
     */
    private void notifyExecutionDone(String evreZaId, int functionId, int actionId) {
        RKE rke = findRke(evreZaId, functionId);
        if (rke == null) {
            return;
        }
        rke.setExecutionStatus(16);
        removeExecuting(evreZaId, rke);
        List<OperationListener> list = listeners.get(evreZaId);
        if (!CollectionUtils.isListEmpty(list)) {
            for (OperationListener operationListener : list) {
                if (operationListener != null) {
                    operationListener.onCompleted(evreZaId, functionId, actionId, rke.isFunctionSuccessfullyExecuted(), rke);
                }
            }
        }
    }

    /**
     * True only if the RKE was in the key's executing set; this result is what marks a status
     * report as the answer to a sent action.
     */
    private boolean removeExecuting(String evreZaId, RKE rke) {
        Set<RKE> rkes = this.executingRkes.get(evreZaId);
        return rkes != null && rkes.remove(rke);
    }

    @Override
    void addListener(String evreZaId, final KeyStateManager.KeyStateListener listener, KeyStateManager.OperationListener operationListener) {
        // The DataListener is built only once per key, so the KeyStateListener it captures comes
        // from the first addListener call; later calls only add OperationListeners.
        if (this.callbacks.get(evreZaId) == null) {
            DataListener dataListener = new DataListener() {
                @Override
                public void onPair(byte[] bArr, byte[] bArr2) {
                }

                @Override
                public void onIndex(byte[] bArr, int i2) {
                }

                @Override
                public void onFlag(byte[] bArr, final boolean z) {
                    final String bytesToHexString = Coder.bytesToHexString(bArr);
                    Logger.info("onConnectionStateChange evreZaId: " + bytesToHexString + " ble status: " + z);
                    // On a lost connection (false), all pending timeouts and in-flight RKEs for
                    // the key are dropped, so no timeout fires for an action that cannot complete.
                    if (!z) {
                        RkeSessionManager.this.cancelTimeout(evreZaId, null);
                        RkeSessionManager.this.executingRkes.remove(bytesToHexString);
                    }
                    RkeSessionManager.this.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            notifyConnectionChange(listener, bytesToHexString, z);
                        }
                    });
                }

                private void notifyConnectionChange(KeyStateManager.KeyStateListener listener, String str, boolean z) {
                    listener.onKeyStateChanged(str, z);
                }

                @Override
                public void onRange(byte[] bArr, final int i2, final int i3) {
                    // Function-status report; it is ignored when the function isn't stored or the
                    // RKE rejects the status id.
                    final String bytesToHexString = Coder.bytesToHexString(bArr);
                    boolean z = true;
                    Logger.info("onFunctionStatus evreZaId: " + bytesToHexString + " functionId " + i2 + " statusId: " + i3);
                    final RKE rke = RkeSessionManager.this.findRke(bytesToHexString, i2);
                    if (rke != null) {
                        if (!rke.isStatusIdValidWithICCOA(i3)) {
                            return;
                        }
                        // If the RKE was executing, this report completes its action.
                        final boolean removeExecuting = RkeSessionManager.this.removeExecuting(bytesToHexString, rke);
                        if (removeExecuting) {
                            Logger.info("rke is executed by user");
                            // Execution status becomes 16 when the reported status equals the one
                            // stored before this report, else 0; for example, stored 2 and
                            // reported 2 gives 16, while reported 3 gives 0.
                            if (rke.getStatusId() != i3) {
                                z = false;
                            }
                            rke.setExecutionStatus(z ? 16 : 0);
                            // Rebuilds the timeout token: key "0A1B", function 5 and current
                            // action 2 give "0A1B52".
                            String str = bytesToHexString + i2 + rke.getCurrentActionId();
                            RkeSessionManager.this.cancelTimeout(bytesToHexString, str);
                        }
                        // The stored status is updated only after the comparison above, which
                        // needs the old value.
                        rke.setStatusId(i3);
                        RkeSessionManager.this.mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                notifyFunctionStatus(bytesToHexString, removeExecuting, i2, rke, i3);
                            }
                        });
                    }
                }

                private void notifyFunctionStatus(String str, boolean z, int i2, RKE rke, int i3) {
                    List<OperationListener> list = RkeSessionManager.this.listeners.get(str);
                    if (!CollectionUtils.isListEmpty(list)) {
                        for (OperationListener operationListener : list) {
                            // onCompleted fires only when this report finished a sent action,
                            // while onProgress fires for every report.
                            if (z) {
                                operationListener.onCompleted(str, i2, rke.getCurrentActionId(), rke.isFunctionSuccessfullyExecuted(), rke);
                            }
                            operationListener.onProgress(str, i2, i3);
                        }
                    }
                }

                @Override
                public void onTriple(byte[] bArr, final int i2, final int i3, final int i4) {
                    // Execution-status report: the action id is always recorded, but toggle RKEs
                    // stop there, and only function ids in CardTypeUtils.typeList complete the
                    // action here.
                    final String bytesToHexString = Coder.bytesToHexString(bArr);
                    Logger.info("onExecutionStatus evreZaId: " + bytesToHexString + " functionId: " + i2 + " actionId: " + i3 + " statusId: " + i4);
                    final RKE rke = RkeSessionManager.this.findRke(bytesToHexString, i2);
                    if (rke != null) {
                        rke.setCurrentActionId(i3);
                        if (rke.isToggle()) {
                            return;
                        }
                        if (CardTypeUtils.typeList.contains(i2)) {
                            String str = bytesToHexString + i2 + i3;
                            RkeSessionManager.this.cancelTimeout(bytesToHexString, str);
                            RkeSessionManager.this.removeExecuting(bytesToHexString, rke);
                            // A mapped status of 1 gives execution status 0, and anything else
                            // gives 16.
                            rke.setExecutionStatus(rke.getMappingStatusId(i4) == 1 ? 0 : 16);
                            RkeSessionManager.this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    notifyExecutionStatus(bytesToHexString, i2, rke, i3);
                                }
                            });
                        }
                    }
                }

                private void notifyExecutionStatus(String str, int i2, RKE rke, int i3) {
                    List<OperationListener> list = RkeSessionManager.this.listeners.get(str);
                    if (!CollectionUtils.isListEmpty(list)) {
                        Logger.info("onExecutionStatus functionId: " + i2 + " lastStatusId " + rke.getStatusId());
                        for (OperationListener operationListener : list) {
                            operationListener.onCompleted(str, i2, i3, rke.isFunctionSuccessfullyExecuted(), rke);
                            // Progress reports the RKE's initial status id rather than the status
                            // just received.
                            operationListener.onProgress(str, i2, rke.getInitStatusId());
                        }
                    }
                }

                @Override
                public void onDataBlock(byte[] bArr, int i2, int i3, int i4, byte[] bArr2) {
                    Logger.info("onConsecutiveRkeConfirmation evreZaId: " + Coder.bytesToHexString(bArr) + " functionId: " + i2 + " actionId: " + i3);
                }
            };
            // Registration runs on the executor, but the listener is stored at once, so a second
            // addListener for the key won't build another one.
            this.executor.submit(() -> registerCallback(evreZaId, dataListener));
            this.callbacks.put(evreZaId, dataListener);
        }
        List<OperationListener> list = this.listeners.get(evreZaId);
        if (list == null) {
            list = new ArrayList<>();
        }
        // An OperationListener is added once per key, and duplicates by equals are ignored.
        if (!list.contains(operationListener)) {
            list.add(operationListener);
            this.listeners.put(evreZaId, list);
        }
    }

    @Override
    void removeListener(String evreZaId, OperationListener operationListener) {
        List<KeyStateManager.OperationListener> list = this.listeners.get(evreZaId);
        if (!CollectionUtils.isListEmpty(list)) {
            list.remove(operationListener);
        }
        // Also true when no list existed. The last listener tears the key down.
        // Only this key's pending timeouts and in-flight RKEs are dropped; other keys' timeouts
        // and notifications stay.
        if (CollectionUtils.isListEmpty(list)) {
            this.listeners.remove(evreZaId);
            // Dropping this entry makes a later addListener for the key build and register a fresh
            // DataListener.
            this.callbacks.remove(evreZaId);
            this.rkes.remove(evreZaId);
            cancelTimeout(evreZaId, null);
            this.executingRkes.remove(evreZaId);
            // A key recorded as enabled is disabled before deletion is requested; both run in one
            // executor task.
            boolean enabled = Boolean.TRUE.equals(this.toggles.getOrDefault(evreZaId, Boolean.FALSE));
            this.toggles.remove(evreZaId);
            this.executor.submit(() -> {
                if (enabled) {
                    disableKey(evreZaId);
                }
                removeKey(evreZaId);
            });
        }
    }

    @Override
    void clearRkes(String evreZaId) {

    }

    @Override
    void executeAction(String evreZaId, int functionId, int actionId) {
        // A stored RKE already in the executing set is refused with a warning and nothing is sent.
        // An unknown function id is not tracked, but its action is still sent.
        RKE rke = findRke(evreZaId, functionId);
        if (rke != null) {
            Set<RKE> rkes = this.executingRkes.get(evreZaId);
            if (rkes == null) {
                rkes = new CopyOnWriteArraySet<>();
            }
            if (!rkes.add(rke))  {
                Logger.warn("request same executing rke action for iccoa: functionId: " + functionId);
                return;
            }
            // The current action id is set here so a later status report can rebuild the same
            // timeout token.
            rke.setCurrentActionId(actionId);
            this.executingRkes.put(evreZaId, rkes);
        }
        this.executor.submit(() -> sendAction(evreZaId, functionId, actionId));
    }

    @Override
    void reportStatuses(String evreZaId, List<RKE> statusList, OperationListener operationListener) {
        // The stored list is seeded from a copy of statusList only when none exists; later calls
        // keep the stored RKEs and their statuses.
        List<RKE> rkeList = this.rkes.get(evreZaId);
        if (CollectionUtils.isListEmpty(rkeList)) {
            rkeList = new ArrayList<>(statusList);
            this.rkes.put(evreZaId, rkeList);
        }
        // A key not recorded as enabled, whether absent or FALSE, gets an enable request and no
        // progress. ToggleOnCallback records TRUE on success, so a later call reports.
        if (Boolean.FALSE.equals(this.toggles.getOrDefault(evreZaId, Boolean.FALSE))) {
            this.executor.submit(() -> enableKey(evreZaId));
            return;
        }
        // Each incoming RKE reports the status of the stored RKE with the same string function id
        // through onProgress to this one listener. For example, stored function "3" with status 2
        // gives onProgress(key, 3, 2); incoming RKEs with no stored match are skipped.
        for (RKE rke : statusList) {
            Iterator<RKE> iterator = rkeList.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                RKE rke2 = iterator.next();
                if (TextUtils.equals(rke.getFunctionId(), rke2.getFunctionId())) {
                    operationListener.onProgress(evreZaId, rke.getFunctionIdForInt(), rke2.getStatusId());
                    break;
                }
            }
        }
    }

    /**
     * Result handler for one sent action: success arms its timeout, and an error clears the
     * timeout and reports completion.
     */
    static class ActionTimeoutCallback implements ResultCallback<Void> {

        final RkeSessionManager manager;
        final int actionId;
        final String key;
        final int functionId;

        ActionTimeoutCallback(RkeSessionManager manager, String str, int functionId, int actionId) {
            this.manager = manager;
            this.key = str;
            this.functionId = functionId;
            this.actionId = actionId;
        }

        private void notifyFailure(String str, int functionId, int actionId) {
            this.manager.notifyExecutionDone(str, functionId, actionId);
        }

        /**
         * Runs on the main thread 15000 ms after the client accepted the action unless cancelled
         * first; it removes its own token and reports the RKE as done.
         */
        private void onTimeout(String str, String str2, int functionId, int actionId) {
            Logger.warn("request rke action for iccoa key on timeout: " + str);
            this.manager.cancelTimeout(str2, str);
            this.manager.notifyExecutionDone(str2, functionId, actionId);
        }

        @Override
        public void notifyError(int i2, String str, String str2) {
        }

        @Override
        public void onResult(Void aVoid) {
            // the token doubles as the handler token so a later status report can cancel this timeout
            String str = key + functionId + actionId;
            // Cancelling first replaces any timer still pending for the same key, function and
            // action, so a repeated request keeps a single timer.
            manager.cancelTimeout(key, str);
            Map hashMap = manager.pendingTimeouts.get(key);
            if (hashMap == null) {
                hashMap = new ConcurrentHashMap(1);
            }
            hashMap.put(str, str);
            manager.pendingTimeouts.put(key, hashMap);
            manager.mainHandler.postDelayed(() -> onTimeout(str, key, functionId, actionId), str, 15000);
        }

        @Override
        public void onError(String str) {
            Logger.warn("request rke action for iccoa key on error");
            String str2 = key + functionId + actionId;
            manager.cancelTimeout(key, str2);
            // Completion is posted to the main thread, as the listener calls from status reports
            // are.
            manager.mainHandler.post(() -> notifyFailure(key, functionId, actionId));
        }
    }

    /**
     * Records the key as enabled only on success; errors leave toggles unchanged, so
     * reportStatuses will request enabling again.
     */
    static class ToggleOnCallback implements ResultCallback<Void> {

        final RkeSessionManager manager;
        final String key;

        ToggleOnCallback(RkeSessionManager manager, String str) {
            this.manager = manager;
            this.key = str;
        }

        @Override
        public void notifyError(int i2, String str, String str2) {
        }

        @Override
        public void onError(String str) {
        }

        @Override
        public void onResult(Void aVoid) {
            manager.toggles.put(key, Boolean.TRUE);
        }
    }

    /**
     * Every outcome of the delete request is ignored.
     */
    static class KeyDeleteCallback implements ResultCallback<Void> {

        KeyDeleteCallback(RkeSessionManager manager) {
        }

        @Override
        public void notifyError(int i2, String str, String str2) {
        }

        @Override
        public void onError(String str) {
        }

        @Override
        public void onResult(Void aVoid) {
        }
    }

    /**
     * Records the key as disabled only when the request succeeds, and ignores failures.
     */
    static class ToggleOffCallback implements ResultCallback<Void> {

        final String key;
        final RkeSessionManager manager;

        ToggleOffCallback(RkeSessionManager manager, String str) {
            this.manager = manager;
            this.key = str;
        }

        @Override
        public void notifyError(int i2, String str, String str2) {

        }

        @Override
        public void onError(String str) {

        }

        @Override
        public void onResult(Void aVoid) {
            manager.toggles.put(key, Boolean.FALSE);
        }
    }

    /**
     * Every outcome is ignored; used for DataListener registration.
     */
    static class SilentCallback implements ResultCallback<Void> {
        SilentCallback(RkeSessionManager manager) {
        }

        @Override
        public void notifyError(int i2, String str, String str2) {

        }

        @Override
        public void onResult(Void aVoid) {

        }

        @Override
        public void onError(String str) {

        }
    }
}
