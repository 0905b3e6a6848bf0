/*
 * A bound Android service that gives client apps a binder interface and relays their calls to a
 * separately installed digital key framework service. Each call that reaches the framework goes
 * through runGuarded. runGuarded first checks the caller's signing-certificate SHA-1 against this
 * app's own certificate and then a fetched whitelist. It then calls ensureBound, which blocks
 * until the framework is connected, counts the caller's ResultCallback under its pid, and runs a
 * lambda that invokes one framework method with the caller's package name. The clients and
 * callbacks maps, both keyed by calling pid, record which processes still hold registrations. When
 * the last one unregisters or dies, the framework binding is dropped, and a framework disconnect
 * fails every stored callback. The stub object serves as the lock for all of this shared state.
 */
package com.miui.dalmedor.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import card.api.ApiException;
import com.miui.dalmedor.evreza.ccc.api.ITsmEvreZaFramework;
import com.miui.dalmedor.entity.ServiceWhitelist;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.ConfigManager;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.LogUtil;
import com.dalmedor.smartcard.Coder;
import com.xiaomi.evreza.ccc.api.KeyConfigurationData;
import app.evreza.base.DkfUtils;
import evreza.framework.DataCallback;
import evreza.framework.EventCallback;
import evreza.framework.IEvreZaFramework;
import evreza.framework.MonitorCallback;
import evreza.framework.ResultCallback;
import tracking.OneTrackHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;

/**
 * Connection state (connection, bound, bindLatch, remoteDkf) is written from ServiceConnection
 * callbacks and read from binder threads inside ensureBound and runGuarded.
 */
