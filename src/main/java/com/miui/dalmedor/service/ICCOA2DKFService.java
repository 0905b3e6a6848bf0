package com.miui.dalmedor.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;
import com.miui.dalmedor.entity.ServiceWhitelist;
import com.miui.dalmedor.entity.evreza.AccessControlResponseInfo;
import com.miui.dalmedor.entity.evreza.ProductList;
import com.miui.dalmedor.model.ModelBase;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.ConfigManager;
import com.miui.dalmedor.util.DateUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;
import com.dalmedor.smartcard.Coder;
import com.xiaomi.evreza.iccoa.EvreZaData;

import card.api.ApiException;
import app.carkey.AccessControlTask;
import app.carkey.ProductQueryService;
import evreza.callback.ByteResponse;
import evreza.callback.DataListenerRemote;
import evreza.callback.EvreZaCallback;
import evreza.callback.EvreZaFramework;
import evreza.callback.FileListener;
import network.RequestException;
import evreza.iccoa.EvreZaService;
import network.RequestManager;
import app.remote.ByteUtils;
import app.remote.DkfResult;
import tsm.request.CarKeyAccessCheckRequest;
import tsm.request.CarKeyListRequest;
import evreza.response.ProductInfoResponse;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lives while clients stay bound; the stub is created once in onBind, and its monitor serialises
 * binding, callback registration and client removal.
 */
public class ICCOA2DKFService extends Service {
    /**
     * Created on the first onBind and reused; it is also the lock object for bindDkf,
     * registerCallback, unregisterCallback and unbindClient, so it must be set before any of these
     * run.
     */
    private EvreZaService stub;
    /**
     * Created lazily inside bindDkf and reset to null by unbindDkf, so the next bindDkf builds a
     * new connection.
     */
    private ServiceConnection serviceConnection;
    /**
     * Framework proxy set in onServiceConnected and handed to every ServiceCall; it is not cleared
     * on disconnect, so connected is the flag to trust.
     */
    private EvreZaFramework dkfService;
    /**
     * True from onServiceConnected until a disconnect, a binding death or unbindDkf; bindDkf skips
     * binding while it is set.
     */
    private boolean connected;
    /**
     * Maps a client process id to its registered callbacks; once removals leave this map empty,
     * unbindClient releases the framework binding.
     */
    private final Map<Integer, ClientInfo> clients = new ConcurrentHashMap<>();
    /**
     * Holds, per process id, callbacks whose unregister arrived before the matching register;
     * registerCallback consumes such an entry and refuses that registration.
     */
    private final Map<Integer, Map<IBinder, EvreZaCallback>> pendingCallbacks = new ConcurrentHashMap<>();

