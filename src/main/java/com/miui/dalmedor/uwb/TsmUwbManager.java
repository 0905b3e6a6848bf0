/*
 * Brings up ultra-wideband ranging from a Bluetooth advertisement: initUwb turns the radio on if
 * needed, registers the vendor device callback, parses the advertisement's configuration record
 * into fields, opens four ranging sessions and then starts them. The parsed fields (session ID
 * bytes, peer short address, spec version, epoch bytes) and the shared UwbConfig singleton feed
 * the session parameters, so parsing must happen before configureSessions. Every open, start, stop
 * and close is asynchronous. A fresh CountDownLatch is handed to the session's callback and
 * awaited for one second, then the callback's recorded state is checked. Session records live in
 * sessionMap, which the callbacks receive; teardown stops active sessions, closes all of them,
 * clears the map and unregisters callbacks. Static helpers store and read status flags through
 * PreferenceUtils.
 */
package com.miui.dalmedor.uwb;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.uwb.UwbAddress;
import android.uwb.UwbManager;

import androidx.core.content.ContextCompat;

import com.google.uwb.support.fira.FiraOpenSessionParams;
import com.miui.dalmedor.service.BLEScanService;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.Logger;

import uwbsupport.HybridConfig;
import uwbsupport.UwbAddressParams;

import nxp.uwb.ConfigParamsBuilder;
import nxp.uwb.NxpUwbManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton. initUwb and stopAndResetSync are synchronized on it, while the reset and
 * restart helpers and the status getters run without that lock.
 */
public class TsmUwbManager {

    private static final String TAG = "TsmUwbManager";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile TsmUwbManager instance;

    private Context context;
    private UwbManager uwbManager;
    /**
     * Vendor manager used for per-session callbacks, extended app configurations, use case ids,
     * epoch time and erase requests.
     */
    private NxpUwbManager mNxpUwbManager;
    /**
     * Created once and reused across initCallbacks calls, so unregisterCallbacks removes the same
     * object that was registered.
     */
    private DeviceResultCallback mNxpCallback;
    /**
     * Chip id passed to every openRangingSession call.
     */
    private String chipId;

    /**
     * Milliseconds, from two big-endian bytes of the advertisement's configuration record; for
     * example 0x01 0xF4 gives 500.
     */
    private int rangingDuration = 0;
    private final int defaultChannel = 1;
    private final int defaultPreambleLength = 4;
    private final int defaultSfdId = 0;
    private final int defaultStsMode = 1;
    private final int defaultAddressLength = 4;
    /**
     * Overwritten by the advertisement. configureSessions treats any value below 2 as the older
     * layout, and applyRadioConfig uses it to pick the HPRF poll settings.
     */
    private byte specVersion = 0x01;
    private final byte[] headerBytes = new byte[]{(byte) 0xfe, (byte) 0xdc};
    private final byte[] sessionKeyBytes = new byte[]{(byte) 0xdf, (byte) 0xce, (byte) 0xab, 0x12, 0x34, 0x56};
    /**
     * Mutable: the advertised session ID is copied in. Byte 3 chooses the entry or exit constants
     * in configureSessions and resetSecureDataSession, and all four bytes become the hybrid
     * session id.
     */
    private final byte[] sessionIdBytes = new byte[]{0x11, 0x11, 0x11, 0x11};
    /**
     * Peer short address. It is replaced only when the control byte says the address is
     * user-provided, and it serves as the single destination of the data and static sessions.
     */
    private final byte[] bleMacBytes = new byte[]{(byte) 0xee, (byte) 0xee};
    /**
     * Replaced only when the control byte's epoch flag is set; sent through setEpochTime for spec
     * version 2 and above.
     */
    private final byte[] epochTimeBytes = new byte[]{0x45, 0x54, 0x45, 0x54};
    /**
     * One background thread delivers all adapter, device and session callbacks, so the latches
     * awaited on the caller's thread can be released while that thread blocks.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    /**
     * True while sessions are being stopped for a reset. It is exposed through isResetting without
     * locking, hence volatile.
     */
    private volatile boolean resetting;
    /**
     * Set only after all sessions start. markUninitialized clears it, which makes initUwb run the
     * full setup again.
     */
    private volatile boolean initialized;

    /**
     * Shared radio settings written by applyRadioConfig and read when building every session's
     * parameters.
     */
    private UwbConfig config = UwbConfig.getInstance();

    /**
     * Keyed by session id; the callbacks are given this map and getSessionHandle looks handles up
     * in it. Insertion order decides the order in which startSessions starts sessions and
     * deinitSessions closes them.
     */
    private final Map<Integer, RangingSessionWrapper> sessionMap = new LinkedHashMap<>();

    /**
     * The UwbManager service is dereferenced at once for its chip id, so a device without that
     * service ends construction with an exception.
     */
    private TsmUwbManager(Context context) {
        this.context = context;
        uwbManager = context.getSystemService(UwbManager.class);
        mNxpUwbManager = NxpUwbManager.getInstance(context);
        chipId = uwbManager.getDefaultChipId();
    }