public class DKFService extends Service {
    private static final String TAG = "DKFService";
    /**
     * Created once in onBind and reused. It is also the monitor that serializes ensureBound,
     * registerCallback, unregisterCallback and binderDied, so those can run only after the first
     * onBind has set it.
     */
    private ITsmEvreZaFramework remoteStub;
    /**
     * Framework proxy set in onServiceConnected. runGuarded reads it after ensureBound reports
     * success. A disconnect clears bound but leaves this field as it is.
     */
    private IEvreZaFramework remoteDkf;
    /**
     * Reused across binds while non-null. unbindDkf and onServiceDisconnected set it to null, so
     * the next ensureBound builds a fresh ServiceConnection.
     */
    private ServiceConnection connection;
    /**
     * True from onServiceConnected until onServiceDisconnected or unbindDkf. While it is set,
     * ensureBound returns success at once without binding.
     */
    private boolean bound;
    /**
     * Latch for the most recent ensureBound wait. The connection callbacks count down this field,
     * not a captured local, so a connection object reused across binds still releases the current
     * waiter.
     */
    private CountDownLatch bindLatch;
    /**
     * One ClientRecord per calling pid, each holding a count of registrations. The map becoming
     * empty is what triggers unbindDkf in both unregisterCallback and binderDied.
     */
    private Map<Integer, ClientRecord> clients = new ConcurrentHashMap<>();
    /**
     * Callbacks registered under each calling pid. onServiceDisconnected walks this map to report
     * the loss, then clears it.
     */
    private final Map<Integer, Set<ResultCallback>> callbacks = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind to this service returns the same stub, and therefore the same lock object.
        if (remoteStub == null) {
            remoteStub = new DkfServiceStub(this);
        }
        LogUtil.d(TAG, "tsm dkf onBind "+remoteStub);
        return remoteStub.asBinder();
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Releases the framework connection when this service is destroyed. unbindDkf does nothing
        // when no connection object is held.
        unbindDkf();
        super.onDestroy();
    }

    // Binds to the digital key framework service and blocks until the connection callback arrives.
    private ServiceResult ensureBound() {
        // Stays 0, the success code, unless bindService refuses (3) or the wait is interrupted
        // (11).
        int bindResult = 0;
        // The monitor is held during the wait, so concurrent callers queue here. Once the first
        // caller's bind completes, the others see bound set and return immediately.
        synchronized (remoteStub) {
            if (this.bound) {
                return new ServiceResult(0);
            }
            Intent intent = new Intent("org.carconnectivity.android.evreza.action.service");
            intent.setPackage("com.xiaomi.evreza");
            final CountDownLatch latch = new CountDownLatch(1);
            // The new latch is published before bindService is called, so the connection callback
            // counts down this wait's latch and not an older one.
            bindLatch = latch;
            if (connection == null) {
                connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        LogUtil.i(TAG, "dkf onServiceConnected");
                        // asInterface wraps the raw binder. Every later framework call made
                        // through runGuarded goes through this proxy.
                        DKFService.this.remoteDkf = IEvreZaFramework.Stub.asInterface(service);
                        DKFService.this.bound = true;
                        DKFService.this.bindLatch.countDown();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        LogUtil.i(TAG, "dkf onServiceDisconnected");
                        DKFService.this.bound = false;
                        // Every stored callback across all pids receives onError(4). The outer
                        // loop runs over pids and the inner loop over that pid's set.
                        for (Map.Entry<Integer, Set<ResultCallback>> cb : DKFService.this.callbacks.entrySet()) {
                            Set<ResultCallback> callbackList = cb.getValue();
                            for (ResultCallback callback : callbackList) {
                                try {
                                    callback.onError(4);
                                }  catch (RemoteException e) {
                                    LogUtil.w("client-side has been lost", e);
                                    // The break leaves only the current pid's set after a failed
                                    // delivery; callbacks of the remaining pids are still
                                    // notified.
                                    break;
                                }
                            }
                        }
                        // All stored callbacks are dropped after notification, but the reference
                        // counts in clients are kept.
                        callbacks.clear();
                        // Clearing the connection forces ensureBound to create a new
                        // ServiceConnection on the next call.
                        DKFService.this.connection = null;
                        // Releases a caller that may still be waiting in ensureBound, so a bind
                        // that ends in a disconnect does not leave that thread blocked.
                        DKFService.this.bindLatch.countDown();
                    }
                };
            }
            // BIND_AUTO_CREATE starts the framework service if it is not running. A false return
            // means the system will not deliver a connection callback, so the wait is skipped.
            boolean isBind = bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (isBind) {
                try {
                    // There is no timeout. The calling binder thread stays blocked until
                    // onServiceConnected or onServiceDisconnected counts the latch down.
                    latch.await();
                } catch (InterruptedException e) {
                    // Catching InterruptedException clears the thread's interrupt flag, so it is
                    // set again for code further up the stack.
                    Thread.currentThread().interrupt();
                    LogUtil.i(TAG, "guardBind interruptedException");
                    bindResult = 11;
                }
            } else {
                bindResult = 3;
            }
            LogUtil.i(TAG, "bindService DKF isBind = " + isBind);
        }
        // Example: when bindService returns false, this returns ServiceResult(3), and runGuarded
        // passes 3 to the caller's onError.
        return new ServiceResult(bindResult);
    }

    private boolean isDkfVersionAtLeast(int version) {
        // Compares the installed framework package's version with the given minimum. getSignature
        // uses 223 as its threshold.
        return DkfUtils.isVersionAtLeast(getApplicationContext(), "com.xiaomi.evreza", version);
    }

    private void unbindDkf() {
        LogUtil.i(TAG, "unbind DKF service");
        try {
            // unbindService throws if the connection is not registered. So it is called only when
            // a connection object exists, and any exception is logged rather than propagated.
            if (connection != null) {
                unbindService(connection);
                // Clearing both fields makes the next ensureBound bind again from scratch.
                this.connection = null;
                this.bound = false;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "dkf unbind occur exception:" + e);
        }

    }

    /**
     * Counted entry for one client process. The count starts at 1 for the first registration, and
     * the binder of that first callback is the one watched for death.
     */
    private static class ClientRecord {
        private int pid;
        private IBinder binder;
        private PidDeathRecipient deathRecipient;
        private int refCount;

        public ClientRecord(int pid, IBinder binder, PidDeathRecipient deathRecipient) {
            this.pid = pid;
            this.binder = binder;
            this.deathRecipient = deathRecipient;
            this.refCount = 1;
            // Linking at construction means the death of the process is noticed even if it never
            // unregisters. binderDied then drops the record whatever its count.
            linkToDeath();
        }
        public void release() {
            refCount--;
        }
        public void retain() {
            refCount++;
        }
        public void linkToDeath() {
            if (binder == null) {
                return;
            }
            try {
                binder.linkToDeath(deathRecipient, 0);
            } catch (Exception e) {
                LogUtil.e(TAG, "linkToDeath error: " + e);
            }
        }
        public void unlinkToDeath() {
            if (binder == null) {
                return;
            }
            // Uses the same recipient and flags value 0 as linkToDeath, so the matching link is
            // removed.
            binder.unlinkToDeath(deathRecipient, 0);
        }
    }

    /**
     * runGuarded calls this for each forwarded call that carries a non-null callback, so the pid's
     * count rises once per such call.
     */
    private void registerCallback(ResultCallback cb) {
        synchronized (remoteStub) {
            // Binder.getCallingPid is meaningful only inside an incoming transaction, so this must
            // be reached from a stub method on a binder thread.
            int callingPid = Binder.getCallingPid();
            IBinder cbBinder = cb.asBinder();
            Set<ResultCallback> cbList = callbacks.get(callingPid);
            if (cbList == null) {
                // A copy-on-write set lets onServiceDisconnected iterate while other threads add
                // or remove. A callback that is already present is not stored twice.
                cbList = new CopyOnWriteArraySet<>();
            }
            cbList.add(cb);
            callbacks.put(callingPid, cbList);
            LogUtil.d(TAG, "register: binder " + cbBinder + " pid: " + callingPid + " callback: " + cb);
            // The count rises even when the same callback was already in the set. Example: two
            // calls from pid 1234 with one callback leave the set at size 1 and the count at 2, so
            // two unregistrations are needed to reach 0.
            if (clients.containsKey(callingPid)) {
                ClientRecord record = clients.get(callingPid);
                record.retain();
                LogUtil.d(TAG, "register: binder " + cbBinder + " pid: " + callingPid + " count " + record.refCount);
            } else {
                // First registration from this pid. The record links to this callback's binder for
                // death notification.
                ClientRecord record = new ClientRecord(callingPid, cbBinder, new PidDeathRecipient(callingPid));
                clients.put(callingPid, record);
                LogUtil.d(TAG, "register: put binder " + cbBinder + " pid: " + callingPid + " count " + record.refCount);
            }
        }
    }

    /**
     * Called by clearAll and reset without caller verification. It lowers the count even for a
     * callback that was never registered, as long as the pid has a record.
     */
    private void unregisterCallback(ResultCallback cb) {
        synchronized (remoteStub) {
            int callingPid = Binder.getCallingPid();
            IBinder cbBinder = null;
            // A null cb, passed by reset, removes nothing from the set but still lowers the pid's
            // count below.
            if (cb != null) {
                cbBinder = cb.asBinder();
                Set<ResultCallback> cbList = callbacks.get(callingPid);
                if (cbList != null) {
                    cbList.remove(cb);
                }
            }
            LogUtil.d(TAG, "unregister pid: " + callingPid + " binder: " + cbBinder + " callback: " + cb);
            if (clients.containsKey(callingPid)) {
                ClientRecord record = clients.get(callingPid);
                if (record != null) {
                    record.release();
                    // At zero the record is removed and unlinked. If it was the last client, the
                    // framework connection is dropped as well.
                    if (record.refCount == 0) {
                        // record.pid is the same key as callingPid here, because records are
                        // stored under the pid they were created with.
                        this.clients.remove(record.pid);
                        record.unlinkToDeath();
                        if (this.clients.isEmpty()) {
                            unbindDkf();
                        }
                    }
                    // Logs the count after release. It shows 0 when the record was just removed.
                    LogUtil.d(TAG, "unregister: pid: " + callingPid + " count " + record.refCount);
                }
            }
        }
    }

    /**
     * Per-pid death handler. It runs on a binder thread outside any transaction, so it uses the
     * stored pid instead of Binder.getCallingPid.
     */
    private class PidDeathRecipient implements IBinder.DeathRecipient {
        private int pid;

        public PidDeathRecipient(int pid) {
            this.pid = pid;
        }

        @Override
        public void binderDied() {
            synchronized (remoteStub) {
                // When no clients remain there is nothing to clean up, so a death reported after
                // the last unregister changes nothing.
                if (clients.size() > 0) {
                    // The whole record is removed regardless of its count, since no further call
                    // from a dead process can release it.
                    ClientRecord record = clients.remove(pid);
                    callbacks.remove(pid);
                    if (record != null) {
                        record.unlinkToDeath();
                    }
                    // Same rule as in unregisterCallback: when the last client leaves, the
                    // framework binding ends.
                    if (clients.isEmpty()) {
                        unbindDkf();
                    }
                }
            }
        }
    }

    /**
     * Binder stub handed to clients. Each interface method logs and then either answers locally or
     * wraps one framework call in a lambda for runGuarded. The helpers below receive the framework
     * proxy and the caller's package name.
     */
    private class DkfServiceStub extends ITsmEvreZaFramework.Stub {
        /**
         * The enclosing service. It supplies the package manager, activity manager, version checks
         * and ConfigManager access.
         */
        private final Context context;

        public DkfServiceStub(Context context) {
            this.context = context;
        }

        @Override
        public void queryAppState(String appId, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method getEvreZa");
            // Goes through getEvreZa, which chooses the framework call based on the installed
            // framework version.
            runGuarded(callback, (dkf, pkg) -> getEvreZa(appId, callback, dkf, pkg), false);
        }

        @Override
        public void sendCommand(String intention,String method, String param1, int param2, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method cancelEvreZaSharing");
            // Passes all four arguments to the framework's provisionKey. The framework replies on
            // callback.
            runGuarded(callback, (dkf, pkg) -> cancelEvreZaSharing(intention, method, param1, param2, callback, dkf, pkg), false);
        }

        @Override
        public void releaseKey(String appId, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method unregisterRkeCallback");
            // unregisterRkeCallback replies with onResult(null) itself after the synchronous
            // framework call returns.
            runGuarded(callback, (dkf, pkg) -> unregisterRkeCallback(appId, callback, dkf, pkg), true);
        }

        @Override
        public void cancelRequest(String ticketId, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method getUASetting");
            // getUASetting hands ticketId and callback to the framework's queryState, which
            // answers on the callback.
            runGuarded(callback, (dkf, pkg) -> getUASetting(ticketId, callback, dkf, pkg), true);
        }

        @Deprecated
        @Override
        public void reset() throws RemoteException {
            // Runs without caller verification. It lowers the calling pid's registration count by
            // one without removing any callback.
            unregisterCallback(null);
        }

        @Override
        public void sendUri(Uri file, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method getInviteEvreZaInfo");
            // getInviteEvreZaInfo passes the Uri to the framework's openUri, which answers on
            // callback.
            runGuarded(callback, (dkf, pkg) -> getInviteEvreZaInfo(file, callback, dkf, pkg), false);
        }

        @Override
        public void unbindService2(String appId, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method unregisterSharingEventCallback");
            // unregisterSharingEvent closes the framework channel for appId and then replies with
            // onResult(null).
            runGuarded(callback, (dkf, pkg) -> unregisterSharingEvent(appId, callback, dkf, pkg), true);
        }

        @Override
        public void sendBytesToSlot(int slot, byte[] data, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method putData");
            // Slot 12288 is answered locally with the one-byte array {1} under extra_data, before
            // caller verification or binding. All other slots go through putData.
            if (slot == 12288) {
                Bundle bundle = new Bundle();
                bundle.putByteArray("extra_data", new byte[]{1});
                callback.onResult(bundle);
                return;
            }
            // putData's returned bytes are discarded here; the caller receives them through
            // callback instead.
            runGuarded(callback, (dkf, pkg) -> putData(slot, data, callback, dkf, pkg), true);
        }

        @Override
        public void lockKey(String destinationId, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method getPassiveEntry");
            runGuarded(callback, (dkf, pkg) -> getPassiveEntry(destinationId, callback, dkf, pkg), false);
        }

        @Override
        public void bindCallback(String trip, EventCallback callback, ResultCallback resultCallback) throws RemoteException {
            LogUtil.i(TAG, "call method registerEvreZaEventCallback");
            // resultCallback receives verification and bind errors and is the callback counted
            // under the pid. The EventCallback goes to the framework. registerEvreZaEvent does not
            // call resultCallback on success.
            runGuarded(resultCallback, (dkf, pkg) -> registerEvreZaEvent(trip,callback, dkf, pkg), true);
        }

        @Override
        public void setTags(String tag, String[] pairs, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method terminateRemoteEvreZa");
            runGuarded(callback, (dkf, pkg) -> terminateRemoteEvreZa(tag, pairs, callback, dkf, pkg), false);
        }

        @Override
        public void writeBlock(String group, int type, int size, byte[] data, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method continueRkeAction");
            // continueRkeAction passes group, the two ints and data straight to the framework's
            // transmitData together with callback.
            runGuarded(callback, (dkf, pkg) -> continueRkeAction(group, type, size, data,callback, dkf, pkg), true);
        }

        @Deprecated
        @Override
        public void cancelSharingSessionStub(String sessionId, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method cancelSharingSession");
            runGuarded(callback, (dkf, pkg) -> cancelSharingSession(sessionId, callback, dkf, pkg), false);
        }

        @Override
        public void deactivate(String appId, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method confirmEvreZaSharing");
            runGuarded(callback, (dkf, pkg) -> confirmEvreZaSharing(appId, callback, dkf, pkg), false);
        }

        @Override
        public void refreshKey(String trip, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method getVehicleConnectionStatus");
            runGuarded(callback, (dkf, pkg) -> getVehicleConnectionStatus(trip, callback, dkf, pkg), false);
        }

        @Override
        public void writeUriData(Uri file, byte[] data, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method startSharingReEntryFPin");
            // startSharingReEntryFPin hands the Uri and byte array to the framework's
            // writeUriData.
            runGuarded(callback, (dkf, pkg) -> startSharingReEntryFPin(file, data, callback, dkf, pkg), false);
        }

        @Override
        public void registerListener(ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method getWirelessCapabilities");
            // Reaches the framework's stopScanning through getWirelessCapabilities. Only the
            // callback is passed on.
            runGuarded(callback, (dkf, pkg) -> getWirelessCapabilities(callback, dkf, pkg), true);
        }

        @Override
        public void openUri(Uri uri, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method redeemSharingSession");
            runGuarded(callback, (dkf, pkg) -> redeemSharingSession(uri, callback, dkf, pkg), false);
        }

        @Override
        public void sendApdu(String tag, byte[] command, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method getSignature");
            // getSignature needs framework version 223 or later. Below that, the caller receives
            // onError(20004) after verification and binding have already happened.
            runGuarded(callback, (dkf, pkg) -> getSignature(tag, command, callback, dkf, pkg), false);
        }

        @Override
        public void configureChannel(String tag, int[] param, int[] param1, boolean isSaved, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method changeRkeStatusSubscription");
            // changeRkeStatusSubscription passes both int arrays and the boolean unchanged to the
            // framework's configureChannels.
            runGuarded(callback, (dkf, pkg) -> changeRkeStatusSubscription(tag, param, param1, isSaved, callback, dkf, pkg), true);
        }

        @Override
        public void startSession(String tag, int action, int vid, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method requestRkeAction");
            runGuarded(callback, (dkf, pkg) -> requestRkeAction(tag, action, vid, callback, dkf, pkg), true);
        }

        @Override
        public void bindKey(String destinationId, String keyId, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method prepare");
            // callPrepare passes destinationId and keyId to the framework's queryParameter.
            runGuarded(callback, (dkf, pkg) -> callPrepare(destinationId, keyId, callback, dkf, pkg), false);
        }

        @Override
        public void attachStatusCallback(String trip, MonitorCallback callback, ResultCallback resultCallback) throws RemoteException {
            LogUtil.i(TAG, "call method registerRkeCallback");
            // As with bindCallback, resultCallback is tracked and receives errors, while the
            // MonitorCallback is registered with the framework through registerRkeCallback.
            runGuarded(resultCallback, (dkf, pkg) -> registerRkeCallback(trip,callback, dkf, pkg), true);
        }

        @Override
        public void transmitData(String tag, byte[] command, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method sendVehicleOemAppMessage");
            runGuarded(callback, (dkf, pkg) -> sendVehicleOemAppMessage(tag, command, callback, dkf, pkg), false);
        }

        @Override
        public void queryUri(Uri document, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method startRedeemSharing");
            runGuarded(callback, (dkf, pkg) -> startRedeemSharing(document, callback, dkf, pkg), false);
        }

        @Override
        public void updateKeyInfo(String value1, String value2, String mode, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method createEvreZa by wireless type");
            // createEvreZaByWirelessType passes the three strings to the framework's updateKey.
            runGuarded(callback, (dkf, pkg) -> createEvreZaByWirelessType(value1, value2, mode, callback, dkf, pkg), false);
        }

        @Override
        public void verifyPin(String blob, String options, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method setUserAuthenticationPolicy");
            runGuarded(callback, (dkf, pkg) -> setUserAuthenticationPolicy(blob, options, callback, dkf, pkg), false);
        }

        @Override
        public void getKeyStatus(String key, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method deactivate");
            runGuarded(callback, (dkf, pkg) -> deactivateKey(key, callback, dkf, pkg), false);
        }

        @Override
        public void provisionKey(String type, KeyConfigurationData configData, String extra, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method requestNewEvreZaSharing");
            // requestNewEvreZaSharing passes type, configData and extra to the framework's
            // configureKey.
            runGuarded(callback, (dkf, pkg) -> requestNewEvreZaSharing(type, configData, extra, callback, dkf, pkg), false);
        }

        @Deprecated
        @Override
        public void deleteKey(String trip, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method getSharingSession");
            runGuarded(callback, (dkf, pkg) -> getSharingSession(trip, callback, dkf, pkg), false);
        }

        @Override
        public void setSlotIds(String key, int[] values, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method requestRkeStatus");
            runGuarded(callback, (dkf, pkg) -> requestRkeStatus(key, values, callback, dkf, pkg), true);
        }

        @Override
        public void stopSession(String trip, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method unregisterEvreZaEventCallback");
            runGuarded(callback, (dkf, pkg) -> unregisterEvreZaEvent(trip,callback, dkf, pkg), true);
        }

        @Override
        public void unregisterListener(ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method listEvreZaIds");
            // listEvreZaIds calls verifyKey with the caller's package on framework 221 or later,
            // and unregisterAll otherwise.
            runGuarded(callback, (dkf, pkg) -> listEvreZaIds(callback, dkf, pkg), false);
        }

        @Override
        public void getAppInfo(String seId, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method terminateEvreZa");
            runGuarded(callback, (dkf, pkg) -> terminateEvreZa(seId, callback, dkf, pkg), false);
        }

        @Override
        public void selectApplet(String template, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method activate");
            runGuarded(callback, (dkf, pkg) -> activate(template, callback, dkf, pkg), false);
        }

        @Override
        public void disconnect(ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method getConnectedDeviceCount");
            // getConnectedDeviceCount calls the framework's resume with only the callback.
            runGuarded(callback, (dkf, pkg) -> getConnectedDeviceCount(callback, dkf, pkg), false);
        }

        @Override
        public void readBlock(String tag, int slot3, int slot4, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method stopRkeAction");
            runGuarded(callback, (dkf, pkg) -> stopRkeAction(tag, slot3, slot4, callback, dkf, pkg), true);
        }

        @Override
        public void checkStatus(String serverKey, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method getVehicleProprietaryData");
            runGuarded(callback, (dkf, pkg) -> getVehicleProprietaryData(serverKey, callback, dkf, pkg), false);
        }
        @Override
        public void queryIds(String id, int[] transactionId, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method requestFullRkeStatus");
            // The framework's version code is checked before runGuarded. A framework older than
            // 213 yields onError(20004) without the caller being verified, the framework being
            // bound or the callback being counted.
            if (DeviceUtils.getVersionCode(context, "com.xiaomi.evreza") < 213) {
                callback.onError(20004);
                return;
            }
            runGuarded(callback, (dkf, pkg) -> requestFullRkeStatus(id, transactionId, callback, dkf, pkg), false);
        }

        @Override
        public void setEnabled(String deviceId, boolean isEnabled, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method setPassiveEntry");
            runGuarded(callback, (dkf, pkg) -> setPassiveEntry(deviceId, isEnabled, callback, dkf, pkg), false);
        }
        @Deprecated
        @Override
        public void attachDataCallback(String key, DataCallback callback, ResultCallback resultCallback) throws RemoteException {
            LogUtil.i(TAG, "call method registerSharingEventCallback");
            // Same split as bindCallback: resultCallback handles errors and tracking, and the
            // DataCallback goes to the framework's addListener.
            runGuarded(resultCallback, (dkf, pkg) -> registerSharingEvent(key,callback, dkf, pkg), true);
        }

        @Override
        public void setParameter(String trip, String destinationId, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method createEvreZa");
            // createEvreZa passes trip and destinationId to the framework's openChannel.
            runGuarded(callback, (dkf, pkg) -> createEvreZa(trip, destinationId, callback, dkf, pkg), false);
        }

        @Override
        @Deprecated
        public void connect(ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method listSharingSessionIds");
            runGuarded(callback, (dkf, pkg) -> listSharingSessionIds(callback, dkf, pkg), false);
        }

        @Override
        public void clearAll(ResultCallback callback) throws RemoteException {
            // Unregisters without verification or binding. See unregisterCallback for the count
            // rules.
            unregisterCallback(callback);
        }

        @Override
        public void writeUriBytes(Uri resourceUri, byte[] data, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method startRedeemSharingWithFPin");
            runGuarded(callback, (dkf, pkg) -> startRedeemSharingWithFPin(resourceUri, data, callback, dkf, pkg), false);
        }

        @Override
        public void configureKey(String keyTag, KeyConfigurationData config, ResultCallback callback) throws RemoteException {
            LogUtil.i(TAG, "call method requestEvreZaSharing");
            // requestEvreZaSharing passes the tag and configuration to the framework's
            // setConfiguration.
            runGuarded(callback, (dkf, pkg) -> requestEvreZaSharing(keyTag, config, callback, dkf, pkg), false);
        }

        /**
         * Synchronous framework call followed by an explicit onResult(null). If closeChannel
         * throws RemoteException, no reply is sent and the exception propagates out of the stub
         * method.
         */
        private static Void unregisterSharingEvent(String trip, ResultCallback callback, IEvreZaFramework dkf, String pkg) throws RemoteException {
            dkf.closeChannel(trip);
            callback.onResult(null);
            return null;
        }

        private static byte[] putData(int slotId, byte[] data, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            // transceive returns its data synchronously, so the reply Bundle is built here rather
            // than by the framework.
            byte[] exchanged = channel.transceive(slotId, data);
            Bundle bundle = new Bundle();
            // Uses the same extra_data key as the slot 12288 shortcut, so callers read both
            // replies the same way.
            bundle.putByteArray("extra_data", exchanged);
            callback.onResult(bundle);
            return exchanged;
        }

        private Void getEvreZa(String tag, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            // On framework version 221 or later, the package-aware setOption is used with the
            // caller's package name. Older frameworks get getEvreZa with the tag only.
            if (DkfUtils.isVersionAtLeast(this.context, "com.xiaomi.evreza", 221)) {
                channel.setOption(pkg, tag, callback);
            } else {
                channel.getEvreZa(tag, callback);
            }
            return null;
        }

        private static Void callPrepare(String destinationId, String transactionId, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            LogUtil.i(TAG, "call method prepare call");
            channel.queryParameter(destinationId, transactionId, callback);
            return null;
        }

        private static Void getWirelessCapabilities(ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.stopScanning(callback);
            return null;
        }

        private Void getSignature(String tag, byte[] command, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            // Unlike the other version-gated helpers, an older framework gets no fallback call.
            // The caller receives an error instead.
            if (isDkfVersionAtLeast(223)) {
                channel.sendData(pkg, tag, command, callback);
            } else {
                callback.onError(20004);
            }
            return null;
        }

        private Void registerEvreZaEvent(String tag, EventCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            // Same 221 threshold as getEvreZa. Newer frameworks receive the caller's package along
            // with the EventCallback.
            if (DkfUtils.isVersionAtLeast(this.context, "com.xiaomi.evreza", 221)) {
                channel.setCallback(pkg, tag, callback);
            } else {
                channel.setStatusCallback(tag, callback);
            }
            return null;
        }

        private Void unregisterEvreZaEvent(String tag, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            // Both branches end with onResult(null) once the synchronous framework call returns. A
            // RemoteException skips that reply.
            if (DkfUtils.isVersionAtLeast(this.context, "com.xiaomi.evreza", 221)) {
                channel.removeKey(pkg, tag);
            } else {
                channel.releaseSession(tag);
            }
            callback.onResult(null);
            return null;
        }

        private static Void stopRkeAction(String tag, int slot3, int slot4, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.setTimeout(tag, slot3, slot4, callback);
            return null;
        }

        private static Void cancelEvreZaSharing(String tag, String method, String param1, int param2, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.provisionKey(tag,method,param1,param2,callback);
            return null;
        }

        private static Void continueRkeAction(String requestId, int slot3, int slot4, byte[] data, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.transmitData(requestId, slot3, slot4, data, callback);
            return null;
        }

        private static Void getVehicleConnectionStatus(String appId, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.checkStatus(appId, callback);
            return null;
        }

        private static Void requestFullRkeStatus(String vid, int[] value1, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.loadKeys(vid, value1, callback);
            return null;
        }

        private static Void requestRkeStatus(String tripId, int[] value2, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.setMask(tripId, value2, callback);
            return null;
        }

        private static Void getUASetting(String vehicleId, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.queryState(vehicleId, callback);
            return null;
        }

        private static Void requestEvreZaSharing(String trip, KeyConfigurationData slotId, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.setConfiguration(trip, slotId, callback);
            return null;
        }

        private static Void getInviteEvreZaInfo(Uri docUri, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.openUri(docUri, callback);
            return null;
        }

        private static Void getVehicleProprietaryData(String destinationId, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.selectApplet(destinationId, callback);
            return null;
        }

        private static Void startSharingReEntryFPin(Uri docUri, byte[] pin, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.writeUriData(docUri, pin, callback);
            return null;
        }

        private static Void requestNewEvreZaSharing(String tag, KeyConfigurationData slotId, String payload, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.configureKey(tag, slotId, payload, callback);
            return null;
        }

        private Void unregisterRkeCallback(String appId, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            // At 221 or later the caller's package and appId go to deleteKey; otherwise
            // finishSession receives appId alone. The caller is then answered with onResult(null).
            if (DkfUtils.isVersionAtLeast(this.context, "com.xiaomi.evreza", 221)) {
                channel.deleteKey(pkg,appId);
            } else {
                channel.finishSession(appId);
            }
            callback.onResult(null);
            return null;
        }

        private static Void confirmEvreZaSharing(String appId, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.disableKey(appId, callback);
            return null;
        }

        private static Void createEvreZaByWirelessType(String deviceId, String vehicleId, String wirelessType, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.updateKey(deviceId,vehicleId,wirelessType,callback);
            return null;
        }

        private static Void registerSharingEvent(String tag, DataCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.addListener(tag, callback);
            return null;
        }

        private Void registerRkeCallback(String trip, MonitorCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            // At 221 or later the caller's package is passed to bindMonitor; otherwise
            // registerMonitor gets trip and the MonitorCallback only.
            if (DkfUtils.isVersionAtLeast(this.context, "com.xiaomi.evreza", 221)) {
                channel.bindMonitor(pkg, trip, callback);
            } else {
                channel.registerMonitor(trip,callback);
            }
            return null;
        }

        private static Void redeemSharingSession(Uri docUri, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.readUri(docUri, callback);
            return null;
        }

        private static Void sendVehicleOemAppMessage(String tag, byte[] command, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.writeData(tag, command, callback);
            return null;
        }

        private static Void getSharingSession(String vid, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.deactivate(vid, callback);
            return null;
        }

        private static Void startRedeemSharing(Uri docUri, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.deleteUri(docUri, callback);
            return null;
        }

        private static Void listSharingSessionIds(ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.shutdown(callback);
            return null;
        }

        private static Void setUserAuthenticationPolicy(String blob, String options, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.lookupKey(blob,options,callback);
            return null;
        }

        private static Void getPassiveEntry(String appId, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.resetKey(appId, callback);
            return null;
        }

        private static Void terminateRemoteEvreZa(String vehicleKey, String[] tripId, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.listItems(vehicleKey, tripId, callback);
            return null;
        }

        private static Void requestRkeAction(String tag, int value1, int value2, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.setRange(tag,value1,value2,callback);
            return null;
        }

        private static Void startRedeemSharingWithFPin(Uri docUri, byte[] pin, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.writeUri(docUri, pin, callback);
            return null;
        }

        private static Void terminateEvreZa(String seId, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.unregister(seId, callback);
            return null;
        }

        private static Void changeRkeStatusSubscription(String tripId, int[] value2, int[] value3, boolean isSubscribe, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.configureChannels(tripId,value2,value3,isSubscribe,callback);
            return null;
        }

        private static Void createEvreZa(String value1, String value2, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.openChannel(value1, value2, callback);
            return null;
        }

        private static Void setPassiveEntry(String deviceId, boolean isEnabled, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.setEnabled(deviceId,isEnabled,callback);
            return null;
        }

        private static Void getConnectedDeviceCount(ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.resume(callback);
            return null;
        }

        private static Void deactivateKey(String key, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.deactivateEvreZa(key, callback);
            return null;
        }

        private static Void cancelSharingSession(String vehicleId, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            channel.cancelSession(vehicleId, callback);
            return null;
        }

        /**
         * Chooses between two framework calls by the same 221 threshold. Only the newer one
         * receives the caller's package.
         */
        private Void listEvreZaIds(ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            if (DkfUtils.isVersionAtLeast(this.context, "com.xiaomi.evreza", 221)) {
                channel.verifyKey(pkg, callback);
            } else {
                channel.unregisterAll(callback);
            }
            return null;
        }

        /**
         * Lambda target for runGuarded. T is Void for helpers that reply through callbacks, and
         * byte[] for putData.
         */
        private interface RemoteCall<T> {
            T invoke(IEvreZaFramework dkf, String pkg) throws RemoteException;
        }

        // Verifies the caller, binds the framework and runs the call with the caller's package name.
        private <T> T runGuarded(ResultCallback callback, RemoteCall<T> call, boolean isSystemSignature) throws RemoteException {
            // Verification comes first, so an unverified caller never triggers a bind and is never
            // counted in clients.
            if (rejectIfUnverified(callback)) {
                return null;
            }
            // On the first call this blocks until the framework connects. Later calls return at
            // once while bound stays true.
            ServiceResult bindResult = ensureBound();
            if (callback != null) {
                // The callback is counted before the bind result is checked, so a failed bind
                // still adds one reference for the calling pid.
                registerCallback(callback);
            }

            if (!bindResult.isSuccess()) {
                LogUtil.i(TAG, "service not bound, return");
                if (callback != null) {
                    // The bind code from ensureBound, 3 or 11, is delivered to the caller through
                    // onError.
                    callback.onError(bindResult.code);
                }

                return null;
            }

            // Read only after ensureBound reported success. onServiceConnected sets it before
            // releasing the latch.
            IEvreZaFramework dkf = DKFService.this.remoteDkf;
            // The calling uid and pid are read here on the binder thread, while the incoming
            // transaction is still current.
            int callingUid = Binder.getCallingUid();
            int callingPid = Binder.getCallingPid();
            String pkg = getCallingProcessName(callingUid, callingPid);
            // The helper sends the reply itself, either through callback or by handing callback to
            // the framework. Its return value goes back to the stub method.
            return call.invoke(dkf, pkg);
        }

        private ServiceResult verifyCallerSignature() {
            int callingUid = Binder.getCallingUid();
            // Only the first package registered for the uid is checked, so an app sharing a uid
            // with others is judged by that package.
            String packageName = getCallingPackage(callingUid);
            if (TextUtils.isEmpty(packageName)) {
                return failWith(packageName, "", "invalid packageName", 20);
            }
            String signature = getSignatureHash(packageName);
            // A package whose certificate cannot be read or hashed fails with code 20, and the
            // failure is reported.
            if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(signature)) {
                return failWith(packageName, signature, "invalid signature", 20);
            }
            // Callers signed with the same certificate as this app pass without consulting the
            // whitelist. That success is only logged, not reported.
            if (TextUtils.equals(signature, getSystemSignature())) {
                return succeedWith(packageName, signature, "match, use system signature");
            }
            try {
                // The first match uses the whitelist fetched with the flag false. A null result
                // (empty list) or a mismatch falls through to a second fetch, and ConfigManager
                // may throw ApiException here.
                ServiceResult match = matchWhitelist(packageName, signature, ConfigManager.getInstance(context).fetchWhitelist(false, "DKF_SERVICE_WHITELIST"));
                if (match != null && match.isSuccess()) {
                    return match;
                }
                LogUtil.i(TAG, "reload whitelist");
                // Second fetch, with the flag true. Example: a pair missing from the first list
                // fails the first match, which already reports one failure event, and can then
                // succeed here.
                match = matchWhitelist(packageName, signature, ConfigManager.getInstance(context).fetchWhitelist(true, "DKF_SERVICE_WHITELIST"));
                // A mismatch on the second list is returned as it is. Only an empty second list
                // reaches the not-in-whitelist failure below.
                if (match != null) {
                    return match;
                }
                return failWith(packageName, signature, "not in whitelist", 20);
            } catch (ApiException e) {
                // A whitelist fetch error gives the caller the exception's own code and message
                // instead of 20.
                return failWith(packageName, signature, e.mErrorMsg, e.mErrorCode);
            }
        }

        /**
         * Successes are logged only; nothing is sent to tracking.
         */
        private ServiceResult succeedWith(String packageName, String signature, String reason) {
            LogUtil.i(TAG, reason + " " +  packageName + " " + signature);
            return new ServiceResult(0);
        }

        /**
         * Every failure is reported to tracking with isSuccess false, then logged and returned
         * with its code.
         */
        private ServiceResult failWith(String packageName, String signature, String reason, int code) {
            reportCallService(packageName, signature, false, code);
            LogUtil.e(TAG, reason + " " +  packageName + " " + signature);
            return new ServiceResult(code);
        }

        private ServiceResult matchWhitelist(String packageName, String signature, List<ServiceWhitelist> whitelist) {
            // null means there is no list to judge by. verifyCallerSignature handles that
            // differently from a mismatch.
            if (CollectionUtils.isListEmpty(whitelist)) {
                return null;
            }
            for (ServiceWhitelist item: whitelist) {
                // Package name and signature hash must match within the same entry. String.equals
                // is case-sensitive, so stored hashes must be in exactly the form
                // Coder.bytesToHexString produces.
                if (item.getPackageName().equals(packageName) && item.getSignature().equals(signature)) {
                    return succeedWith(packageName, signature, "match");
                }
            }
            return failWith(packageName, signature, "mismatch", 20);
        }

        private String getSignatureHash(String packageName) {
            try {
                // GET_SIGNATURES returns the signing certificates; only the first one is hashed.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (packageInfo != null && packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                    // SHA-1 of the certificate's encoded bytes, turned into hex text. This is the
                    // form compared with the system hash and with whitelist entries.
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
                    messageDigest.update(packageInfo.signatures[0].toByteArray());
                    return Coder.bytesToHexString(messageDigest.digest());
                }
            } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
                LogUtil.e(TAG, "getSignature failed");
            }
            // null covers a missing package, no signatures or no SHA-1 provider, and makes
            // verifyCallerSignature fail with 20.
            return null;
        }

        private void reportCallService(String packageName, String signature, boolean isSuccess, int errorCode) {
            // One tracking event per failed verification, carrying the package, signature hash,
            // outcome and code.
            OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
            params.putParam("tsm_service", "DKFService")
                    .putParam("tsm_service_package_name", packageName)
                    .putParam("tsm_service_signature", signature)
                    .putParam("tsm_service_isSuccess", isSuccess)
                    .putParam("tsm_service_error_code", errorCode);
            OneTrackHelper.track("tsm_callService", params);
        }

        private String getCallingPackage(int uid) {
            PackageManager packageManager = context.getPackageManager();
            String[] packages = packageManager.getPackagesForUid(uid);
            if (packages != null && packages.length != 0) {
                // A uid can map to several packages; the first one in the returned array is used.
                return packages[0];
            }
            // Returns an empty string, not null, when the uid has no package.
            // verifyCallerSignature rejects it through TextUtils.isEmpty.
            return "";
        }

        private String getSystemSignature() {
            // Hash of this app's own fixed package name, recomputed on every verification.
            return getSignatureHash("com.miui.dalmedor");
        }

        /**
         * Returns true when the call must stop. By then the failure code has already been
         * delivered to callback, if there is one.
         */
        private boolean rejectIfUnverified(ResultCallback callback) throws RemoteException {
            ServiceResult result = verifyCallerSignature();
            if (result.isSuccess()) {
                return false;
            }
            if (callback != null) {
                callback.onError(result.code);
            }
            return true;
        }

        /**
         * The result is the first package listed for the calling process, found by matching pid
         * among the running processes.
         */
        private String getCallingProcessName(int uid, int pid) {
            String processName = null;
            ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                if (pid == info.pid) {
                    // pkgList[0] is the first package entry of the process whose pid matched.
                    processName = info.pkgList[0];
                    break;
                }
            }
            if (TextUtils.isEmpty(processName)) {
                // When the pid is not among the listed processes, falls back to the uid's first
                // package.
                return getCallingPackage(uid);
            }
            return processName;
        }

        private static Void activate(String template, ResultCallback callback, IEvreZaFramework channel, String pkg) throws RemoteException {
            // Forwards template and callback to the framework's attachListener. The stub's
            // selectApplet reaches this helper.
            channel.attachListener(template, callback);
            return null;
        }
    }
}
