/*
 * Runs as a started foreground service that moves each start intent onto one background handler
 * thread, which drives BLE scanning and UWB transit sessions according to the intent's action.
 * Callers use startAction or startActionWithExtras, and onStartCommand wraps the intent in a
 * message for BleHandler, whose handleIntent branches on the action. Those branches open or close
 * BLE through BleManager, start, stop or reset UWB sessions through TsmUwbManager, read SE
 * transaction info and schedule auto-recharge work. Because one looper runs all handler work,
 * actions are processed one at a time, and sleeps inside them delay every queued action. Delayed
 * tasks are tagged with tokens so that later actions can cancel them.
 */
package com.miui.dalmedor.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.ui.widget.VibrationHelper;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.BleManager;
import com.miui.dalmedor.util.IntentSendUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NfcUtils;
import com.miui.dalmedor.util.NotificationHelper;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.uwb.SeTransactionReader;
import com.miui.dalmedor.uwb.TsmUwbManager;
import com.miui.dalmedor.uwb.UwbResourceFreeWorker;
import com.miui.dalmedor.uwb.UwbStationDeleter;
import com.miui.dalmedor.uwb.UwbTimingTracker;

public class BLEScanService extends Service {
    private static final String TAG = "BLEScanService";
    /**
     * Each posted message carries this what value, and handleIntent ignores any other, so the
     * intent's action alone picks the branch.
     */
    private static final int MSG_SCREEN_ON = 1;

    /**
     * Tags the delayed finishUwbTransaction so that the failure, SE-read, reset, switch-off and
     * close actions can drop it with removeCallbacksAndMessages before it runs.
     */
    private static final String TOKEN_UWB_AUTH_OK_DELAY = "token_uwb_auth_ok_delay";

    /**
     * Tags the delayed BLE close; scheduleBleClose and setBleScanning remove it first, so a
     * pending close cannot shut BLE right after it has been reopened.
     */
    private static final String TOKEN_CLOSE_BLE_DELAY = "token_close_ble_delay";
    private static final long CLOSE_BLE_DELAY_TIME = 5000L;
    /**
     * Used only in the NFC read branch when no UWB session is initialized, where it blocks the
     * handler thread for 2 seconds before the SE is read.
     */
    private static final int SE_READ_DELAY_TIME = 2000;

    /**
     * Both fields are volatile because onCreate assigns them on the main thread while handler
     * callbacks and onStart read them.
     */
    private volatile Looper mLooper;
    private volatile BleHandler mBleHandler;