    /**
     * Binds the framework service and blocks the calling binder thread for up to 4000 ms waiting
     * for onServiceConnected. Returns code 0 when connected; 35001 on timeout, interruption or a
     * connection that ended; and 35003 when bindService itself returns false. Everything runs
     * under the stub monitor, so concurrent callers wait for one bind attempt and then find
     * connected already set.
     */
    private ServiceResult bindDkf() {
        synchronized (stub) {
            // A live connection short-circuits, and the caller gets code 0 without a new bind.
            if (this.connected) {
                return new ServiceResult(0);
            }
            // The explicit package restricts the bind to that one app's service for this action.
            Intent intent = new Intent("com.xiaomi.evreza.iccoa.action.service");
            intent.setPackage("com.xiaomi.evreza");
            // Any of the three connection callbacks counts this down, so the await ends on
            // connect, disconnect or binding death alike; connected then tells which one happened.
            final CountDownLatch latch = new CountDownLatch(1);
            if (this.serviceConnection == null) {
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        Logger.info("ICCOA_DKFService", "dkf onServiceConnected");
                        // Every later ServiceCall uses this proxy, so it is stored before
                        // connected is set and before the waiting bindDkf is released.
                        dkfService = EvreZaFramework.Stub.asInterface(service);
                        connected = true;
                        latch.countDown();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        Logger.warn("ICCOA_DKFService", "dkf onServiceDisconnected");
                        connected = false;
                        // Each registered client callback is removed, unlinked from death
                        // notification and sent error 35001, because calls pending in the
                        // framework can no longer complete.
                        for (Map.Entry<Integer, ClientInfo> entry : clients.entrySet()) {
                            ClientInfo clientInfo = entry.getValue();
                            for (Map.Entry<IBinder, ClientDeathRecipient> callbackEntry : clientInfo.callbacks.entrySet()) {
                                ClientDeathRecipient recipient = callbackEntry.getValue();
                                clientInfo.removeCallback(callbackEntry.getKey());

                                try {
                                    recipient.callback.onError(new DkfResult(35001).toString());
                                } catch (RemoteException e) {
                                    Logger.warn("client-side has been lost", e);
                                    // A failed onError ends the loop over this client's callbacks
                                    // only; the remaining clients are still notified.
                                    break;
                                }
                            }
                        }

                        // All client records are dropped and the connection is released, so the
                        // next dispatched call binds from scratch.
                        clients.clear();
                        unbindDkf();
                        latch.countDown();
                    }

                    @Override
                    public void onBindingDied(ComponentName name) {
                        Logger.warn("ICCOA_DKFService", "dkf onBindingDied");
                        // Unlike a disconnect, this keeps the client records and drops only the
                        // binding.
                        connected = false;
                        unbindDkf();
                        latch.countDown();
                    }
                };
            }
            boolean isBind = false;
            // Starts at 35001, so any path that does not reach a confirmed connection reports
            // failure.
            int resultCode = 35001;
            isBind = this.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            if (isBind) {
                try {
                    boolean await = latch.await(4000L, TimeUnit.MILLISECONDS);
                    if (!await) {
                        resultCode = 35001;
                        Logger.info("ICCOA_DKFService", "bind dkf service timeout");
                    } else {
                        resultCode = 0;
                    }
                    // Disconnect and binding death also release the latch, so a timely await alone
                    // does not prove success; connected decides.
                    if (!connected) {
                        resultCode = 35001;
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so code further up the thread can still see it.
                    Thread.currentThread().interrupt();
                    resultCode = 35001;
                    Logger.info("ICCOA_DKFService", "guardBind interruptedException");
                }
            } else {
                // bindService returned false, meaning the system did not start the binding; this
                // is reported as 35003.
                resultCode = 35003;
            }
            Logger.info("ICCOA_DKFService", "bindService DKF isBind = " + isBind + ", isConnected = " + connected + ", resultCode = " + resultCode);
            return new ServiceResult(resultCode);
        }
    }

    /**
     * Adds the binder to the pid's pending map and creates that map on first use; a second
     * unregister for the same binder overwrites the earlier entry. Callers hold the stub monitor,
     * so registerCallback cannot race this get-then-put pair.
     */
    private void storePendingCallback(int pid, IBinder binder, EvreZaCallback callback) {
        Map<IBinder, EvreZaCallback> binderEvreZaCallbackMap = pendingCallbacks.get(pid);
        if (binderEvreZaCallbackMap == null) {
            binderEvreZaCallbackMap = new ConcurrentHashMap<>();
        }

        binderEvreZaCallbackMap.put(binder, callback);
        pendingCallbacks.put(pid, binderEvreZaCallbackMap);
    }

    /**
     * Registers the callback under the caller's pid and links it to death. Returns false without
     * registering when an unregister for this exact binder was stored earlier. The pending entry
     * is then consumed and dispatchCallWithService returns silently, so the out-of-order pair
     * cancels out. Example: unregister(B) from pid 100 arrives first and stores {100:{B}}; the
     * next register(B) removes B, drops pid 100's now empty map and returns false.
     */
    private boolean registerCallback(EvreZaCallback callback) {
        synchronized (stub) {
            // Read on the incoming binder thread, before any thread hop, so this is the client's
            // pid.
            int pid = Binder.getCallingPid();
            IBinder binder = callback.asBinder();
            Logger.debug("ICCOA_DKFService", "register: binder " + binder + " pid: " + pid + " callback: " + callback);
            if (pendingCallbacks.containsKey(pid)) {
                Map<IBinder, EvreZaCallback> binderEvreZaCallbackMap = pendingCallbacks.get(pid);
                if (binderEvreZaCallbackMap != null && binderEvreZaCallbackMap.containsKey(binder)) {
                    Logger.warn("ICCOA_DKFService", "register: binder " + binder + " pid: " + pid + ", callback will remove");
                    binderEvreZaCallbackMap.remove(binder);
                    if (binderEvreZaCallbackMap.isEmpty()) {
                        pendingCallbacks.remove(pid);
                    }
                    return false;
                }
            }
            ClientInfo clientInfo = null;
            // There is one ClientInfo per pid; later callbacks from the same process join it.
            if (clients.containsKey(pid)) {
                clientInfo = clients.get(pid);
            } else {
                clientInfo = new ClientInfo(pid);
                clients.put(pid, clientInfo);
            }
            if (clientInfo != null) {
                // addCallback replaces any earlier registration of the same binder, so repeated
                // calls keep one death link per binder.
                clientInfo.addCallback(callback);
                Logger.debug("ICCOA_DKFService", "register: binder " + binder + " pid: " + pid + " count " + clientInfo.getCallbackCount());
                return true;
            }

            return false;
        }
    }

    /**
     * Releases the framework binding once and nulls the connection, which makes a second call a
     * no-op; exceptions from unbindService are logged and swallowed.
     */
    private void unbindDkf() {
        try {
            if (serviceConnection != null) {
                Logger.info("ICCOA_DKFService", "unbind DKF service");
                unbindService(serviceConnection);
                serviceConnection = null;
                this.connected = false;
            }
        } catch (Exception e) {
            Logger.error("ICCOA_DKFService", "dkf unbind occur exception:" + e);
        }
    }

    /**
     * Removes the caller's callback. When it was the process's last callback, the client record
     * goes, and the framework is unbound if no clients remain. An unknown callback is parked in
     * pendingCallbacks, so a later register of the same binder is refused.
     */
    private void unregisterCallback(EvreZaCallback callback) {
        synchronized (stub) {
            int pid = Binder.getCallingPid();
            IBinder binder = null;
            if (callback != null) {
                binder = callback.asBinder();
            }
            Logger.debug("ICCOA_DKFService", "unregister pid: " + pid + " binder: " + binder + " callback: " + callback);
            // A null callback has no binder to key on, so nothing is recorded.
            if (binder == null) {
                return;
            }
            if (clients.containsKey(pid)) {
                ClientInfo clientInfo = clients.get(pid);
                if (clientInfo != null) {
                    boolean isSuccess = clientInfo.removeCallback(binder);
                    if (isSuccess) {
                        // With the process's last callback gone, unbindClient drops the pid and
                        // may release the framework binding.
                        if (clientInfo.getCallbackCount() == 0) {
                            clientInfo.unbindClient();
                        }
                        Logger.debug("ICCOA_DKFService", "unregister: pid: " + pid + " count " + clientInfo.getCallbackCount());
                    } else {
                        storePendingCallback(pid, binder, callback);
                        Logger.warn("ICCOA_DKFService", "unregister: pid: " + pid + " , no callback in client");
                    }
                }
            } else {
                // unregister may arrive before register, so remember [pid, binder, callback]
                storePendingCallback(pid, binder, callback);
                Logger.warn("ICCOA_DKFService", "unregister: pid: " + pid + " , no clientInfo");
            }
        }
    }

    /**
     * Returns the same stub for every bind, so all clients share one ServiceStub.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        if (this.stub == null) {
            this.stub = new ServiceStub(this, getApplicationContext());
        }

        Logger.debug("ICCOA_DKFService", "tsm dkf onBind " + this.stub);
        return this.stub.asBinder();
    }

    @Override
    public void onDestroy() {
        Logger.info("ICCOA_DKFService", "onDestroy");
        // Drops pending unregisters before the binding goes; client records stay with the
        // instance.
        pendingCallbacks.clear();
        unbindDkf();
        super.onDestroy();
    }

    /**
     * Ties one client callback to its pid and removes it when the client process dies, so dead
     * callbacks do not keep the framework bound.
     */
    private final class ClientDeathRecipient implements IBinder.DeathRecipient {
        private final int pid;
        private final EvreZaCallback callback;

        ClientDeathRecipient(int pid, EvreZaCallback callback) {
            this.pid = pid;
            this.callback = callback;
        }

        /**
         * A failure to link, such as a binder that is already dead, is only logged; the callback
         * is still stored by addCallback.
         */
        private void linkDeath() {
            try {
                this.callback.asBinder().linkToDeath(this, 0);
            } catch (Exception e) {
                Logger.error("ICCOA_DKFService", "linkToDeath error: " + e);
            }
        }

        /**
         * Called from removeCallback; flag 0 matches the flag used in linkDeath.
         */
        private void unlinkDeath() {
            callback.asBinder().unlinkToDeath(this, 0);
        }

        @Override
        public void binderDied() {
            Logger.debug("client: " + pid + " died");
            ClientInfo clientInfo = clients.get(this.pid);
            if (clientInfo != null) {
                clientInfo.removeCallback(this.callback.asBinder());
                if (clientInfo.getCallbackCount() == 0) {
                    clientInfo.unbindClient();
                }
            }
        }
    }

    /**
     * Holds one client process's callbacks, keyed by binder, each with its own death recipient.
     */
    private final class ClientInfo {
        private final int pid;
        private final Map<IBinder, ClientDeathRecipient> callbacks;

        public ClientInfo(int pid) {
            this.pid = pid;
            this.callbacks = new ConcurrentHashMap<>();
        }

        /**
         * Removes any earlier entry for the same binder first, so its old death link is undone
         * before the new one is made.
         */
        public void addCallback(EvreZaCallback callback) {
            IBinder binder = callback.asBinder();
            removeCallback(binder);
            ClientDeathRecipient recipient = new ClientDeathRecipient(this.pid, callback);
            recipient.linkDeath();
            callbacks.put(binder, recipient);
        }

        /**
         * Drops this pid from clients and pendingCallbacks, and unbinds the framework when this
         * was the last client. Does nothing when clients is already empty, which covers a call
         * after onServiceDisconnected has cleared everything.
         */
        public void unbindClient() {
            Logger.debug("client: " + pid + " is unbind");
            synchronized (ICCOA2DKFService.this.stub) {
                if (!ICCOA2DKFService.this.clients.isEmpty()) {
                    ICCOA2DKFService.this.clients.remove(this.pid);
                    ICCOA2DKFService.this.pendingCallbacks.remove(this.pid);
                    if (ICCOA2DKFService.this.clients.isEmpty()) {
                        ICCOA2DKFService.this.unbindDkf();
                    }
                }
            }
        }

        public int getCallbackCount() {
            return callbacks.size();
        }

        /**
         * Returns true only when this binder was registered; unregisterCallback treats false as a
         * reason to park the request as pending.
         */
        public boolean removeCallback(IBinder binder) {
            ClientDeathRecipient recipient = callbacks.remove(binder);
            if (recipient != null) {
                recipient.unlinkDeath();
                return true;
            }
            return false;
        }
    }

    /**
     * A deferred framework call, run by dispatchCallWithService once the checks and binding have
     * passed; targetPkg is the caller's package name.
     */
    private interface ServiceCall {
        void invoke(EvreZaFramework dkfProxy, String targetPkg) throws RemoteException;
    }

    /**
     * Binder stub for the service. It holds the service through a weak reference, so each path
     * that needs the service handles its loss by answering 35001 or by returning.
     */
    static class ServiceStub extends EvreZaService.EvreZaServiceStub {
        private final WeakReference<ICCOA2DKFService> serviceRef;
        /**
         * The application context, used for preferences, package lookups and server requests.
         */
        private final Context context;
        public ServiceStub(ICCOA2DKFService service, Context context) {
            serviceRef = new WeakReference<>(service);
            this.context = context;
        }

        /**
         * Most stub methods follow this pattern: log, wrap the framework call in a ServiceCall and
         * dispatch with checked false, so the caller's signature is verified first.
         */
        @Override
        public void sendCommand(byte[] keyId, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method queryVehicleConnectionStatus");
            ServiceCall action = (dkf, pkg) -> invokeQueryVehicleConnectionStatus(keyId, callback, dkf, pkg);
            dispatchCall(callback, action, false);
        }

        @Override
        public void sendRaw(byte[] keyId, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method getKeyPassiveEntryStatus");
            dispatchCall(callback, (dkf, pkg) -> invokeGetKeyPassiveEntryStatus(keyId, callback, dkf, pkg), false);
        }

        @Override
        public void sendWithResponse(byte[] keyId, ByteResponse callback, EvreZaCallback evreZaCallback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method registerVehicleStatusListener");
            dispatchCall(evreZaCallback, (dkf, pkg) -> invokeRegisterVehicleStatusListener(keyId, callback, evreZaCallback, dkf, pkg), false);
        }

        @Override
        public void exchangeSizedData(byte[] vehicleId, int index, int length, byte[] payload, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method consecutiveRkeAction");
            dispatchCall(callback, (dkf, pkg) -> invokeConsecutiveRkeAction(vehicleId, index, length, payload, callback, dkf, pkg), false);
        }

        @Override
        public void sendToggle(byte[] keyId, boolean flag, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method registerVehicleStatus");
            dispatchCall(callback, (dkf, pkg) -> invokeRegisterVehicleStatus(keyId, flag, callback, dkf, pkg), false);
        }

        @Override
        public void sendPair(byte[] vehicleId, byte[] keyId, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method getEvreZaInfo");
            ServiceCall action = (dkf, pkg) -> invokeGetEvreZaInfo(keyId, callback, dkf, pkg);
            dispatchCall(callback, action, false);
        }

        @Override
        public void sendEcho(byte[] keyId, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method unregisterKeyChangeEventListener");
            dispatchCall(callback, (dkf, pkg) -> invokeUnregisterKeyChangeEventListener(keyId, callback, dkf, pkg), false);
        }

        @Override
        public void sendWithListener(byte[] keyId, DataListenerRemote listener, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method registerKeyChangeEventListener");
            dispatchCall(callback, (dkf, pkg) -> invokeRegisterKeyChangeEventListener(keyId, listener, callback, dkf, pkg), false);
        }

        @Override
        public void sendIndexedData(byte[] keyId, int index, byte[] data, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method writeMailbox");
            dispatchCall(callback, (dkf, pkg) -> invokeWriteMailbox(keyId, index, data, callback, dkf, pkg), false);
        }

        @Override
        public void sendDataWithFlag(byte[] keyId, boolean flag, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method setKeyPassiveEntryStatus");
            dispatchCall(callback, (dkf, pkg) -> invokeSetKeyPassiveEntryStatus(keyId, flag, callback, dkf, pkg), false);
        }

        @Override
        public void sendBlob(byte[] vehicleId, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method getKeyBleDisabled");
            dispatchCall(callback, (dkf, pkg) -> invokeGetKeyBleDisabled(vehicleId, callback, dkf, pkg), false);
        }

        @Override
        public void sendSignal(byte[] keyId, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method getKeyBleAuthStatus");
            dispatchCall(callback, (dkf, pkg) -> invokeGetKeyBleAuthStatus(keyId, callback, dkf, pkg), false);
        }

        @Override
        public void sendRange(byte[] vehicleId, int index, int length, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method requestRkeAction");
            dispatchCall(callback, (dkf, pkg) -> invokeRequestRkeAction(vehicleId, index, length, callback, dkf, pkg), false);
        }

        @Override
        public void readRange(byte[] keyId, int start, int length, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method readMailbox");
            dispatchCall(callback, (dkf, pkg) -> invokeReadMailbox(keyId, start, length, callback, dkf, pkg), false);
        }

        @Override
        public void sendPayload(byte[] keyId, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method unregisterVehicleStatusListener");
            dispatchCall(callback, (dkf, pkg) -> invokeUnregisterVehicleStatusListener(keyId, callback, dkf, pkg), false);
        }

        @Override
        public void sendPairWithFlag(byte[] vehicleId, byte[] data, boolean flag, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method notifyVehicleProprietaryData");
            ServiceCall action = (dkf, pkg) -> invokeNotifyVehicleProprietaryData(vehicleId, data, flag, callback, dkf, pkg);
            dispatchCall(callback, action, false);
        }

        @Override
        public void transmitBlobs(byte[] vehicleId, byte[] data, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method requestVehicleProprietaryData");
            dispatchCall(callback, (dkf, pkg) -> invokeRequestVehicleProprietaryData(vehicleId, data, callback, dkf, pkg), false);
        }

        @Override
        public void transmitPair(byte[] vehicleId, byte[] data, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method requestSignature");
            dispatchCall(callback, (dkf, pkg) -> invokeRequestSignature(vehicleId, data, callback, dkf, pkg), false);
        }

        @Override
        public void processIntArray(byte[] keyId, int[] array, boolean enable, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method requestVehicleStatus");
            dispatchCall(callback, (dkf, pkg) -> invokeRequestVehicleStatus(keyId, array, enable, callback, dkf, pkg), false);
        }

        @Override
        public void bindService2(FileListener listener, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method getFile");
            ServiceCall action = (dkf, pkg) -> invokeGetFile(listener, callback, dkf, pkg);
            dispatchCall(callback, action, false);
        }

        /**
         * Type 2 is answered from local preferences without binding the framework, because
         * autoBind true skips bindDkf; any other type goes to the framework's queryByType along
         * with the text.
         */
        @Override
        public void queryByCode(int type, String text, EvreZaCallback evreZaCallback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method putData");
            if (isDataPutRequest(type)) {
                dispatchCallWithService(evreZaCallback, (dkf, pkg) -> invokePutDataToTsm(type, evreZaCallback, dkf, pkg), false, true);
            } else {
                dispatchCall(evreZaCallback, (dkf, pkg) -> invokePutDataToDkf(type, text, evreZaCallback, dkf, pkg), false);
            }
        }

        @Override
        public void sendFlagged(byte[] keyId, boolean flag, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method setKeyBleDisabled");
            ServiceCall action = (dkf, pkg) -> invokeSetKeyBleDisabled(keyId, flag, callback, dkf, pkg);
            dispatchCall(callback, action, false);
        }

        /**
         * Requires a logged-in account first; without one, error 35007 is sent before any
         * signature check or binding.
         */
        @Override
        public void registerCallback(EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method getServiceStatus");
            if (!AppEnvironment.checkLoggedIn(context)) {
                callback.onError(new DkfResult(35007).toString());
                return;
            }
            dispatchCall(callback, (dkf, pkg) -> invokeGetServiceStatus(callback, dkf, pkg), false);
        }

        /**
         * Not routed through dispatchCall, so unregistration involves no signature check and no
         * binding.
         */
        @Override
        public void unregisterCallback(EvreZaCallback callback) {
            ICCOA2DKFService service = serviceRef.get();
            if (service == null) {
                Logger.info("ICCOA_DKFService", "collect service due to gc in unbind service");
                return;
            }
            service.unregisterCallback(callback);
        }

        /**
         * Answers locally from a fixed set of four feature strings, with false for null or empty;
         * the framework is not consulted.
         */
        @Override
        public boolean hasFeature(String methodType) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method getMethodFeature, param: " + methodType);
            if (TextUtils.isEmpty(methodType)) {
                return false;
            }
            switch (methodType) {
                case "USER.AGREEMENT.API":
                case "2.0.2.API":
                case "2.0.3.API":
                case "LOG.API":
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Builds a bit mask of allowed abilities for one key from two server access checks. The
         * scene follows requestId (issue, share, or empty otherwise), and the first check must
         * pass. The mask then gets 4 for share or 8 for issue, plus 2 when logged in, and a
         * passing BLE check adds 1. Example: share while logged in, with both checks passing,
         * gives 4 | 2 | 1 = 7. A failed check answers 20010, a RequestException 35008 and an
         * IOException 20012.
         */
        @Override
        public void updateCredentials(byte[] evreZaId, String operation, String requestId, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method getServiceFeature");
            if (rejectIfNotAllowed(callback)) {
                return;
            }
            boolean isLogin = AppEnvironment.checkLoggedIn(context);
            AccessControlTask evrezaRequestProxy = ModelBase.createInstance(context, AccessControlTask.class);
            // The resource id has the form ICCOA_V2_<hex of key id>_<operation>; the same id is
            // used for both checks.
            String uniId = "ICCOA_V2_" + Coder.bytesToHexString(evreZaId) + "_" + operation;
            String scene = "";
            switch (requestId) {
                case "issue":
                    scene = "ISSUE";
                    break;
                case "share":
                    scene = "CAR_KEY_SHARE";
                    break;
            }
            int mask = 0;
            try {
                if (!evrezaRequestProxy.verifyAccess(scene, uniId).isSuccess()) {
                    callback.onError(new DkfResult(20010).toString());
                    return;
                }
                switch (requestId) {
                    case "share":
                        mask = 4;
                        break;
                    case "issue":
                        mask = 8;
                        break;
                }
                if (isLogin) {
                    mask = mask | 0x2;
                }
            } catch (RequestException e) {
                callback.onError(new DkfResult(35008).toString());
                return;
            } catch (IOException e) {
                callback.onError(new DkfResult(20012).toString());
                return;
            } finally {
                // Release runs whether the first check passed, failed or threw.
                evrezaRequestProxy.release();
            }
            try {
                if (evrezaRequestProxy.verifyAccess("BLE", uniId).isSuccess()) {
                    Bundle result = new Bundle();
                    result.putInt("data", mask | 0x1);
                    callback.onResult(result);
                } else {
                    callback.onError(new DkfResult(20010).toString());
                }
            } catch (RequestException e) {
                callback.onError(new DkfResult(35008).toString());
            } catch (IOException e) {
                callback.onError(new DkfResult(20012).toString());
            } finally {
                evrezaRequestProxy.release();
            }
        }

        /**
         * Deletes the key through invokeTerminateEvreZa, which removes the local card record with
         * retries before notifying the framework.
         */
        @Override
        public void requestWithBundle(String uri, EvreZaCallback callback, Bundle extras) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method terminateEvreZa");
            ServiceCall action = (dkf, pkg) -> invokeTerminateEvreZa(uri, extras, callback, dkf, pkg);
            dispatchCall(callback, action, false);
        }

        @Override
        public void submitKeyRecord(String session, byte[] ownerKey, String keyId, String uniId, List<String> travelMode,
                                        byte[] vehicleIdentifier, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method createEvreZa");
            ServiceCall action = (dkf, pkg) -> invokeCreateEvreZa(session, ownerKey, keyId, uniId, travelMode, vehicleIdentifier, callback, dkf, pkg);
            dispatchCall(callback, action, false);
        }

        /**
         * Besides the signature check, this needs the permission flag read by
         * PreferenceUtils.isAllowed; without it the caller gets 20022.
         */
        @Override
        public void submitKeyWithBundle(String ownerKey, byte[] keyId, String uniId, String fromUniId, String travelMode,
                                        List<String> accessControlInfo, Bundle extras, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method confirmEvreZaSharingWithoutUI");
            ServiceCall action = (dkf, pkg) -> invokeConfirmEvreZaSharingWithoutUI(keyId, travelMode, callback, ownerKey, uniId, fromUniId, accessControlInfo, extras, dkf, pkg);
            dispatchCallIfPermitted(callback, action, false, false);
        }

        /**
         * Gated like submitKeyWithBundle. The arguments are reordered for
         * invokeCreateEvreZaWithoutUI: ownerKey becomes its vehicleId, uniId its controlProtocol,
         * session its reason, keyId its name, travelMode its shareUniids and vehicleIdentifier its
         * extObject.
         */
        @Override
        public void registerKeyData(String session, byte[] ownerKey, String keyId, String uniId, List<String> travelMode,
                                    byte[] vehicleIdentifier, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method createEvreZaWithoutUI");
            ServiceCall action = (dkf, pkg) -> invokeCreateEvreZaWithoutUI(ownerKey, uniId, callback, session, keyId, travelMode, vehicleIdentifier, dkf, pkg);
            dispatchCallIfPermitted(callback, action, false, false);
        }

        /**
         * The ownerKey string lands in the first parameter of invokeShareEvreZaWithExtra and is
         * parsed there as a local end time.
         */
        @Override
        public void applyParamsWithBundle(byte[] keyId, String requestId, String ownerKey, String uniId, int durationSec, String travelMode,
                                          Bundle extras, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method shareEvreZa with extra params");
            ServiceCall action = (dkf, pkg) -> invokeShareEvreZaWithExtra(ownerKey, keyId, requestId, uniId, durationSec, travelMode, callback, extras, dkf, pkg);
            dispatchCall(callback, action, false);
        }

        @Override
        public void submitKeyData(String session, byte[] ownerKey, String keyId, String uniId, String travelMode,
                                  List<String> accessControlInfo, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method confirmEvreZaSharing");
            ServiceCall action = (dkf, pkg) -> invokeConfirmEvreZaSharing(session, ownerKey, keyId, uniId, travelMode, accessControlInfo, callback, dkf, pkg);
            dispatchCall(callback, action, false);
        }

        @Override
        public void applyParams(byte[] ownerKey, String keyId, String uniId, String fromUniId, int duration, String travelMode,
                                EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method shareEvreZa");
            ServiceCall action = (dkf, pkg) -> invokeShareEvreZa(ownerKey, keyId, uniId, fromUniId, duration, travelMode, callback, dkf, pkg);
            dispatchCall(callback, action, false);
        }

        @Override
        public void registerKeyWithBundle(String session, byte[] ownerKey, String keyId, String uniId, String travelMode,
                                              List<String> accessControlInfo, Bundle extras, EvreZaCallback callback) throws RemoteException {
            Logger.info("ICCOA_DKFService", "call method confirmEvreZaSharing with extra");
            ServiceCall action = (dkf, pkg) -> invokeConfirmEvreZaSharingWithExtra(session, ownerKey, keyId, uniId, travelMode, accessControlInfo, callback, extras, dkf, pkg);
            dispatchCall(callback, action, false);
        }

        /**
         * Plain forwards like this one pass their arguments through unchanged, and the framework
         * answers the caller's callback directly.
         */
        private static void invokeRequestVehicleProprietaryData(byte[] vehicleId, byte[] proprietaryData, EvreZaCallback callback,
                                                         EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method requestVehicleProprietaryData call");
            dkfProxy.process(vehicleId, proprietaryData, callback);
        }

        private static void invokeRequestVehicleStatus(byte[] vehicleId, int[] rsu, boolean status, EvreZaCallback callback,
                                                       EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method requestVehicleStatus call");
            dkfProxy.updateItems(vehicleId, rsu, status, targetPkg, callback);
        }

        private static void invokeSetKeyBleDisabled(byte[] vehicleId, boolean status, EvreZaCallback callback,
                                             EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method setKeyBleDisabled call");
            dkfProxy.setFlag(vehicleId, status, callback);
        }

        /**
         * Version-gated: the framework must report version 1 or higher, otherwise the caller gets
         * 35003 and the call is not made. queryDkfVersion blocks until the framework answers.
         */
        private void invokeSetKeyPassiveEntryStatus(byte[] vehicleId, boolean flag, EvreZaCallback callback,
                                                        EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method setKeyPassiveEntryStatus call");
            int version = queryDkfVersion(dkfProxy);
            if (version >= 1) {
                dkfProxy.setSecureMode(vehicleId, flag, callback);
            } else {
                callback.onError(new DkfResult(35003).toString());
            }
        }

        private static void invokeShareEvreZa(byte[] vehicleId, String reason, String name,
                                                  String extra, int expire, String budget,
                                                  EvreZaCallback callback, EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method shareEvreZa call");
            dkfProxy.requestAccess(vehicleId, reason, name, extra, expire, budget, callback);
        }

        /**
         * Parses the first argument as a yyyy-MM-dd HH:mm:ss time in the device zone and sends it
         * on, converted to UTC, in the same format. Example: with the device at UTC+8, 10:00:00 on
         * a given day becomes 02:00:00 on the same day. A string in another format makes
         * LocalDateTime.parse throw DateTimeParseException.
         */
        private static void invokeShareEvreZaWithExtra(String reason, byte[] vehicleId, String name, String extra,
                                                    int expire, String budget, EvreZaCallback callback,
                                                    Bundle bundle, EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method shareEvreZa call");
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            LocalDateTime localDateTime = LocalDateTime.parse(reason, dtf);

            // the end time is given in local time and passed on in UTC
            ZonedDateTime shanghaiZonedDateTime = localDateTime.atZone(ZoneId.systemDefault());
            ZonedDateTime utcZonedDateTime = shanghaiZonedDateTime.withZoneSameInstant(ZoneId.of("UTC"));
            LocalDateTime accessRevisedEndTime = utcZonedDateTime.toLocalDateTime();
            String format = accessRevisedEndTime.format(dtf);
            dkfProxy.startAccess(vehicleId, name, format, extra, expire, budget, callback, bundle);
        }

        /**
         * Deletes the local card record for the key id, then tells the framework through
         * queryByType 8193 with a keyId JSON object. Once the deletion has succeeded, the caller
         * always gets a success result, whether the framework accepts or rejects or the JSON
         * cannot be built. A failed deletion returns that deletion's own code and message.
         */
        private void invokeTerminateEvreZa(String reason, Bundle extra, EvreZaCallback callback,
                                               EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            // When no account is logged in, the caller is answered with 35007.
            if (!AppEnvironment.checkLoggedIn(context)) {
                callback.onError(new DkfResult(35007).toString());
                return;
            }
            CardInfoManager cardInfoManager = CardInfoManager.getInstance(context);
            // An unknown key id still gets a minimal card object carrying only the key id, so
            // deleteCard is tried for it.
            CardInfo info = cardInfoManager.getCardInfo(reason);
            if (info == null) {
                ICCOACarKeyCardInfo keyCardInfo = new ICCOACarKeyCardInfo();
                info = keyCardInfo;
                keyCardInfo.setKeyId(reason);
            }
            ServiceResult deleteResult = null;
            // Makes up to three attempts with sleeps of 0, 2500 and 5000 ms before them, so the
            // binder thread can be held for about 7.5 s plus request time. The loop always runs at
            // least once, so deleteResult is set afterwards.
            for (int i = 0; i < 3; i++) {
                try {
                    Thread.sleep(2500L * i);
                } catch (Exception e) {
                    // An interruption restores the flag and aborts the call as a RemoteException.
                    Thread.currentThread().interrupt();
                    throw new RemoteException();
                }
                deleteResult = cardInfoManager.deleteCard(info, extra);
                if (deleteResult.isSuccess()) {
                    break;
                }
            }
            if (deleteResult.isSuccess()) {
                JSONObject keyInfoData = new JSONObject();
                try {
                    keyInfoData.put("keyId", reason);

                    // The framework's answer does not change the outcome; both branches report
                    // success because the card is already deleted locally.
                    dkfProxy.queryByType(8193, keyInfoData.toString(), new EvreZaCallback.Stub() {
                        @Override
                        public void onResult(Bundle bundle) throws RemoteException {
                            Logger.info("ICCOA_DKFService", "call method putData call success");
                            Bundle result = new Bundle();
                            result.putString("data", new DkfResult(0, "").toString());
                            callback.onResult(result);
                        }

                        @Override
                        public void onError(String s) throws RemoteException {
                            Logger.info("ICCOA_DKFService", "call method putData call " + s);
                            Bundle result = new Bundle();
                            result.putString("data", new DkfResult(0, "").toString());
                            callback.onResult(result);
                        }
                    });
                } catch (JSONException e) {
                    Bundle result = new Bundle();
                    result.putString("data", new DkfResult(0, "").toString());
                    callback.onResult(result);
                }
            } else {
                callback.onError(new DkfResult(deleteResult.code, deleteResult.message).toString());
            }
        }

        private static void invokeUnregisterKeyChangeEventListener(byte[] vehicleId, EvreZaCallback callback,
                                                            EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method unregisterKeyChangeEventListener call");
            dkfProxy.getInfo(vehicleId, targetPkg, callback);
        }

        private static void invokeUnregisterVehicleStatusListener(byte[] vehicleId, EvreZaCallback callback,
                                                           EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method unregisterVehicleStatusListener call");
            dkfProxy.removeItem(vehicleId, targetPkg, callback);
        }

        /**
         * Needs a framework version above 3, that is 4 or later.
         */
        private void invokeWriteMailbox(byte[] vehicleId, int keyId, byte[] extObject, EvreZaCallback callback,
                                        EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method writeMailbox call");
            int version = queryDkfVersion(dkfProxy);
            if (version > 3) {
                dkfProxy.applyConfig(vehicleId, keyId, extObject, callback);
            } else {
                callback.onError(new DkfResult(35003).toString());
            }
        }

        private static void invokeRegisterVehicleStatusListener(byte[] vehicleId, ByteResponse extMethodSessionCompany,
                                                         EvreZaCallback callback, EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method registerVehicleStatusListener call");
            dkfProxy.bindListener(vehicleId, extMethodSessionCompany, targetPkg, callback);
        }

        private static void invokeRegisterVehicleStatus(byte[] authType, boolean proofType, EvreZaCallback callback,
                                                 EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method registerVehicleStatus call");
            dkfProxy.setOption(authType, proofType, targetPkg, callback);
        }

        private static void invokeRequestRkeAction(byte[] vehicleId, int rkeActionType, int reason, EvreZaCallback callback,
                                                   EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method requestRkeAction call");
            dkfProxy.writeRecord(vehicleId, rkeActionType, reason, targetPkg, callback);
        }

        private static void invokeRequestSignature(byte[] vehicleId, byte[] signature, EvreZaCallback callback,
                                            EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method requestSignature call");
            dkfProxy.sendData(vehicleId, signature, callback);
        }

        /**
         * Version 1 or later uses the callback-based sendSecure. Older frameworks get sendPacket,
         * and the caller receives an empty result right after sendPacket returns.
         */
        private void invokeConsecutiveRkeAction(byte[] vehicleId, int action, int charging, byte[] securetLevel,
                                                EvreZaCallback callback, EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method consecutiveRkeAction call");
            int version = queryDkfVersion(dkfProxy);
            if (version >= 1) {
                dkfProxy.sendSecure(vehicleId, action, charging, securetLevel, targetPkg, callback);
            } else {
                dkfProxy.sendPacket(vehicleId, action, charging, securetLevel, targetPkg);
                callback.onResult(new Bundle());
            }
        }

        private static void invokeCreateEvreZa(String reason, byte[] vehicleId, String name, String extra,
                                            List<String> shareUniids, byte[] extObject,
                                            EvreZaCallback callback, EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method createEvreZa call");
            dkfProxy.syncKeys(reason, vehicleId, name, extra, shareUniids, extObject, callback);
        }

        /**
         * Runs the ISSUE access check on the server first; on rejection, checkAccessControl has
         * already answered the caller. On success, the data parcel of the framework result is
         * re-read, given the reason as its name, and the bundle is passed on. The vehicle id is
         * also stored as an OEM id on a new card record. A missing parcel becomes 20000.
         */
        private void invokeCreateEvreZaWithoutUI(byte[] vehicleId, String controlProtocol, EvreZaCallback callback,
                                                     String reason, String name, List<String> shareUniids, byte[] extObject,
                                                     EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method createEvreZaWithoutUI call");
            if (checkAccessControl("ISSUE", vehicleId, controlProtocol, callback)) {
                return;
            }
            dkfProxy.syncKeys(reason, vehicleId, name, controlProtocol, shareUniids, extObject,
                    new EvreZaCallback.Stub() {
                        @Override
                        public void onResult(Bundle bundle) throws RemoteException {
                            // The class loader lets the bundle unmarshal the parcel class.
                            bundle.setClassLoader(getClass().getClassLoader());
                            com.miui.dalmedor.evreza.iccoa2.api.EvreZaData parceData = ByteUtils.parseParcelable(bundle.getParcelable("data"),
                                    com.miui.dalmedor.evreza.iccoa2.api.EvreZaData.CREATOR);
                            if (parceData != null) {
                                updateVehicleOemId(vehicleId);
                                parceData.setName(reason);
                                bundle.putParcelable("data", parceData);
                                callback.onResult(bundle);
                            } else {
                                callback.onError(new DkfResult(20000).toString());
                            }
                        }

                        @Override
                        public void onError(String error) throws RemoteException {
                            callback.onError(error);
                        }
                    });
        }

        /**
         * Builds the caller's key list from the server, then merges it with what the framework
         * reports. Without a vehicle id, the caller package is mapped to an OEM id and the list is
         * queried by that id; otherwise it is queried by the hex key id. A server error that comes
         * with a response goes straight back as 36001 with its description and code. An exception
         * or a missing response only sets hasError, and the merge still runs with whatever was
         * collected.
         */
        private void invokeGetEvreZaInfo(byte[] vehicleId, EvreZaCallback callback, EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method getEvreZaInfo call");
            List<ICCOACarKeyCardInfo> remoteCarKeyList = new ArrayList<>();
            boolean hasError = false;
            byte[] vehicleOemId = null;
            if (vehicleId == null) {
                try {
                    // Only this branch sets vehicleOemId; when a vehicle id is given, it stays
                    // null in the call to verifyKey.
                    ServiceResult result = getOemIdForPackage(targetPkg);
                    if (result.isSuccess()) {
                        Object[] objects = result.data;
                        String oemId = "";
                        if (objects != null && objects.length > 0) {
                            oemId = (String) objects[0];
                        }
                        // With no OEM id for this package, the caller is refused with 20010.
                        if (!TextUtils.isEmpty(oemId)) {
                            vehicleOemId = Coder.hexStringToBytes(oemId);
                        } else {
                            callback.onError(new DkfResult(20010).toString());
                            return;
                        }
                        Map<String, String> params = new HashMap<>();
                        params.put("iccoaV2VehicleOEMId", oemId);
                        CarKeyListRequest request = new CarKeyListRequest(context, "ICCOA_V2", params);
                        CarKeyListRequest.CarKeyListResponse response =
                                RequestManager.getInstance(context).submit(request).getResponse();
                        // Success is read from the request object, while error details come from
                        // the response.
                        if (request.isSuccess()) {
                            remoteCarKeyList.addAll(response.getData().getIccoaKeys());
                        } else {
                            if (response != null) {
                                callback.onError(new DkfResult(36001,
                                        response.getErrorDesc(), Integer.valueOf(response.getErrorCode())).toString());
                                return;
                            }
                            hasError = true;
                        }
                    } else {
                        callback.onError(new DkfResult(result.code).toString());
                        return;
                    }
                } catch (Exception e) {
                    Logger.warn("IOException when get car key list, ", e);
                    hasError = true;
                }
            } else {
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("iccoaV2KeyId", Coder.bytesToHexString(vehicleId));
                    CarKeyListRequest request = new CarKeyListRequest(context, "ICCOA_V2", params);
                    CarKeyListRequest.CarKeyListResponse response =
                            RequestManager.getInstance(context).submit(request).getResponse();
                    if (request.isSuccess()) {
                        remoteCarKeyList.addAll(response.getData().getIccoaKeys());
                    } else {
                        if (response != null) {
                            callback.onError(new DkfResult(36001,
                                    response.getErrorDesc(), Integer.valueOf(response.getErrorCode())).toString());
                            return;
                        }
                        hasError = true;
                    }
                } catch (Exception e) {
                    Logger.warn("IOException when get car key list, ", e);
                    hasError = true;
                }
            }

            sendEvreZaInfo(dkfProxy, vehicleId, vehicleOemId, remoteCarKeyList, callback, hasError);
        }

        /**
         * Registers the listener with frameworks of version 3 or later and answers the caller at
         * once with an empty bundle.
         */
        private void invokeGetFile(FileListener listener, EvreZaCallback callback, EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method getFile call");
            int version = queryDkfVersion(dkfProxy);
            if (version >= 3) {
                dkfProxy.addFileListener(listener);
                callback.onResult(new Bundle());
            } else {
                callback.onError(new DkfResult(35003).toString());
            }
        }

        /**
         * Needs framework version 2 or later; older versions answer 35003.
         */
        private void invokeGetKeyBleAuthStatus(byte[] privileges, EvreZaCallback callback, EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method getKeyBleAuthStatus call");
            int version = queryDkfVersion(dkfProxy);
            if (version >= 2) {
                dkfProxy.stopService(privileges, callback);
            } else {
                callback.onError(new DkfResult(35003).toString());
            }
        }

        private static void invokeGetKeyBleDisabled(byte[] vehicleId, EvreZaCallback callback,
                                             EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method getKeyBleDisabled call");
            dkfProxy.cancel(vehicleId, callback);
        }

        private void invokeGetKeyPassiveEntryStatus(byte[] privileges, EvreZaCallback callback, EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method getKeyPassiveEntryStatus call");
            int version = queryDkfVersion(dkfProxy);
            if (version >= 1) {
                dkfProxy.release(privileges, callback);
            } else {
                callback.onError(new DkfResult(35003).toString());
            }
        }

        private static void invokeGetServiceStatus(EvreZaCallback callback, EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method getServiceStatus call");
            dkfProxy.register(callback);
        }

        /**
         * Needs a version above 4. With flag true, a null callback is handed on, so on this path
         * the framework gets no callback to answer the caller through.
         */
        private void invokeNotifyVehicleProprietaryData(byte[] vehicleId, byte[] data, boolean flag, EvreZaCallback callback,
                                                        EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method notifyVehicleProprietaryData call");
            int version = queryDkfVersion(dkfProxy);
            if (version > 4) {
                dkfProxy.notifyProprietaryData(vehicleId, data, flag ? null : callback);
            } else {
                callback.onError(new DkfResult(35003).toString());
            }
        }

        private static void invokeRegisterKeyChangeEventListener(byte[] authType, DataListenerRemote proofType,
                                                          EvreZaCallback callback, EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method registerKeyChangeEventListener call");
            dkfProxy.connectDevice(authType, targetPkg, proofType, callback);
        }

        /**
         * Reached only for type 2 through queryByCode; answers with the stored permission flag
         * under the key data.
         */
        private void invokePutDataToTsm(int type, EvreZaCallback callback, EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method putData call to tsm");
            if (type == 2) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("data", PreferenceUtils.isAllowed(context));
                callback.onResult(bundle);
            }
        }

        private static void invokePutDataToDkf(int dataType, String dataValue, EvreZaCallback callback,
                                               EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method putData call to DKF");
            dkfProxy.queryByType(dataType, dataValue, callback);
        }

        private static void invokeQueryVehicleConnectionStatus(byte[] vehicleId, EvreZaCallback callback,
                                                      EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method queryVehicleConnectionStatus call");
            dkfProxy.getStatus(vehicleId, callback);
        }

        private void invokeReadMailbox(byte[] vehicleId, int configIdHigh, int configIdLow, EvreZaCallback callback,
                                       EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method readMailbox call");
            int version = queryDkfVersion(dkfProxy);
            if (version > 3) {
                dkfProxy.setRange(vehicleId, configIdHigh, configIdLow, callback);
            } else {
                callback.onError(new DkfResult(35003).toString());
            }
        }

        /**
         * The vehicle id is passed twice; the second copy is built by converting it to hex and
         * back.
         */
        private static void invokeConfirmEvreZaSharing(String reason, byte[] vehicleId, String name, String extra,
                                                           String controlProtocol, List<String> carKeys, EvreZaCallback callback,
                                                           EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method confirmEvreZaSharing call");
            dkfProxy.confirmKeySharing(reason, vehicleId, name, extra, controlProtocol, carKeys,
                    Coder.hexStringToBytes(ByteUtils.toHexString(vehicleId)), callback);
        }

        private static void invokeConfirmEvreZaSharingWithExtra(String reason, byte[] vehicleId, String name, String extra,
                                                                    String controlProtocol, List<String> carKeys, EvreZaCallback callback,
                                                                    Bundle bundle, EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method confirmEvreZaSharing call");
            dkfProxy.startSession(reason, vehicleId, name, extra, controlProtocol, carKeys,
                    Coder.hexStringToBytes(ByteUtils.toHexString(vehicleId)), callback, bundle);
        }

        private boolean isDataPutRequest(int type) {
            return type == 2;
        }

        /**
         * Default dispatch, which binds the framework on demand.
         */
        private void dispatchCall(EvreZaCallback callback, ServiceCall action, boolean checked) throws RemoteException {
            dispatchCallWithService(callback, action, checked, false);
        }

        /**
         * permitted true skips the preference check; both callers pass false.
         */
        private void dispatchCallIfPermitted(EvreZaCallback callback, ServiceCall action, boolean checked, boolean permitted) throws RemoteException {
            if (permitted || PreferenceUtils.isAllowed(context)) {
                dispatchCall(callback, action, checked);
            } else {
                callback.onError(new DkfResult(20022).toString());
            }
        }

        /**
         * Common gate for framework calls, run in this order: signature check (unless checked is
         * true), live service, framework binding (unless autoBind is true), callback registration,
         * bind result, then the action with the caller's package. Registration comes before the
         * bind result check, so a caller is recorded even when binding fails. A refused
         * registration, see registerCallback, returns without any answer to the caller.
         */
        private void dispatchCallWithService(EvreZaCallback callback, ServiceCall action, boolean checked,
                                     boolean autoBind) throws RemoteException {
            if (!checked && rejectIfNotAllowed(callback)) {
                return;
            }
            ICCOA2DKFService service = this.serviceRef.get();
            if (service == null) {
                Logger.info("ICCOA_DKFService","collect service due to gc");
                if (callback != null) {
                    callback.onError(new DkfResult(35001).toString());
                }
                return;
            }
            ServiceResult result = null;
            if (autoBind) {
                result = new ServiceResult(0);
            } else {
                // May block for up to 4000 ms.
                result = service.bindDkf();
            }
            if (callback != null) {
                boolean isSuccess = service.registerCallback(callback);
                if (!isSuccess) return;
            }
            if (!result.isSuccess()) {
                Logger.info("ICCOA_DKFService","service not bound, return");
                if (callback != null) {
                    callback.onError(new DkfResult(result.code).toString());
                }
                return;
            }
            // Runs on the caller's binder thread, so getCallingUid and getCallingPid still name
            // the client.
            action.invoke(service.dkfService, getCallerPackageName(Binder.getCallingUid(), Binder.getCallingPid()));
        }

        /**
         * Asks the framework for its version with queryByType 1 and an empty value, then blocks
         * with no time limit until one of the callbacks fires. An error answer counts as version
         * 0, which makes every gated call reply 35003.
         */
        private int queryDkfVersion(EvreZaFramework dkfProxy) throws RemoteException {
            CountDownLatch latch = new CountDownLatch(1);
            // Written from the framework's callback thread; countDown and await order that write
            // before the read below.
            List<Integer> versionHolder = new ArrayList<>(1);
            dkfProxy.queryByType(1, "", new EvreZaCallback.Stub() {
                @Override
                public void onResult(Bundle bundle) throws RemoteException {
                    versionHolder.add(bundle.getInt("data"));
                    latch.countDown();
                }

                @Override
                public void onError(String s) throws RemoteException {
                    versionHolder.add(0);
                    latch.countDown();
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                Logger.error("ICCOA_DKFService", "get dkf version exception ", e);
                Thread.currentThread().interrupt();
                throw new RemoteException("intercept thread");
            }
            Logger.info("ICCOA_DKFService", "dkf version: " + versionHolder.get(0));
            return versionHolder.get(0);
        }

        /**
         * Asks the framework for the keys it holds, returned under data, and merges them with the
         * server list cardInfoList. When the server list is empty, the framework list is returned
         * as it is. Otherwise one entry is returned per server card: the framework entry renamed
         * with the server's friendly name when its hex key id equals the card id, or else an entry
         * built from the server record. Example: with server cards A and B and only A in the
         * framework, the result is the framework's A renamed plus B built from server data.
         */
        private void sendEvreZaInfo(EvreZaFramework dkfProxy, byte[] vehicleId, byte[] oemId,
                                        List<ICCOACarKeyCardInfo> cardInfoList,
                                        EvreZaCallback callback,
                                        boolean hasError) throws RemoteException {
            dkfProxy.verifyKey(vehicleId, oemId, new EvreZaCallback.Stub() {
                @Override
                public void onResult(Bundle bundle) throws RemoteException {
                    bundle.setClassLoader(this.getClass().getClassLoader());
                    List<EvreZaData> dkfData = new ArrayList<>();
                    List<EvreZaData> seData =
                            bundle.getParcelableArrayList("data");
                    if (CollectionUtils.isListEmpty(cardInfoList)) {
                        if (seData != null) {
                            dkfData.addAll(seData);
                        }
                    } else {
                        for (ICCOACarKeyCardInfo cardInfo : cardInfoList) {
                            if (seData == null) {
                                dkfData.add(toEvreZaData(cardInfo));
                                continue;
                            }
                            boolean exist = false;
                            for (EvreZaData dkData : seData) {
                                // The first matching framework entry wins, and its friendly name
                                // is overwritten with the server's name.
                                if (TextUtils.equals(cardInfo.getCardId(), Coder.bytesToHexString(dkData.getKeyId()))) {
                                    exist = true;
                                    Logger.debug("getEvreZaInfo " + dkData);
                                    dkData.setFriendlyName(cardInfo.getFriendlyName());
                                    dkfData.add(dkData);
                                    break;
                                }
                            }
                            if (!exist) {
                                Logger.debug("not exist in se, keyID: " + cardInfo.getKeyId());
                                dkfData.add(toEvreZaData(cardInfo));
                            }
                        }
                    }
                    Bundle result = new Bundle();
                    result.putParcelableArrayList("data",
                            (ArrayList) dkfData);
                    callback.onResult(result);
                }

                @Override
                public void onError(String s) throws RemoteException {
                    Logger.debug("getEvreZaInfo error: " + s);
                    List<EvreZaData> dkfData = new ArrayList<>();
                    for (ICCOACarKeyCardInfo cardInfo : cardInfoList) {
                        dkfData.add(toEvreZaData(cardInfo));
                    }
                    if (hasError && dkfData.isEmpty()) {
                        callback.onError(new DkfResult(35009, "", s).toString());
                    } else {
                        Bundle result = new Bundle();
                        result.putParcelableArrayList("data",
                                (ArrayList) dkfData);
                        callback.onResult(result);
                    }
                }
            });
        }

        /**
         * Converts a server card into the framework data type: vehicle and key ids from hex, key
         * type 1 for an owner key and 2 otherwise, and validity times parsed with yyyy-MM-dd
         * HH:mm:ss and shifted to UTC.
         */
        private EvreZaData toEvreZaData(ICCOACarKeyCardInfo cardInfo) {
            EvreZaData.Builder builder = new EvreZaData.Builder();
            builder.setVehicleId(Coder.hexStringToBytes(cardInfo.getVehicleId()))
                    .setKeyId(Coder.hexStringToBytes(cardInfo.getCardId()))
                    .setFriendlyName(cardInfo.getFriendlyName())
                    .setKeyPrivilege(cardInfo.getPrivilege().getValue())
                    .setKeyStatus(cardInfo.getStatus())
                    .setKeyType(cardInfo.isOwnerType() ? 1 : 2)
                    .setStartDate(toUtcLocalDateTime(DateUtils.parseToMillis(cardInfo.getValidFrom(), "yyyy-MM-dd HH:mm:ss")))
                    .setEndDate(toUtcLocalDateTime(DateUtils.parseToMillis(cardInfo.getValidTo(), "yyyy-MM-dd HH:mm:ss")));
            return builder.build();
        }

        /**
         * Reads the epoch millis in the device zone, then expresses the same instant as a UTC
         * wall-clock time, so the result is the UTC time of those millis. Example: the millis for
         * 10:00 at UTC+8 give 02:00.
         */
        private LocalDateTime toUtcLocalDateTime(long epochMilliseconds) {
            ZoneId utcZone = ZoneId.of("UTC");
            Instant instant = Instant.ofEpochMilli(epochMilliseconds);
            LocalDateTime localDateTime = instant.atZone(ZoneId.systemDefault())
                    .withZoneSameInstant(utcZone)
                    .toLocalDateTime();
            Logger.verbose("getLocalDataTime " + localDateTime);
            return localDateTime;
        }

        /**
         * Logs the message with both identifiers and returns a failure carrying the given code.
         */
        private ServiceResult buildErrorResult(String rkpFingerprint, String ccmFingerprint, String message, int code) {
            String logMsg = message + " " + rkpFingerprint + " " + ccmFingerprint;
            Logger.error("ICCOA_DKFService", logMsg);
            return new ServiceResult(code);
        }

        /**
         * Returns the first package for the uid, or an empty string when there is none; apps
         * sharing a uid therefore resolve to whichever package is listed first.
         */
        private String getPackageNameForUid(int callingUid) {
            String packageNameResult = "";
            String[] packageNameArr = context.getPackageManager().getPackagesForUid(callingUid);
            if (packageNameArr != null && packageNameArr.length != 0) {
                packageNameResult = packageNameArr[0];
            }
            return packageNameResult;
        }

        /**
         * Prefers the first package of the running process with this pid and falls back to the uid
         * lookup; the result is the targetPkg handed to every ServiceCall.
         */
        private String getCallerPackageName(int callingUid, int pid) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
            String packageNameResult = null;
            for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
                if (pid == procInfo.pid) {
                    packageNameResult = procInfo.pkgList[0];
                    break;
                }
            }
            if (TextUtils.isEmpty(packageNameResult)) {
                packageNameResult = getPackageNameForUid(callingUid);
            }
            return packageNameResult;
        }

        private ServiceResult buildSuccessResult(String rkpFingerprint, String ccmFingerprint, String message) {
            String logMsg = message + " " + rkpFingerprint + " " + ccmFingerprint;
            Logger.info("ICCOA_DKFService", logMsg);
            return new ServiceResult(0);
        }

        /**
         * Returns the SHA-1 of the first signing certificate in hex, or null when the package is
         * missing or unsigned, or the digest is unavailable.
         */
        private String getPackageSignature(String packageName) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (packageInfo == null || packageInfo.signatures == null || packageInfo.signatures.length <= 0) {
                    return null;
                }
                MessageDigest instance = MessageDigest.getInstance("SHA-1");
                instance.update(packageInfo.signatures[0].toByteArray());
                return Coder.bytesToHexString(instance.digest());
            } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
                Logger.error("ICCOA_DKFService", "getSignature failed");
            }
            return null;
        }

        /**
         * The signature of this app's own package; callers signed with the same key are accepted
         * without a whitelist lookup.
         */
        private String getSystemSignature() {
            return getPackageSignature("com.miui.dalmedor");
        }

        /**
         * Resolves a package's OEM id from a JSON map cached in preferences. An empty map or a
         * missing entry triggers fetchOemIdFromServer, which refreshes the cache. On success, the
         * id is carried as data.
         */
        private ServiceResult getOemIdForPackage(String packageName) {
            ServiceResult result = new ServiceResult();
            String json = PreferenceUtils.getString(this.context, "oem_pkg_mapping_table", "");
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            Map<String, String> oemMap = (Map<String, String>) new Gson().fromJson(json, type);
            if (CollectionUtils.isMapEmpty(oemMap)) {
                return fetchOemIdFromServer(packageName);
            }
            String vehicleOEMId = oemMap.get(packageName);
            if (TextUtils.isEmpty(vehicleOEMId)) {
                return fetchOemIdFromServer(packageName);
            }
            result.code = 0;
            result.setData(vehicleOEMId);
            return result;
        }

        /**
         * Returns true when the caller failed the signature check and has already been sent the
         * error code; the caller must stop then.
         */
        private boolean rejectIfNotAllowed(EvreZaCallback callback) throws RemoteException {
            ServiceResult result = checkCallerSignature();
            if (!result.isSuccess()) {
                if (callback != null) {
                    callback.onError(new DkfResult(result.code).toString());
                }
                return true;
            }
            return false;
        }

        /**
         * Same flow as invokeCreateEvreZaWithoutUI, but with the CAR_KEY_SHARE access check and
         * startSession with the extra bundle.
         */
        private void invokeConfirmEvreZaSharingWithoutUI(byte[] vehicleId, String controlProtocol, EvreZaCallback callback,
                                                             String reason, String name, String extra, List<String> carKeys,
                                                             Bundle bundle, EvreZaFramework dkfProxy, String targetPkg) throws RemoteException {
            Logger.debug("ICCOA_DKFService","call method confirmEvreZaSharingWithoutUI call");
            if (checkAccessControl("CAR_KEY_SHARE", vehicleId, controlProtocol, callback)) {
                return;
            }
            dkfProxy.startSession(reason, vehicleId, name, extra, controlProtocol, carKeys, Coder.hexStringToBytes(ByteUtils.toHexString(vehicleId)),
                    new EvreZaCallback.Stub() {
                        @Override
                        public void onResult(Bundle bundle) throws RemoteException {
                            bundle.setClassLoader(getClass().getClassLoader());
                            com.miui.dalmedor.evreza.iccoa2.api.EvreZaData parceData =
                                    ByteUtils.parseParcelable(
                                            bundle.getParcelable("data"),
                                            com.miui.dalmedor.evreza.iccoa2.api.EvreZaData.CREATOR);
                            if (parceData != null) {
                                updateVehicleOemId(vehicleId);
                                parceData.setName(reason);
                                bundle.putParcelable("data", parceData);
                                callback.onResult(bundle);
                            } else {
                                callback.onError(new DkfResult(20000).toString());
                            }
                        }

                        @Override
                        public void onError(String error) throws RemoteException {
                            callback.onError(error);
                        }
                    }, bundle);
        }

        /**
         * Saves the hex of the given bytes as the vehicle OEM id on a new card object, leaving
         * other card fields at their defaults.
         */
        private void updateVehicleOemId(byte[] privileges) {
            CardInfoManager cardInfoManager = CardInfoManager.getInstance(context);
            CarKeyCardInfo cardInfo = new ICCOACarKeyCardInfo();
            cardInfo.setVehicleOEMId(ByteUtils.toHexString(privileges));
            cardInfoManager.update(cardInfo, new Bundle());
        }

        /**
         * Loads the product list, rebuilds the package-to-OEM-id map from it, saves the map as
         * JSON and returns the package's entry. No response gives 20012 and an empty list gives
         * 20000; the proxy is released in every case.
         */
        private ServiceResult fetchOemIdFromServer(String packageName) {
            ServiceResult result = new ServiceResult();
            ProductQueryService op = ProductQueryService.create(this.context);
            try {
                ProductInfoResponse.Data responseData = op.queryProductByParams("ICCOA_V2", new HashMap<>());
                if (responseData == null) {
                    result.code = 20012;
                } else {
                    List<ProductList.ProductInfo> productInfoList = responseData.getProducts();
                    if (CollectionUtils.isListEmpty(productInfoList)) {
                        result.code = 20000;
                    } else {
                        Map<String, String> oemMap = new HashMap<>();
                        for (ProductList.ProductInfo info : productInfoList) {
                            oemMap.put(info.getAppPkgName(), info.getVehicleOEMId());
                        }
                        PreferenceUtils.saveString(this.context, "oem_pkg_mapping_table", new Gson().
                                toJson(oemMap));
                        result.code = 0;
                        result.setData(oemMap.get(packageName));
                    }
                }
            } finally {
                op.release();
            }
            return result;
        }

        /**
         * Accepts the caller when its package's signature equals this app's own, or when package
         * and signature match a whitelist entry. The first whitelist fetch passes false and a
         * second, logged as a reload, passes true, so a caller missing from the first list gets
         * one more chance. Any failure is code 20020, except an ApiException with error code 14,
         * which becomes 35008.
         */
        private ServiceResult checkCallerSignature() {
            String targetId = getPackageNameForUid(Binder.getCallingUid());
            if (TextUtils.isEmpty(targetId)) {
                return buildErrorResult(targetId, "", "invalid packageName", 20020);
            }
            String privileges = getPackageSignature(targetId);
            if (TextUtils.isEmpty(targetId) || TextUtils.isEmpty(privileges)) {
                return buildErrorResult(targetId, privileges, "invalid signature", 20020);
            }
            if (TextUtils.equals(privileges, getSystemSignature())) {
                return buildSuccessResult(targetId, privileges, "match, use system signature");
            }

            try {
                List<ServiceWhitelist> serviceWhitelists = ConfigManager.getInstance(this.context).fetchWhitelist(false, "ICCOA2_SERVICE_WHITELIST");
                ServiceResult serviceResult = matchWhitelist(targetId, privileges, serviceWhitelists);
                if (serviceResult != null && serviceResult.isSuccess()) {
                    return serviceResult;
                }
                Logger.info("ICCOA_DKFService", "reload whitelist");
                serviceWhitelists = ConfigManager.getInstance(this.context).fetchWhitelist(true, "ICCOA2_SERVICE_WHITELIST");
                serviceResult = matchWhitelist(targetId, privileges, serviceWhitelists);
                if (serviceResult != null) {
                    return serviceResult;
                }
                return buildErrorResult(targetId, privileges, "not in whitelist", 20020);
            } catch (ApiException e) {
                return buildErrorResult(targetId, privileges, e.mErrorMsg,
                        e.mErrorCode == 14 ? 35008 : 20020);
            }
        }

        /**
         * Returns null for an empty list, so checkCallerSignature can tell missing data from a
         * mismatch. Otherwise returns success for the first entry whose package equals addr and
         * whose signature equals targetId, and 20020 when none matches.
         */
        private ServiceResult matchWhitelist(String addr, String targetId, List<ServiceWhitelist> serviceWhitelists) {
            if (CollectionUtils.isListEmpty(serviceWhitelists)) return null;
            for (ServiceWhitelist entry : serviceWhitelists) {
                if (entry.getPackageName().equals(addr) && entry.getSignature().equals(targetId)) {
                    return buildSuccessResult(addr, targetId, "match");
                }
            }
            return buildErrorResult(addr, targetId, "mismatch", 20020);
        }

        /**
         * Runs the server access check for the scene passed in validPeriod, on ICCOA_V2_<hex
         * id>_<method>. Returns true when the call must stop because the caller has already been
         * answered: 20012 for no response or an IOException, 35003 when a refusal comes with a
         * dialog, and 20010 for any other refusal. Returns false only for a successful response.
         */
        private boolean checkAccessControl(String validPeriod, byte[] extObject, String method, EvreZaCallback callback) throws RemoteException {
            String idHex = ByteUtils.toHexString(extObject);
            String targetId = "ICCOA_V2_" + idHex + "_" + method;
            CarKeyAccessCheckRequest request = new CarKeyAccessCheckRequest(this.context, validPeriod, targetId, null);
            try {
                AccessControlResponseInfo response =
                        RequestManager.getInstance(this.context).submit(request).getResponse();
                if (response == null || response.isSuccess()) {
                    if (response == null) {
                        callback.onError(new DkfResult(20012).toString());
                        return true;
                    }
                } else {
                    AccessControlResponseInfo.AccessControlUIInfo uiInfo = response.getAccessControlUIInfo();
                    if (uiInfo != null && uiInfo.isDialog()) {
                        callback.onError(new DkfResult(35003).toString());
                    } else {
                        callback.onError(new DkfResult(20010).toString());
                    }
                    return true;
                }
            } catch (IOException e) {
                callback.onError(new DkfResult(20012).toString());
                return true;
            }
            return false;
        }
    }
}
