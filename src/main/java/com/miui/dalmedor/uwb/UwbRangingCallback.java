package com.miui.dalmedor.uwb;

import android.content.Context;
import android.os.PersistableBundle;
import android.util.Pair;
import android.uwb.RangingReport;
import android.uwb.RangingSession;

import com.miui.dalmedor.util.Logger;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import nxp.uwb.SessionCallback;

/**
 * Follows one UWB ranging session for TsmUwbManager: the platform's session callbacks move its
 * state (opened: Idle, started: Active, stopped: Idle, closed: Deinitialized) and release the latch
 * the manager waits on; the opened session is recorded in the manager's session map under its
 * session id (the manager empties that map itself). The vendor notifications (registered with
 * NxpUwbManager) give the session's handle.
 */
public class UwbRangingCallback implements RangingSession.Callback, SessionCallback {
    private static final String TAG = "UwbRangingCallback";

    public enum UwbSessionState {
        Deinitialized, Idle, Active
    }

    private final Context context;
    private final int sessionId;
    private final Map<Integer, RangingSessionWrapper> sessionMap;
    private volatile CountDownLatch latch;
    private volatile RangingSession rangingSession;
    private volatile UwbSessionState state = UwbSessionState.Deinitialized;
    private volatile boolean openFailed;
    private volatile int handle;

    public UwbRangingCallback(Context context, int sessionId, CountDownLatch latch,
                              Map<Integer, RangingSessionWrapper> sessionMap) {
        this.context = context;
        this.sessionId = sessionId;
        this.latch = latch;
        this.sessionMap = sessionMap;
        this.handle = sessionId;
    }

    /** The latch released by the next state change. */
    public void setLatch(CountDownLatch latch) {
        this.latch = latch;
    }

    public RangingSession getRangingSession() {
        return rangingSession;
    }

    public UwbSessionState getState() {
        return state;
    }

    public int getHandle() {
        return handle;
    }

    /** The session is open (Idle or Active). */
    public boolean isSessionActive() {
        return state != UwbSessionState.Deinitialized;
    }

    public boolean isOpenFailed() {
        return openFailed;
    }

    private void moveTo(UwbSessionState newState) {
        state = newState;
        release();
    }

    private void release() {
        CountDownLatch l = latch;
        if (l != null) {
            l.countDown();
        }
    }

    @Override
    public void onOpened(RangingSession session) {
        rangingSession = session;
        synchronized (sessionMap) {
            sessionMap.put(sessionId, new RangingSessionWrapper(this, session));
        }
        moveTo(UwbSessionState.Idle);
    }

    @Override
    public void onOpenFailed(int reason, PersistableBundle params) {
        Logger.debug(TAG, "session " + sessionId + " open failed: " + reason);
        openFailed = true;
        moveTo(UwbSessionState.Deinitialized);
    }

    @Override
    public void onStarted(PersistableBundle sessionInfo) {
        moveTo(UwbSessionState.Active);
    }

    @Override
    public void onStartFailed(int reason, PersistableBundle params) {
        Logger.debug(TAG, "session " + sessionId + " start failed: " + reason);
        release();
    }

    @Override
    public void onReconfigured(PersistableBundle params) {
        release();
    }

    @Override
    public void onReconfigureFailed(int reason, PersistableBundle params) {
        release();
    }

    @Override
    public void onStopped(int reason, PersistableBundle params) {
        moveTo(UwbSessionState.Idle);
    }

    @Override
    public void onStopFailed(int reason, PersistableBundle params) {
        Logger.debug(TAG, "session " + sessionId + " stop failed: " + reason);
        release();
    }

    @Override
    public void onClosed(int reason, PersistableBundle params) {
        rangingSession = null;
        moveTo(UwbSessionState.Deinitialized);
    }

    @Override
    public void onReportReceived(RangingReport rangingReport) {
    }

    @Override
    public void onHybridSessionControleeConfigured(PersistableBundle params) {
        release();
    }

    @Override
    public void onHybridSessionControleeConfigurationFailed(int reason, PersistableBundle params) {
        Logger.debug(TAG, "session " + sessionId + " hybrid configuration failed: " + reason);
        release();
    }

    /** The vendor's session notification: the pair is (handle, id). */
    @Override
    public void onRangingStarted(Pair<Integer, Integer> session, byte sessionState, int reasonCode) {
        if (session != null && session.first != null) {
            handle = session.first;
        }
    }
}