    /**
     * Restarts only the data-phase session. It stops the session, waits for Idle, pauses briefly,
     * then starts it and waits for Active. Returns false on any timeout, wrong state or exception,
     * or when no map entry carries the expected handle.
     */
    private boolean resetSecureDataSession() {
        this.resetting = true;
        // Same choice as in configureSessions: exit byte 0x12 selects the second constant,
        // otherwise the first. getSessionHandle turns that session id into the handle stored in
        // the map, or 0 if the id has no entry.
        int sessionHandle = getSessionHandle(sessionIdBytes[3] == 0x12 ? 0x535A5455 : 0x535A5454);
        RangingSessionWrapper tempSessionInfo = null;
        try {
            for (RangingSessionWrapper sessionInfo : sessionMap.values()) {
                // Matches by handle, because the id was already translated and the map's values
                // carry handles.
                if (sessionInfo.getHandle() == sessionHandle) {
                    CountDownLatch latch = new CountDownLatch(1);
                    // The latch must be installed before stop so the callback that stop triggers
                    // is not missed.
                    sessionInfo.getCallback().setLatch(latch);
                    sessionInfo.getSession().stop();
                    if (!latch.await(1L, TimeUnit.SECONDS)) {
                        Logger.debug("TsmUwbManager", "resetSecureDataSession timeout waiting for Session stop!");
                        return false;
                    } else if (sessionInfo.getState() != UwbRangingCallback.UwbSessionState.Idle) {
                        Logger.debug("TsmUwbManager", "resetSecureDataSession stopping of session " + sessionInfo.getHandle() + " failed!");
                        return false;
                    } else {
                        tempSessionInfo = sessionInfo;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("TsmUwbManager", e.toString());
            return false;
        } finally {
            // The resetting flag covers only the stop phase; it is cleared before the restart
            // begins.
            resetting = false;
        }

        try {
            if (tempSessionInfo == null) {
                Logger.debug("TsmUwbManager", "resetSecureDataSession tempSessionInfo is null");
                return false;
            }
            // Short pause between the confirmed stop and the new start.
            Thread.sleep(20L);
            // If the state moved away from Idle during the pause, the start is skipped and the
            // method still returns true.
            if (tempSessionInfo.getState() == UwbRangingCallback.UwbSessionState.Idle) {
                CountDownLatch latch = new CountDownLatch(1);
                tempSessionInfo.getCallback().setLatch(latch);
                tempSessionInfo.getSession().start(new PersistableBundle());
                if (!latch.await(1L, TimeUnit.SECONDS)) {
                    Logger.debug("TsmUwbManager", "resetSecureDataSession timeout waiting for Session start!");
                    return false;
                } else if (tempSessionInfo.getState() != UwbRangingCallback.UwbSessionState.Active) {
                    Logger.debug("TsmUwbManager", "resetSecureDataSession starting of session " + tempSessionInfo.getHandle() + " failed!");
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Logger.e("TsmUwbManager", "resetSecureDataSession error", e);
            return false;
        }
    }

    /**
     * Extracts the UWB configuration record from raw advertising bytes and stores its fields.
     * Returns false only for an empty name or null data; with no 0xFF record it still returns true
     * and leaves the earlier field values in place.
     */
    private boolean setUwbConfiguration(String name, byte[] data) {
        Logger.debug(TAG, "setUwbConfiguration");

        if (TextUtils.isEmpty(name)) {
            Logger.debug(TAG, "setUwbConfiguration deviceName is null");
            return false;
        }

        if (data == null) {
            Logger.debug(TAG, "setUwbConfiguration advertisingBytes is null");
            return false;
        }

        StringBuilder localName = new StringBuilder();
        StringBuilder uwbConfig = new StringBuilder();

        byte[] bleMacB = new byte[]{0x00, 0x00};
        byte[] sessionID = new byte[]{0x00, 0x00, 0x00, 0x00};
        // Seventeen bytes is the most that is read: eleven fixed bytes, two optional address bytes
        // and four optional epoch bytes.
        byte[] config = new byte[17];

        int start = 0;
        int i = 0;
        boolean uwbConfigFound = false;
        boolean unknownFound = false;

        // Walk the advertising records (length, type, payload) until the UWB config or an unknown record is found
        while (!uwbConfigFound && !unknownFound && start >= 0 && start + 1 < data.length) {
            // Each record is [length, type, payload], with length counting the type byte, so the
            // payload spans start+2 through start+length.
            byte length = data[start];
            byte key = data[start + 1];
            if (key == (byte) 0xff) {
                uwbConfigFound = true;
                // Copying stops at the record end, the data end or seventeen bytes, whichever
                // comes first. For example, at start 6 with length 18, i runs from 2 to 18,
                // copying data[8] through data[24] into config[0..16].
                for (i = 2; i < length + 1 && i + start < data.length && i - 2 < config.length; i++) {
                    uwbConfig.append(" ");
                    uwbConfig.append(String.format("%02X", data[i + start] & 0xff));
                    config[i - 2] = data[i + start];
                }
                Logger.debug(TAG, "UWB Config " + uwbConfig);
            } else if (key == (byte) 0x09) {
                for (i = 2; i < length + 1 && i < data.length; i++) {
                    localName.append(String.format("%c", data[i] & 0xff));
                }
                Logger.debug(TAG, "Local name = " + localName);
            } else {
                Logger.debug(TAG, "Unknown Information");
                unknownFound = true;
            }
            // If the scan index did not move past the record start, the next pass would reread the
            // same bytes, so the walk ends. For example, a record of length 0 at start 4 leaves i
            // at 2, which is not past 4.
            if (!uwbConfigFound && i <= start) {
                unknownFound = true;
            }
            // The next record begins where the payload loop stopped; for example, a record of
            // length 5 at start 0 ends at 6.
            start = i;
        }

        if (uwbConfigFound) {
            String hus = "";
            String epoch_time = "";
            Logger.debug(TAG, "ManufacturerID " + String.format("%02X", config[0]) + " " + String.format("%02X", config[1]));

            Logger.debug(TAG, "Spec version " + String.format("%02X", config[2]));
            specVersion = config[2];

            Logger.debug(TAG, "Control Byte " + String.format("%02X", config[3]));
            // Bit 0 of the control byte: clear means the peer address comes from the BLE MAC, set
            // means the record carries two address bytes at offset 11.
            if ((config[3] & 0x01) == 0) {
                hus = "From BLE MAC";
                Logger.debug(TAG, "HUS MAC address from BLE MAC");
            } else if ((config[3] & 0x01) == 1) {
                hus = "By User";
                Logger.debug(TAG, "HUS MAC address is provided by User");
            } else {
                hus = "Unknown";
                Logger.debug(TAG, "HUS MAC address unknown");
            }

            // Bit 2 (value 4) marks four epoch bytes that follow the fixed part and any address
            // bytes.
            if ((config[3] & 0x04) == 4) {
                epoch_time = "Provided";
                Logger.debug(TAG, "EPOCH_TIME value provided via BLE!");
            } else {
                epoch_time = "Not Provided";
            }

            System.arraycopy(config, 4, sessionID, 0, 4);
            Logger.debug(TAG, "UWB session ID = " + String.format("%02X", sessionID[0]) + " " + String.format("%02X", sessionID[1]) + " "
                    + String.format("%02X", sessionID[2]) + " " + String.format("%02X", sessionID[3]));
            // Copied into the field so configureSessions and resetSecureDataSession see the
            // advertised id.
            System.arraycopy(sessionID, 0, sessionIdBytes, 0, 4);

            // Big-endian 16-bit value from offsets 8 and 9; toUnsignedInt keeps bytes above 0x7F
            // positive. For example, 0x01, 0xF4 gives 256 + 244 = 500.
            rangingDuration = Byte.toUnsignedInt(config[8]);
            rangingDuration = rangingDuration << 8;
            rangingDuration = rangingDuration + Byte.toUnsignedInt(config[9]);
            Log.d(TAG, "Ranging duration = " + String.format("%d", rangingDuration) + "ms");

            // Offset 10 encodes the radio settings written into the shared UwbConfig.
            applyRadioConfig(config[10], specVersion);

            // Optional fields are read in order from offset 11. counter advances past the address
            // only when it is present, so the epoch starts at offset 11 or 13.
            int counter = 11;
            if (hus.equals("By User")) {
                bleMacB[0] = config[counter];
                bleMacB[1] = config[counter + 1];
                hus = String.format("%02X", bleMacB[0]) + String.format("%02X", bleMacB[1]);
                Logger.debug(TAG, "BLE MAC address = " + hus);
                counter += 2;
                System.arraycopy(bleMacB, 0, bleMacBytes, 0, 2);
            }
            // For example, control byte 0x05 sets both bits, so the address is config[11..12] and
            // the epoch is config[13..16].
            if (epoch_time.equals("Provided")) {
                epochTimeBytes[0] = config[counter];
                epochTimeBytes[1] = config[counter + 1];
                epochTimeBytes[2] = config[counter + 2];
                epochTimeBytes[3] = config[counter + 3];
                Logger.debug(TAG, "Epoch time =" + String.format("%02X", epochTimeBytes[0]) + " " + String.format("%02X", epochTimeBytes[1]) + " "
                        + String.format("%02X", epochTimeBytes[2]) + " " + String.format("%02X", epochTimeBytes[3]));
            }
        }
        Logger.debug(TAG, "Allow UWB STARTING");
        return true;
    }

    /**
     * Registers the adapter callback before requesting enable so the state change cannot arrive
     * unobserved, then waits up to five seconds. Failure or timeout is only logged, and initUwb
     * continues regardless.
     */
    private void enableUwb() {
        CountDownLatch latch = new CountDownLatch(1);
        UwbStateLatchCallback callback = new UwbStateLatchCallback(latch, 1);

        try {
            uwbManager.registerAdapterStateCallback(executor, callback);
            uwbManager.setUwbEnabled(true);

            if (latch.await(5L, TimeUnit.SECONDS)) {
                // Both the manager's own flag and the state the callback recorded must match the
                // state value the callback was built with.
                if (!uwbManager.isUwbEnabled() || callback.state != 1) {
                    Logger.debug("TsmUwbManager", "UWB could not be enabled! Please check your setup.");
                }
            } else {
                Logger.debug("TsmUwbManager", "UWB enabling timed out!");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for callers further up.
            Thread.currentThread().interrupt();
            Logger.e("TsmUwbManager", "UWB enabling timed out!", e);
        } finally {
            // Unregistered in all cases so repeated enables do not stack callbacks.
            uwbManager.unregisterAdapterStateCallback(callback);
        }
    }

    /**
     * Persists the session flag that isSessionStatus reads.
     */
    public static void setSessionStatus(Context context, boolean status) {
        PreferenceUtils.putBoolean(context, "uwb_session_status", status);
    }

    /**
     * Starts every Idle session in map order, waiting one second for each and checking for Active;
     * sessions in any other state are skipped. It returns at the first failure without undoing
     * earlier starts. An empty map counts as success and still sets the persisted flag.
     */
    private boolean startSessions() {
        try {
            for (RangingSessionWrapper sessionInfo : sessionMap.values()) {
                if (sessionInfo.getState() == UwbRangingCallback.UwbSessionState.Idle) {
                    CountDownLatch latch = new CountDownLatch(1);
                    (sessionInfo.getCallback()).setLatch(latch);
                    sessionInfo.getSession().start(new PersistableBundle());
                    if (latch.await(1L, TimeUnit.SECONDS)) {
                        if (sessionInfo.getState() != UwbRangingCallback.UwbSessionState.Active) {
                            Logger.debug("TsmUwbManager", "Starting of session " + sessionInfo.getHandle() + " failed!");
                            return false;
                        }
                    } else {
                        Logger.debug("TsmUwbManager", "Timeout waiting for Session start!");
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("TsmUwbManager", "Starting of the sessions failed, please try again!", e);
            return false;
        }
        Logger.debug("TsmUwbManager", "startSessions successful");
        setSessionStatus(context, true);
        return true;
    }

    /**
     * Stops each Active session with a one-second wait. Failures and timeouts are only logged, so
     * the remaining sessions are still stopped. The persisted session flag is cleared first.
     */
    private void stopActiveSessions() throws InterruptedException {
        resetting = true;
        setSessionStatus(context, false);

        for (RangingSessionWrapper sessionInfo : sessionMap.values()) {
            if (sessionInfo.getState() == UwbRangingCallback.UwbSessionState.Active) {
                CountDownLatch latch = new CountDownLatch(1);
                sessionInfo.getCallback().setLatch(latch);
                sessionInfo.getSession().stop();
                Logger.debug("TsmUwbManager", "stop session successfully!");

                if (latch.await(1L, TimeUnit.SECONDS)) {
                    if (sessionInfo.getState() != UwbRangingCallback.UwbSessionState.Idle) {
                        Logger.debug("TsmUwbManager", "Stopping of session " + sessionInfo.getHandle() + " failed!");
                    }
                } else {
                    Logger.debug("TsmUwbManager", "Timeout waiting for Session stop!");
                }
            }
        }
        this.resetting = false;
    }

    /**
     * With isSleep the thread waits 3.5 seconds before closing the sessions. Errors are logged and
     * not passed on.
     */
    private void stopSessions(boolean isSleep) {
        if (sessionMap.isEmpty()) {
            Logger.debug("TsmUwbManager", "sessions are empty");
            return;
        }
        try {
            Logger.debug("TsmUwbManager", "stopSessions");
            long delayMs = isSleep ? 3500L : 0L;
            try {
                Thread.sleep(delayMs);
            } catch (Exception e) {
                Logger.logException(" stop session after sleeping the thread", e);
            }
            deinitSessions();
        } catch (Exception e) {
            Logger.e("TsmUwbManager", "stopSessions error", e);
        }
    }

    /**
     * Order: sessions are closed first, then the initialized flag is dropped, then the device
     * callbacks are removed.
     */
    private void stopAndReset(boolean isSleep) {
        stopSessions(isSleep);
        markUninitialized();
        unregisterCallbacks();
    }

    /**
     * Big-endian conversion of the first four bytes. Masking bytes 1 to 3 prevents sign extension,
     * and the sign bits of byte 0 shift out. For example, 0x11 0x11 0x11 0x12 gives 0x11111112.
     */
    private int bytesToInt(byte[] value) {
        return (value[0] << 24) | ((value[1] & 0xFF) << 16) | ((value[2] & 0xFF) << 8) | (value[3] & 0xFF);
    }

    /**
     * Only the presence of the key matters, as isStationVersionSet shows.
     */
    public static void setStationVersion(Context context) {
        PreferenceUtils.markKey(context, "uwb_station_version");
    }

    /**
     * Stops active sessions, then closes every mapped session with a one-second wait for
     * Deinitialized, logging any that end elsewhere. The map is cleared afterwards whatever the
     * outcomes.
     */
    private void deinitSessions() throws InterruptedException {
        stopActiveSessions();

        for (RangingSessionWrapper sessionInfo : sessionMap.values()) {
            CountDownLatch latch = new CountDownLatch(1);
            sessionInfo.getCallback().setLatch(latch);
            sessionInfo.getSession().close();
            Logger.debug("TsmUwbManager", "init session successfully!");

            if (latch.await(1L, TimeUnit.SECONDS)) {
                if (sessionInfo.getState() != UwbRangingCallback.UwbSessionState.Deinitialized) {
                    Logger.debug("TsmUwbManager", "Deinit of session " + sessionInfo.getHandle() + " failed!");
                }
            } else {
                Logger.debug("TsmUwbManager", "Timeout waiting for Session deinit!");
            }
        }
        sessionMap.clear();
    }

    /**
     * Opens four sessions in sequence, each with its own callback and latch: a first session, a
     * data-phase session, a static session with the fixed id 0x44444444, and a hybrid session
     * whose id is the advertised session ID. The hybrid session then lists the other three as
     * controlees. Any failed open, timeout or nonzero status returns false at once and leaves
     * already opened sessions for the caller to tear down.
     */
    private boolean configureSessions() throws InterruptedException {
        int sessionId;
        // specVersion is a signed byte, so values from 0x80 up are negative and also count as
        // below 2.
        boolean isRAN6 = specVersion < 2;
        // Byte 3 of the advertised id chooses the first session id: 0x12 gives the second
        // constant, 0x11 or anything else gives the first.
        if (sessionIdBytes[3] == (byte) 0x11) {
            Logger.debug("TsmUwbManager", "Configure Entry sessions");
            sessionId = 0x22222222;
        } else if (sessionIdBytes[3] == 0x12) {
            Logger.debug("TsmUwbManager", "Configure Exit sessions");
            sessionId = 0x22222223;
        } else {
            sessionId = 0x22222222;
        }
        CountDownLatch latch1 = new CountDownLatch(1);
        UwbRangingCallback rangingSessionCallback1 = new UwbRangingCallback(context, sessionId, latch1, sessionMap);
        // Unregistering first drops any callback left for the same id by an earlier run before the
        // new one is registered.
        mNxpUwbManager.unregisterSessionCallback(sessionId);
        mNxpUwbManager.registerSessionCallback(sessionId, rangingSessionCallback1);

        FiraOpenSessionParams.Builder paramsBuilder1 = new FiraOpenSessionParams.Builder();
        // The radio values from applyRadioConfig are cast to byte here, so a -1 stored for an
        // unrecognised setting becomes 0xFF.
        paramsBuilder1.u(new UwbAddressParams(2, 0)).setSessionId(sessionId)
                .q(1).A(0).H(0).I(headerBytes).G(sessionKeyBytes)
                .x(250).E(1200).y(3).z(1).l(0).m(0).setDeviceAddress(UwbAddress.fromBytes(buildShortAddress()))
                .o(false).n(true)
                .t((byte) config.getPollIntervalMs()).v((byte) config.getRetryCount()).r((byte) config.getTimeoutMs())
                .D((byte) config.getMaxSessions())
                .i(new byte[]{0x17, 0x05}).s((byte) config.getFlags());
        // These extra builder settings are the only difference between spec versions for this
        // session.
        if (isRAN6) {
            paramsBuilder1.C(3);
        } else {
            paramsBuilder1.C(5).h(16).p(1);
        }
        FiraOpenSessionParams params1 = paramsBuilder1.build();

        // Checked once, before the first open; the later opens in this method rely on this check.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.UWB_RANGING) != PackageManager.PERMISSION_GRANTED) {
            Logger.debug(TAG, "UWB_RANGING permission not granted");
            return false;
        }

        uwbManager.openRangingSession(params1.toBundle(), executor, rangingSessionCallback1, chipId);

        // The open result arrives on the executor thread. After the latch, the callback must
        // report an active session, no open failure and a session object.
        if (latch1.await(1L, TimeUnit.SECONDS)) {
            if (!rangingSessionCallback1.isSessionActive() || rangingSessionCallback1.isOpenFailed() || rangingSessionCallback1.getRangingSession() == null) {
                Logger.debug(TAG, "rangingSessionCallback1 initialization of CBR Phase failed!");
                return false;
            }
        } else {
            Logger.debug(TAG, "rangingSessionCallback1 timeout waiting for CBR Phase Init!");
            return false;
        }

        ConfigParamsBuilder builder1 = new ConfigParamsBuilder();
        builder1.antennasConfigRx((byte) 0, new byte[]{1, 2, 3}).antennasConfigTx(new byte[]{1});

        // Extended settings need the handle stored in sessionMap for this session id; a missing
        // entry yields handle 0.
        byte status = (byte) mNxpUwbManager.setExtAppConfigurations(getSessionHandle(sessionId), builder1.getParams()).getStatus();
        if (status == 0) {
            Logger.debug(TAG, "set ext config sessionId1 success");
            int sessionHandle;
            Logger.debug(TAG, "Configure Data Phase");
            // Same entry/exit choice as resetSecureDataSession, which restarts this session later.
            if (sessionIdBytes[3] == 0x12) {
                sessionHandle = 0x535A5455;
            } else {
                sessionHandle = 0x535A5454;
            }

            CountDownLatch latch2 = new CountDownLatch(1);
            UwbRangingCallback rangingSessionCallback2 = new UwbRangingCallback(context, sessionHandle, latch2, sessionMap);
            mNxpUwbManager.unregisterSessionCallback(sessionHandle);
            mNxpUwbManager.registerSessionCallback(sessionHandle, rangingSessionCallback2);

            FiraOpenSessionParams params2 = new FiraOpenSessionParams.Builder()
                    .u(new UwbAddressParams(2, 0)).setSessionId(sessionHandle).C(4).q(isRAN6 ? 0 : 1).A(1).I(headerBytes).H(isRAN6 ? 0 : 1)
                    .G(sessionKeyBytes).x(250).E(1200).y(isRAN6 ? 2 : 9).l(0).m(0).setDeviceAddress(UwbAddress.fromBytes(buildShortAddress()))
                    .setDestAddressList(java.util.Arrays.asList(UwbAddress.fromBytes(new byte[]{bleMacBytes[0], bleMacBytes[1]})))
                    .p(1).h(16).z(isRAN6 ? 1 : 0)
                    .t((byte) config.getPollIntervalMs()).v((byte) config.getRetryCount()).r((byte) config.getTimeoutMs())
                    .D((byte) config.getMaxSessions()).s((byte) config.getFlags()).build();

            uwbManager.openRangingSession(params2.toBundle(), executor, rangingSessionCallback2, chipId);
            if (latch2.await(1L, TimeUnit.SECONDS)) {
                if (!rangingSessionCallback2.isSessionActive() || rangingSessionCallback2.isOpenFailed() || rangingSessionCallback2.getRangingSession() == null) {
                    Logger.debug(TAG, "rangingSessionCallback2 initialization of Data Phase failed!");
                    return false;
                }
            } else {
                Logger.debug(TAG, "rangingSessionCallback2 timeout waiting for Data Phase Init!");
                return false;
            }

            ConfigParamsBuilder builder2 = new ConfigParamsBuilder();
            // The data-phase session gets four in-band data blocks each way; the static session
            // below gets one.
            builder2.sessionInbandDataTxBlocks((byte) 4).sessionInbandDataRxBlocks((byte) 4);

            byte status2 = (byte) mNxpUwbManager.setExtAppConfigurations(getSessionHandle(sessionHandle), builder2.getParams()).getStatus();
            if (status2 == 0) {
                Logger.debug("TsmUwbManager", "sessionId2 set ext config success");
            } else {
                Logger.debug("TsmUwbManager", "sessionId2 ext AppConfig failed! status: " + status2);
                return false;
            }
            // The spec-version choice is forwarded as the last argument; the hybrid session later
            // passes false in both flag positions.
            byte status3 = mNxpUwbManager.setUseCaseId(getSessionHandle(sessionHandle), (byte) 1, true, isRAN6);
            if (status3 == 0) {
                Logger.debug("TsmUwbManager", "sessionId2 set use case id config success");
            } else {
                Logger.debug("TsmUwbManager", "sessionId2 set use case id failed! status: " + status3);
                return false;
            }

            Log.d("TsmUwbManager", "Configure static Phase");
            CountDownLatch latch3 = new CountDownLatch(1);
            UwbRangingCallback rangingSessionCallback3 = new UwbRangingCallback(context, 0x44444444, latch3, sessionMap);
            mNxpUwbManager.unregisterSessionCallback(0x44444444);
            mNxpUwbManager.registerSessionCallback(0x44444444, rangingSessionCallback3);

            FiraOpenSessionParams params3 = new FiraOpenSessionParams.Builder()
                    .u(new UwbAddressParams(2, 0))
                    .setSessionId(0x44444444)
                    .C(4)
                    .q(0)
                    .A(1)
                    .H(0)
                    .x(250)
                    .E(1200)
                    .I(headerBytes)
                    .G(sessionKeyBytes)
                    .l(0)
                    .m(0)
                    .setDeviceAddress(UwbAddress.fromBytes(buildShortAddress()))
                    .setDestAddressList(java.util.Arrays.asList(UwbAddress.fromBytes(new byte[]{bleMacBytes[0], bleMacBytes[1]})))
                    .p(1)
                    .z(1)
                    .t((byte) config.getPollIntervalMs())
                    .v((byte) config.getRetryCount())
                    .r((byte) config.getTimeoutMs())
                    .D((byte) config.getMaxSessions())
                    .s((byte) config.getFlags())
                    .w(30000L)
                    .y(isRAN6 ? 2 : 9)
                    .h(0).build();

            uwbManager.openRangingSession(params3.toBundle(), executor, rangingSessionCallback3, chipId);
            if (latch3.await(1L, TimeUnit.SECONDS)) {
                if (!rangingSessionCallback3.isSessionActive() || rangingSessionCallback3.isOpenFailed() || rangingSessionCallback3.getRangingSession() == null) {
                    Logger.debug("TsmUwbManager", "rangingSessionCallback3 initialization of Data Phase failed!");
                    return false;
                }
            } else {
                Logger.debug("TsmUwbManager", "rangingSessionCallback3 timeout waiting for Data Phase Init!");
                return false;
            }

            ConfigParamsBuilder builder3 = new ConfigParamsBuilder();
            builder3.sessionInbandDataTxBlocks((byte) 1).sessionInbandDataRxBlocks((byte) 1);
            byte status4 = (byte) mNxpUwbManager.setExtAppConfigurations(getSessionHandle(0x44444444), builder3.getParams()).getStatus();
            if (status4 == 0) {
                Logger.debug("TsmUwbManager", "sessionId3 set ext config success");
            } else {
                Logger.debug("TsmUwbManager", "sessionId3 ext AppConfig failed! status" + status4);
                return false;
            }
            Logger.debug("TsmUwbManager", "Configure Hybrid Session");
            // The hybrid session reuses the advertised four-byte id; for example, 11 11 11 12
            // becomes 0x11111112.
            int sessionHandle3 = bytesToInt(sessionIdBytes);
            CountDownLatch latch4 = new CountDownLatch(1);
            UwbRangingCallback rangingSessionCallback4 = new UwbRangingCallback(context, sessionHandle3, latch4, sessionMap);
            mNxpUwbManager.unregisterSessionCallback(sessionHandle3);
            mNxpUwbManager.registerSessionCallback(sessionHandle3, rangingSessionCallback4);

            FiraOpenSessionParams params4 = new FiraOpenSessionParams.Builder().u(new UwbAddressParams(2, 0)).setSessionId(sessionHandle3).C(159).q(1).A(2)
                    .y(isRAN6 ? 2 : 10).x(250).E(1200).F(250).I(headerBytes)
                    .G(sessionKeyBytes).l(0).m(0).setDeviceAddress(UwbAddress.fromBytes(buildShortAddress())).z(1)
                    .t((byte) config.getPollIntervalMs()).v((byte) config.getRetryCount()).r((byte) config.getTimeoutMs())
                    .D((byte) config.getMaxSessions()).s((byte) config.getFlags()).build();

            uwbManager.openRangingSession(params4.toBundle(), executor, rangingSessionCallback4, chipId);
            if (latch4.await(1L, TimeUnit.SECONDS)) {
                if (rangingSessionCallback4.isSessionActive() && !rangingSessionCallback4.isOpenFailed() && rangingSessionCallback4.getRangingSession() != null) {
                    byte status5 = mNxpUwbManager.setUseCaseId(getSessionHandle(sessionHandle3), (byte) 1, false, false);
                    if (status5 == 0) {
                        Logger.debug("TsmUwbManager", "sessionId4 set use case id config success");
                        if (!isRAN6) {
                            // Combines the four epoch bytes with byte 0 lowest, adding each after
                            // shifting it by 0, 8, 16 and 24 bits. It is sent only when the spec
                            // version is 2 or higher.
                            byte status6 = mNxpUwbManager.setEpochTime(getSessionHandle(sessionHandle3), epochTimeBytes[0] + (epochTimeBytes[1] << 8) + (epochTimeBytes[2] << 16) + (epochTimeBytes[3] << 24));
                            if (status6 == 0) {
                                Logger.debug("TsmUwbManager", "sessionId4 set ext config success");
                            } else {
                                Logger.debug("TsmUwbManager", "sessionId4 ext AppConfig failed! status: " + status6);
                                return false;
                            }
                        }
                        // A fresh latch is installed before the controlee configuration call,
                        // since the open already released the first one.
                        latch4 = new CountDownLatch(1);
                        rangingSessionCallback4.setLatch(latch4);
                        // The entries are the ids of the first, data and static sessions, in that
                        // order; the entry count set below matches the three entries added.
                        HybridConfig.ControleeEntry[] controlee_config = new HybridConfig.ControleeEntry[]{
                                new HybridConfig.ControleeEntry(sessionId),
                                new HybridConfig.ControleeEntry(sessionHandle),
                                new HybridConfig.ControleeEntry(0x44444444)
                        };
                        HybridConfig.HybridConfigBuilder hybridConfigBuilder = new HybridConfig.HybridConfigBuilder();
                        hybridConfigBuilder.setEntryCount(3);

                        for (int i = 0; i < 3; i++) {
                            hybridConfigBuilder.addEntry(controlee_config[i]);
                        }
                        rangingSessionCallback4.getRangingSession().setHybridSessionControleeConfiguration(hybridConfigBuilder.build().toBundle());
                        Logger.debug("TsmUwbManager", "Configuration successful!");
                    } else {
                        Logger.debug("TsmUwbManager", "sessionId4 set use case id failed! status: " + status5);
                        return false;
                    }
                } else {
                    Logger.debug("TsmUwbManager", "rangingSessionCallback4 initialization of Hybrid Session failed!");
                    return false;
                }
            } else {
                Logger.debug("TsmUwbManager", "rangingSessionCallback4 timeout waiting for Hybrid Session Init!");
                return false;
            }
        } else {
            Logger.debug("TsmUwbManager", "ext AppConfig sessionId1 failed! status: " + status);
            return false;
        }
        // Reached only after all four sessions opened and the hybrid configuration was sent.
        return true;
    }

    /**
     * Checks only whether the key exists, not its value.
     */
    public static boolean isStationVersionSet(Context context) {
        return PreferenceUtils.contains(context, "uwb_station_version");
    }

    /**
     * Double-checked locking. Only the first caller's context is used, and its application context
     * is kept so the singleton does not hold a shorter-lived context.
     */
    public static TsmUwbManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TsmUwbManager.class) {
                if (instance == null) {
                    instance = new TsmUwbManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Defaults to false when the flag was never stored.
     */
    public static boolean isUwbSupported(Context context) {
        return PreferenceUtils.getBoolean(context, "uwb_support", false);
    }

    /**
     * Translates a session id to the handle held by its map entry, logs and returns it, or returns
     * 0 when the id has no entry.
     */
    private int getSessionHandle(Integer sessionId) {
        RangingSessionWrapper sessionInfo = sessionMap.get(sessionId);
        if (sessionInfo != null) {
            int sessionHandle = sessionInfo.getHandle();
            Logger.debug("TsmUwbManager", "getSessionHandle sessionHandle:" + sessionHandle);
            return sessionHandle;
        }
        return 0;
    }

    public static boolean isUwbAuthenticated(Context context) {
        return PreferenceUtils.getBoolean(context, "uwb_auth_status", false);
    }

    public static boolean isUwbEntry(Context context) {
        return PreferenceUtils.getBoolean(context, "uwb_entry_status", false);
    }

    // Short UWB address taken from the first four hex digits of the Android ID, little endian
    private byte[] buildShortAddress() {
        // Needs an id with at least four hex characters; otherwise substring or parseInt throws.
        // For example, an id starting "1a2b" parses to 0x1A2B and yields the bytes 0x2B, 0x1A.
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        int shortAddrInt = Integer.parseInt(androidId.substring(0, 4), 16) & 0xFFFF;
        short shortAddr = (short) shortAddrInt;
        return new byte[]{(byte) shortAddr, (byte) (shortAddr >> 8)};
    }

    public static boolean isSessionStatus(Context context) {
        return PreferenceUtils.getBoolean(context, "uwb_session_status", false);
    }

    public static boolean isUwbStatus(Context context) {
        return PreferenceUtils.getBoolean(context, "uwb_status", false);
    }

    /**
     * Returns false when the service is missing or reports UWB disabled.
     */
    private boolean isUwbEnabled() {
        Logger.debug(TAG, "isUwbEnabled");

        if (uwbManager == null) {
            Logger.debug(TAG, "Could not get UWB Manager!");
            return false;
        } else if (uwbManager.isUwbEnabled()) {
            Logger.debug(TAG, "UWB is enabled");
            return true;
        }
        return false;
    }

    /**
     * Tells whether the key was ever written, unlike isUwbStatus, which reads a missing key as
     * false.
     */
    public static boolean isUwbStatusSet(Context context) {
        return PreferenceUtils.contains(context, "uwb_status");
    }

    /**
     * Both stored flags must be true; missing keys read as false.
     */
    public static boolean isUwbReady(Context context) {
        boolean uwbStatus = isUwbStatus(context);
        boolean uwbSupported = isUwbSupported(context);
        return uwbStatus && uwbSupported;
    }

    /**
     * Decodes the radio byte bit by bit into UwbConfig. Bit 0 picks buffer size 5 or 9. If bit 1
     * is clear (BPRF), poll interval and retry count are 0, bits 2 to 3 give max sessions 0 or 2,
     * and bits 4 to 6 give timeout 9 to 12. If bit 1 is set, the HPRF rules below apply. Bit 7
     * sets the flags to 0 or 1.
     */
    private void applyRadioConfig(byte configByte, byte version) {
        if ((Byte.toUnsignedInt(configByte) & 1) == 0) {
            config.setBufferSize(5);
        } else if ((Byte.toUnsignedInt(configByte) & 1) == 1) {
            config.setBufferSize(9);
        } else {
            config.setBufferSize(-1);
        }
        Logger.debug("TsmUwbManager", "Channel Number = " + config.getBufferSize());

        int pollIntervalMs;
        int retryCount;
        int timeoutMs;
        // For example, 0x96 (1001 0110): bit 0 is clear, giving buffer size 5. Bit 1 is set,
        // taking the HPRF branch. Bits 2 to 3 equal 4, giving max sessions 2. Bits 4 to 6 equal
        // 16, giving timeout 26. Bit 7 gives flags 1.
        if ((Byte.toUnsignedInt(configByte) & 2) == 0) {
            config.setPollIntervalMs(0);
            config.setRetryCount(0);
            Logger.debug("TsmUwbManager", "BPRF Mode");
            if ((Byte.toUnsignedInt(configByte) & 0xC) == 0) {
                config.setMaxSessions(0);
            } else {
                config.setMaxSessions(2);
            }

            // In this branch, values 64, 80, 96 and 112 map to -1.
            pollIntervalMs = Byte.toUnsignedInt(configByte) & 0x70;
            if (pollIntervalMs != 0) {
                if (pollIntervalMs == 16) {
                    config.setTimeoutMs(10);
                } else if (pollIntervalMs == 32) {
                    config.setTimeoutMs(11);
                } else if (pollIntervalMs != 48) {
                    config.setTimeoutMs(-1);
                } else {
                    config.setTimeoutMs(12);
                }
            } else {
                config.setTimeoutMs(9);
            }
        } else {
            Logger.debug("TsmUwbManager", "HPRF Mode");
            // Poll interval and retry count depend on the spec version parsed from the same
            // record: version 2 gives 1 and 0, any other version gives 2 and 2.
            if (version == 2) {
                config.setPollIntervalMs(1);
                config.setRetryCount(0);
            } else {
                config.setPollIntervalMs(2);
                config.setRetryCount(2);
            }

            // Two-bit field: 0, 4, 8 and 12 map to max sessions 1, 2, 3 and 4.
            retryCount = Byte.toUnsignedInt(configByte) & 0xC;
            if (retryCount != 0) {
                if (retryCount == 4) {
                    config.setMaxSessions(2);
                } else if (retryCount == 8) {
                    config.setMaxSessions(3);
                } else if (retryCount != 12) {
                    config.setMaxSessions(-1);
                } else {
                    config.setMaxSessions(4);
                }
            } else {
                config.setMaxSessions(1);
            }

            // Three-bit field in steps of 16: 0 maps to 25 and each step adds one, up to 112,
            // which maps to 32.
            timeoutMs = Byte.toUnsignedInt(configByte) & 0x70;
            if (timeoutMs != 0) {
                if (timeoutMs == 16) {
                    config.setTimeoutMs(26);
                } else if (timeoutMs == 32) {
                    config.setTimeoutMs(27);
                } else if (timeoutMs == 48) {
                    config.setTimeoutMs(28);
                } else if (timeoutMs == 64) {
                    config.setTimeoutMs(29);
                } else if (timeoutMs == 80) {
                    config.setTimeoutMs(30);
                } else if (timeoutMs == 96) {
                    config.setTimeoutMs(31);
                } else if (timeoutMs != 112) {
                    config.setTimeoutMs(-1);
                } else {
                    config.setTimeoutMs(32);
                }
            } else {
                config.setTimeoutMs(25);
            }
        }

        Logger.debug("TsmUwbManager", "SFD_ID = " + config.getMaxSessions());
        Logger.debug("TsmUwbManager", "Preamble Code = " + config.getTimeoutMs());

        // Bit 7 decides the flags: clear gives 0, set gives 1.
        if ((Byte.toUnsignedInt(configByte) & 0x80) == 0) {
            config.setFlags(0);
            Logger.debug("TsmUwbManager", "Preamble Duration = 32 symbols ");
            return;
        }
        if ((Byte.toUnsignedInt(configByte) & 0x80) == 128) {
            config.setFlags(1);
            Logger.debug("TsmUwbManager", "Preamble Duration = 64 symbols");
            return;
        }

        Logger.debug("TsmUwbManager", "Unknown Preamble Duration");
        config.setFlags(-1);
    }

    public static void setUwbSupported(Context context, boolean supported) {
        PreferenceUtils.putBoolean(context, "uwb_support", supported);
    }

    public static void setUwbAuthStatus(Context context, boolean status) {
        PreferenceUtils.putBoolean(context, "uwb_auth_status", status);
    }

    public static void setUwbEntryStatus(Context context, boolean transaction) {
        PreferenceUtils.putBoolean(context, "uwb_entry_status", transaction);
    }

    public static void setUwbStatus(Context context, boolean status) {
        PreferenceUtils.putBoolean(context, "uwb_status", status);
    }

    /**
     * Must run before configureSessions. Each call initializes the vendor manager and registers
     * the device callback on the shared executor.
     */
    private void initCallbacks() {
        if (mNxpCallback == null) {
            mNxpCallback = new DeviceResultCallback();
        }
        mNxpUwbManager.initialize();
        mNxpUwbManager.registerDeviceResultCallback(executor, mNxpCallback);
    }

    /**
     * Synchronized with initUwb, so teardown cannot interleave with setup; it does nothing before
     * a successful init.
     */
    public synchronized void stopAndResetSync(boolean isSleep) {
        if (!initialized) {
            return;
        }
        stopAndReset(isSleep);
    }

    /**
     * Not synchronized; it only clears the flag and leaves sessions and callbacks in place.
     */
    public void markUninitialized() {
        initialized = false;
    }

    /**
     * Waits 70 ms, then restarts the data session. If the restart does not succeed, it asks
     * BLEScanService to handle a failed transaction. An interruption ends the call quietly with
     * the interrupt flag restored.
     */
    public void retryResetSession() {
        try {
            Thread.sleep(70L);
            if (!resetSecureDataSession()) {
                BLEScanService.startAction(context, "action_uwb_transaction_failed");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Stops active sessions and starts all Idle ones again; a failed start triggers the same
     * failure action. Runs without the instance lock.
     */
    public void restartSessions() {
        try {
            stopActiveSessions();
            if (!startSessions()) {
                Logger.debug(TAG, "start sessions error due to reset");
                BLEScanService.startAction(context, "action_uwb_transaction_failed");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void setUwbEnabled(boolean isEnabled) {
        uwbManager.setUwbEnabled(isEnabled);
    }

    /**
     * Removes the device callback if one was created, then the OEM callback. An exception from the
     * latter is logged and swallowed.
     */
    public void unregisterCallbacks() {
        Logger.debug(TAG, "unregisterUwbCallback mNxpUwbManager:" + mNxpUwbManager);
        if (mNxpUwbManager != null) {
            if (mNxpCallback != null) {
                mNxpUwbManager.unregisterDeviceResultCallback(mNxpCallback);
            }
            try {
                mNxpUwbManager.unregisterOemCallback();
            } catch (Exception e) {
                Logger.e(TAG, "NxpUwbManager unregisterCallbacks:", e);
            }
        }
    }

    /**
     * Forwards idx and the length, wrapped in a one-element array, to the vendor manager's
     * eraseUrsk; does nothing without the manager.
     */
    public void setConfigValue(byte idx, int length) {
        if (mNxpUwbManager != null) {
            mNxpUwbManager.eraseUrsk(idx, new int[]{length});
        }
    }

    /**
     * Returns true at once when already initialized. Otherwise it turns the radio on if needed,
     * registers callbacks, parses the advertisement, then opens and starts the sessions. Every
     * failure path ends in stopAndReset(false), so a later call starts from an empty map.
     */
    public synchronized boolean initUwb(String name, byte[] data) {
        Logger.debug(TAG, "initUwb isSDKInit:" + initialized + ", TsmUwbManager:" + this);
        if (initialized) {
            return true;
        }
        try {
            if (!isUwbEnabled()) {
                enableUwb();
            }
            initCallbacks();
            if (setUwbConfiguration(name, data)) {
                if (configureSessions()) {
                    if (startSessions()) {
                        initialized = true;
                        Logger.debug(TAG, "startSessions success");
                        return true;
                    } else {
                        Logger.debug(TAG, "startSessions error");
                        stopAndReset(false);
                        return false;
                    }
                } else {
                    Logger.debug(TAG, "configureSessions error");
                    stopAndReset(false);
                    return false;
                }
            } else {
                Logger.debug(TAG, "setUwbConfiguration error");
            }
        } catch (Exception e) {
            // Any exception during setup, including an interrupted wait, lands here and then falls
            // through to the teardown below.
            Logger.e(TAG, "TsmUwbManager error", e);
            markUninitialized();
        }
        stopAndReset(false);
        return false;
    }

    public boolean isResetting() {
        return resetting;
    }

    /**
     * Read without locking; true only from a successful initUwb until the next markUninitialized.
     */
    public boolean isInitialized() {
        return initialized;
    }
}