    private final class BleHandler extends Handler {
        BleHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            handleIntent((Intent) msg.obj, msg.what);
        }
    }

    /**
     * With fromBleScan true, stopBleScanning is posted for 5000 ms later; with false, BLE closes
     * at once. Any earlier pending close is removed first, so at most one stays queued.
     */
    private void scheduleBleClose(boolean fromBleScan) {
        mBleHandler.removeCallbacksAndMessages(TOKEN_CLOSE_BLE_DELAY);
        if (fromBleScan) {
            mBleHandler.postDelayed(this::stopBleScanning, TOKEN_CLOSE_BLE_DELAY,
                    CLOSE_BLE_DELAY_TIME);
        } else {
            BleManager.getInstance(getApplicationContext()).close(getApplicationContext());
        }
    }

    /**
     * Missing name or advertising bytes end the call. Otherwise the device name must match the
     * current direction: ENTRY_SZ01 when not in entry status, EXIT_SZ02 when in entry status. Any
     * other name is ignored.
     */
    private void handleBleDeviceFound(Intent intent) {
        String deviceName = intent.getStringExtra("ble_device_name");
        if (TextUtils.isEmpty(deviceName)) {
            Logger.debug(TAG, "handleBLEDeviceFound deviceName is null");
            return;
        }
        byte[] advertisingBytes = intent.getByteArrayExtra("ble_advertising_bytes");
        if (advertisingBytes == null) {
            Logger.debug(TAG, "handleBLEDeviceFound advertisingBytes is null");
            return;
        }
        boolean isEntryStatus = TsmUwbManager.isUwbEntry(getApplicationContext());
        Logger.debug(TAG, "handleBLEDeviceFound deviceName:" + deviceName + ", isEntryStatus:" + isEntryStatus);
        if ((!isEntryStatus && deviceName.startsWith("ENTRY_SZ01"))
                || (isEntryStatus && deviceName.startsWith("EXIT_SZ02"))) {
            // An already initialized session is left as it is, and this sighting is dropped.
            if (TsmUwbManager.getInstance(getApplicationContext()).isInitialized()) {
                Logger.debug(TAG, "found uwb device but uwb is initialized ");
                return;
            }
            UwbTimingTracker.Companion.getInstance().onBleScanEnd(System.currentTimeMillis());
            playStepTipsInBackground(1);
            CardInfo cardInfo = CardInfoManager.getInstance(getApplicationContext()).getTransCard("SZT_MOT");
            if (cardInfo == null) {
                Logger.debug(TAG, "handleBLEDeviceFound cardInfo is null");
                return;
            }
            // The card is activated before initUwb, and a null card ends the call before any UWB
            // work starts.
            DaemonService.activateCard(getApplicationContext(), cardInfo);
            boolean isInitUwbSuccess = TsmUwbManager.getInstance(getApplicationContext()).initUwb(deviceName, advertisingBytes);
            Logger.debug(TAG, "handleBLEDeviceFound isInitUwb:" + isInitUwbSuccess);
            // Failed inits are counted in preferences. Starting from 0 stored, the first failure
            // stores 1 and the second stores 2, and both reopen BLE and return. A third failure
            // gives 3, which is not below 3, so it falls through: the counter resets to 0 and the
            // timeout work starts just as after a success.
            int initCount = PreferenceUtils.getInt(getApplicationContext(), "uwb_init_count", 0) + 1;
            if (!isInitUwbSuccess && initCount < 3) {
                PreferenceUtils.putInt(getApplicationContext(), "uwb_init_count", initCount);
                setBleScanning(false);
                return;
            }
            UwbTimingTracker.Companion.getInstance().onUwbInit(System.currentTimeMillis());
            PreferenceUtils.putInt(getApplicationContext(), "uwb_init_count", 0);
            // Cancelling before starting leaves one timeout job, with its window restarted from
            // now.
            UwbResourceFreeWorker.cancelUwbTimeoutWork(getApplicationContext());
            UwbResourceFreeWorker.startUwbTimeoutWork(getApplicationContext());
        }
    }

    private void stopBleScanning() {
        BleManager.getInstance(getApplicationContext()).close(getApplicationContext());
    }

    /**
     * Does nothing unless UWB is ready. Otherwise it clears the auth status, stops the session,
     * reads the SE transaction, schedules auto-recharge and reopens BLE. It runs as the delayed
     * task posted by the not-ready branch.
     */
    private void finishUwbTransaction() {
        if (TsmUwbManager.isUwbReady(getApplicationContext())) {
            TsmUwbManager.setUwbAuthStatus(getApplicationContext(), false);
            TsmUwbManager.getInstance(getApplicationContext()).stopAndResetSync(false);
            SeTransactionReader.readTransactionInfo(getApplicationContext());
            startAutoRecharge();
            setBleScanning(false);
        }
    }

    // Type 4 vibrates instead of playing a ringtone.
    private void playStepTips(int stepType) {
        // Runs on a thread of its own from playStepTipsInBackground, so its sleeps never stall the
        // handler.
        if (stepType == 4) {
            VibrationHelper helper = new VibrationHelper(getApplicationContext());
            try {
                helper.vibrate(3);
                // The vibration is given 200 ms, and the finally block cancels it even when the
                // sleep is interrupted.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                helper.cancel();
            }
            return;
        }
        // For other types, stepType is used as a RingtoneManager type; the shown caller passes 1,
        // which is TYPE_RINGTONE, so the default ringtone sounds.
        Uri uri = RingtoneManager.getDefaultUri(stepType);
        Ringtone tone = RingtoneManager.getRingtone(getApplicationContext(), uri);
        if (stepType == 4) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setLegacyStreamType(4).build();
            tone.setAudioAttributes(audioAttributes);
        }
        // getRingtone can return null when no ringtone resolves, so play and stop are both
        // guarded.
        if (tone != null) {
            Logger.debug(TAG, "stepTips type:" + stepType);
            tone.play();
        }
        try {
            // The tone plays for 400 ms before the finally block stops it.
            long delayTime = stepType == 4 ? 500L : 400L;
            Thread.sleep(delayTime);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (tone != null) {
                Logger.debug(TAG, "stepTips stop, type:" + stepType);
                tone.stop();
            }
        }
    }

    /**
     * A null intent, for example after a sticky restart, is dropped. Otherwise the action selects
     * one branch, and every branch runs to its end before the next queued intent is handled.
     */
    private void handleIntent(Intent intent, int what) {
        Logger.info("BLEScanService onHandleIntent intent:" + intent);
        if (intent == null) {
            return;
        }
        if (what == MSG_SCREEN_ON) {
            String action = intent.getAction();
            // Scanning starts on screen-on only when UWB is ready and no session is already
            // initialized.
            if ("android.intent.action.SCREEN_ON".equals(action)) {
                if (!TsmUwbManager.getInstance(getApplicationContext()).isInitialized()
                        && TsmUwbManager.isUwbReady(getApplicationContext())) {
                    setBleScanning(true);
                }
            } else if ("com.miui.dalmedor.action.BLE_SCAN".equals(action)) {
                // When BleManager does not handle the scan result, BLE is reopened without the
                // scan flag, but only while UWB is ready.
                if (TsmUwbManager.isUwbReady(getApplicationContext())
                        && !BleManager.getInstance(getApplicationContext()).handleScanResultIntent(getApplicationContext(), intent)) {
                    setBleScanning(false);
                }
            } else if ("action_uwb_transaction_failed".equals(action)) {
                // On failure the pending finish is dropped and the session stopped, then UWB is
                // switched off and back on to reset it before BLE reopens.
                mBleHandler.removeCallbacksAndMessages(TOKEN_UWB_AUTH_OK_DELAY);
                TsmUwbManager.getInstance(getApplicationContext()).stopAndResetSync(false);
                if (TsmUwbManager.isUwbReady(getApplicationContext())) {
                    TsmUwbManager.getInstance(getApplicationContext()).setUwbEnabled(false);
                    TsmUwbManager.getInstance(getApplicationContext()).setUwbEnabled(true);
                    setBleScanning(false);
                }
            } else if ("action_uwb_transaction_not_ready".equals(action)) {
                mBleHandler.removeCallbacksAndMessages(TOKEN_UWB_AUTH_OK_DELAY);
                // The finish is deferred by delay_time ms; a missing extra gives 0, so it runs as
                // soon as the queue reaches it. A vibration tip plays meanwhile.
                int delayTime = intent.getIntExtra("delay_time", 0);
                Logger.debug(TAG, "uwb transaction not ready, time: " + delayTime);
                playStepTipsInBackground(4);
                mBleHandler.postDelayed(this::finishUwbTransaction, TOKEN_UWB_AUTH_OK_DELAY, delayTime);
            } else if (!"action_uwb_switch_off".equals(action) && !"action_close_ble".equals(action)) {
                if ("action_uwb_transaction_read_se_card".equals(action)) {
                    mBleHandler.removeCallbacksAndMessages(TOKEN_UWB_AUTH_OK_DELAY);
                    UwbTimingTracker.Companion tracker = UwbTimingTracker.Companion;
                    tracker.getInstance().onUwbTransactionStart(System.currentTimeMillis());
                    TsmUwbManager.getInstance(getApplicationContext()).stopAndResetSync(false);
                    // The auth status is cleared here only when NFC is off.
                    if (!NfcUtils.isNfcEnabled(getApplicationContext())) {
                        TsmUwbManager.setUwbAuthStatus(getApplicationContext(), false);
                    }
                    SeTransactionReader.readTransactionInfo(getApplicationContext());
                    tracker.getInstance().onUwbTransactionEnd(System.currentTimeMillis());
                    startAutoRecharge();
                    setBleScanning(false);
                } else if ("action_nfc_transaction_read_se_card".equals(action)) {
                    // Both flags are read before any reset. If no session is initialized, the
                    // handler waits 2 seconds before reading the SE. BLE reopens only when a
                    // session was running or the scan config is OK.
                    boolean isInitialized = TsmUwbManager.getInstance(getApplicationContext()).isInitialized();
                    boolean isScanConfigOk = BleManager.getInstance(getApplicationContext()).isScanConfigOk();
                    if (isInitialized) {
                        mBleHandler.removeCallbacksAndMessages(TOKEN_UWB_AUTH_OK_DELAY);
                        TsmUwbManager.getInstance(getApplicationContext()).stopAndResetSync(true);
                    } else {
                        try {
                            Thread.sleep(SE_READ_DELAY_TIME);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    SeTransactionReader.readTransactionInfo(getApplicationContext());
                    if (isInitialized || isScanConfigOk) {
                        setBleScanning(false);
                    }
                } else if ("action_ble_scan_coarse_device_found".equals(action)) {
                    BleManager.getInstance(getApplicationContext()).handleDeviceFoundIntent(getApplicationContext(), intent);
                } else if ("action_ble_scan_fine_device_found".equals(action)) {
                    handleBleDeviceFound(intent);
                } else if ("action_uwb_switch_on".equals(action)) {
                    setBleScanning(false);
                } else if ("action_reset_uwb_transaction".equals(action)) {
                    TsmUwbManager.getInstance(getApplicationContext()).restartSessions();
                } else if ("action_ble_discovery_client_not_ready".equals(action)) {
                    // The open_ble extra chooses between reopening BLE and restarting the UWB
                    // timeout work.
                    if (intent.getBooleanExtra("open_ble", false)) {
                        setBleScanning(false);
                    } else {
                        UwbResourceFreeWorker.cancelUwbTimeoutWork(getApplicationContext());
                        UwbResourceFreeWorker.startUwbTimeoutWork(getApplicationContext());
                    }
                } else if ("action_reset_uwb_secure_data".equals(action)) {
                    mBleHandler.removeCallbacksAndMessages(TOKEN_UWB_AUTH_OK_DELAY);
                    TsmUwbManager.getInstance(getApplicationContext()).retryResetSession();
                } else if ("action_reset_ble".equals(action)) {
                    TsmUwbManager.getInstance(getApplicationContext()).stopAndResetSync(true);
                    setBleScanning(false);
                } else if ("action_from_geo_to_ble_always".equals(action)) {
                    UwbStationDeleter.getInstance().delete(getApplicationContext(), "A0000006320101050113581058000000", null);
                    setBleScanning(false);
                } else if ("action_ble_discovery_client_killed".equals(action)) {
                    // BLE is closed at once, and it reopens only if UWB is ready with no session
                    // initialized.
                    scheduleBleClose(false);
                    BleManager.getInstance(getApplicationContext()).onDiscoveryClientKilled();
                    if (TsmUwbManager.isUwbReady(getApplicationContext())
                            && !TsmUwbManager.getInstance(getApplicationContext()).isInitialized()) {
                        setBleScanning(false);
                    }
                }
            } else {
                // Teardown for switch-off and close-BLE: it drops the pending finish and the
                // timeout work, stops the session and closes BLE at once.
                mBleHandler.removeCallbacksAndMessages(TOKEN_UWB_AUTH_OK_DELAY);
                UwbResourceFreeWorker.cancelUwbTimeoutWork(getApplicationContext());
                TsmUwbManager.getInstance(getApplicationContext()).stopAndResetSync(false);
                scheduleBleClose(false);
            }
        }
    }

    /**
     * Any pending delayed close is removed first, so reopening is not undone by a close queued
     * earlier.
     */
    private void setBleScanning(boolean startScan) {
        this.mBleHandler.removeCallbacksAndMessages(TOKEN_CLOSE_BLE_DELAY);
        BleManager.getInstance(getApplicationContext()).open(getApplicationContext(), startScan);
    }

    private void startAutoRecharge() {
        // The fixed identifier is stored under PREF_KEY before the work is scheduled, and the work
        // is told to skip uploading the trade.
        PreferenceUtils.putString(getApplicationContext(), PreferenceUtils.PREF_KEY, "A0000006320101050113581058000000");
        Bundle autoRechargeParams = new Bundle();
        autoRechargeParams.putBoolean("ignore_upload_trade", true);
        AutoRechargeWorker.scheduleAutoRechargeWork(getApplicationContext(), autoRechargeParams);
    }

    public static void startAction(Context context, String action) {
        startActionWithExtras(context, action, new Bundle());
    }

    /**
     * Builds an explicit intent for this service, limited to the app's package, with the given
     * extras copied in. IntentSendUtils then delivers it.
     */
    public static void startActionWithExtras(Context context, String action, Bundle extras) {
        Intent intent = new Intent(context, BLEScanService.class);
        intent.setAction(action);
        intent.putExtras(extras);
        intent.setPackage("com.miui.dalmedor");
        IntentSendUtils.startService(context, intent);
    }

    /**
     * Tips sound only in preview mode. They play on a new thread so that their sleeps don't hold
     * up the handler queue.
     */
    private void playStepTipsInBackground(int stepType) {
        if (AppEnvironment.isPreviewMode()) {
            new Thread(() -> {
                BLEScanService.this.playStepTips(stepType);
            }).start();
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The thread and handler are created here so that they exist before the first
        // onStartCommand posts to them.
        HandlerThread thread = new HandlerThread("BLEScanService Thread");
        thread.start();
        mLooper = thread.getLooper();
        mBleHandler = new BleHandler(mLooper);
    }

    @Override
    public void onStart(@Nullable Intent intent, int startId) {
        Message msg = this.mBleHandler.obtainMessage();
        msg.what = MSG_SCREEN_ON;
        msg.obj = intent;
        mBleHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        Logger.verbose("BLEScanService onStartCommand flags:" + flags + ", startId:" + startId + ", intent:" + intent);
        // The service is promoted to the foreground with notification id 1001 on each start,
        // before the intent is queued. START_STICKY lets the system restart it with a null intent,
        // which handleIntent ignores.
        startForeground(1001,
                NotificationHelper.buildForegroundNotification(getApplicationContext()));
        onStart(intent, startId);
        return START_STICKY;
    }
}
