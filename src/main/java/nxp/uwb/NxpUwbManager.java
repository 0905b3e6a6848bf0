/*
 * Process-wide singleton that reaches the vendor OEM UWB service through reflection on the
 * platform ServiceManager and bridges it to local helpers. Vendor UCI commands run synchronously:
 * sendVendorUciMessage holds responseLock and waits until onVendorUciResponse stores a payload and
 * notifies, or until 4000 ms pass. Vendor notifications are routed by group id to the radar
 * manager, the RF test helper, a latch or the general notification handler. A static synchronized
 * list of UwbSession objects, keyed by session id, receives status and ranging reports and is
 * cleared on device state 0 or -1. initialize must follow getInstance before vendor commands can
 * get responses.
 */
package nxp.uwb;

import android.content.Context;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.util.Log;
import android.uwb.RangingReport;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import com.nxp.uwb.radar.UwbRadarManager;
import uwb.core.UwbTestManager;
import uwb.oem.UwbOemService;
import uwb.oem.UwbSessionCallback;
import uwb.oem.UwbVendorCallback;

public final class NxpUwbManager extends UwbSessionCallback.UwbSessionCallbackStub {
    private static final String TAG = " NxpUwbManager";
    /**
     * Remote service proxy. It stays null when the lookup returns nothing; each use below is
     * guarded by a null check, and isUwbEnabled then reports false.
     */
    private uwb.oem.UwbOemService oemService;
    /**
     * Static, so it is shared by the whole process. Check-then-add and check-then-remove sequences
     * hold its monitor, so registerSessionCallback never adds a second session for an id already
     * present.
     */
    private static List<UwbSession> sessionList = Collections.synchronizedList(new ArrayList<UwbSession>());
    private final int maxRetries = 5;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed manager
     * to other threads.
     */
    private static volatile NxpUwbManager instance;
    private DeviceInfo deviceInfo;

    /**
     * Pairs the wait in sendVendorUciMessage with the notify in onVendorUciResponse, and guards
     * the responseReceived flag between them.
     */
    private static final Object responseLock = new Object();

    private byte[] coreNtfData = null;
    private byte[] cachedNtfData = null;

    // Latch for NTF
    private CountDownLatch ntfLatch = null;
    private int defaultTimeoutMs = 100;
    private int errorCode = 0;
    private boolean ntfReceived;
    private boolean responseReceived;
    private boolean stopped = false;
    private boolean rangingActive = false;
    private boolean digestRequested = false;
    /**
     * Serializes device status callbacks so handleDeviceState runs for one notification at a time.
     */
    private Object stateLock = new Object();

    ConcurrentHashMap<Long, Byte> sessionStatusMap = new ConcurrentHashMap<Long, Byte>();

    /**
     * Latest vendor UCI response payload, written by the callback and read by
     * sendVendorUciMessage. It is cleared to null before each send, so a command that times out
     * returns null.
     */
    private static byte[] vendorResponse;

    private SessionCallbackListener deviceCallbacks;
    private UciCommands coreApi;
    private UwbTestManager sessionHelper;
    private UwbRadarManager radarManager;

    private UwbNotificationHandler vendorNtfHandler;

    private NxpUwbManager(Context context){
        Log.d(TAG, "NxpUwbManager");
        Class<?> serviceManager = null;
        // ServiceManager is a hidden platform class, so it is reached by reflection; any
        // reflection failure is rethrown unchecked and aborts construction.
        try {
            serviceManager = Class.forName("android.os.ServiceManager");
            Method getService = serviceManager.getMethod("getService", String.class);
            if (getService != null) {
                final Object obj = getService.invoke(serviceManager, new String("VendorUwbOemService"));
                Log.d(TAG, "getService result = "+obj);
                // A null binder leaves oemService null, but construction still goes on and builds
                // every helper.
                if (obj != null) {
                    oemService = uwb.oem.UwbOemService.UwbOemServiceStub.asInterface((IBinder) obj);
                }
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        Log.d(TAG, "mNxpUwbOemService = "+oemService);

        // The notification handler is built first because the session callback listener wraps it;
        // the other helpers get this manager so they can call back into it.
        vendorNtfHandler = new UwbNotificationHandler(context,this);
        deviceCallbacks = new SessionCallbackListener(vendorNtfHandler);
        coreApi = new UciCommands(this);
        sessionHelper = new UwbTestManager(context,this);
        // Radar
        radarManager = new UwbRadarManager(context,this);
    }

    /**
     * Receives device status, vendor notifications and vendor responses from the OEM service once
     * initialize registers it.
     */
    private UwbVendorCallback.UwbVendorCallbackStub oemCallback = new UwbVendorCallback.UwbVendorCallbackStub() {
        @Override
        public void onDeviceStatusNotificationReceived(PersistableBundle persistableBundle) {
            synchronized (stateLock) {
                // PersistableBundle.getInt returns 0 for a missing key. handleDeviceState treats
                // that value like reported state 0 and clears the session list.
                handleDeviceState(persistableBundle.getInt("device_state"), persistableBundle.getString("chip_id"));
            }
        }

        @Override
        public void onVendorUciNotification(int gid, int oid, byte[] payload) {
            Log.i(TAG, "onVendorUciNotification ntf gid = "+gid+" oid = "+oid+" data = "+ByteUtils.bytesToHex(payload));
            // Routing by group id: 9 goes to the radar manager (oid 10 to
            // handleRadarRxNotification, oid 33 to handleBdNotification, other oids dropped), 13
            // goes to the RF test helper, 14 with oid 14 goes to the latch, and everything else
            // goes to vendorNtfHandler.
            switch(gid){
                case 9:
                    // Radar notifications
                    switch (oid) {
                        case 10:
                            radarManager.handleRadarRxNotification(oid,payload);
                            break;
                        case 33:
                            radarManager.handleBdNotification(payload);
                            break;
                        default:
                            break;
                    }
                    break;
                case 13: {
                    sessionHelper.onRfTestNotification(oid, payload);
                }
                break;
                case 14: {
                    // oid 14 is consumed only while a latch is armed; with no latch its payload is
                    // dropped and not dispatched.
                    if (oid == 14) {
                        if (ntfLatch != null) {
                            ntfReceived = true;
                            // Flag and data are stored before countDown, so the thread released
                            // from await sees them.
                            coreNtfData = payload;
                            ntfLatch.countDown();
                        }
                    } else {
                        vendorNtfHandler.dispatchNotification(gid, oid, payload);
                    }
                }
                break;
                default:
                    vendorNtfHandler.dispatchNotification(gid, oid, payload);
                    break;
            }
        }

        @Override
        public void onVendorUciResponse(int status, int gid, byte[] payload) {
            Log.i(TAG, "onVendorUciResponse resp gid = "+status+" oid = "+gid+" data = "+ByteUtils.bytesToHex(payload));
            // The payload is stored first. Setting responseReceived under the lock lets the sender
            // skip waiting if the flag is already true; otherwise notify wakes it.
            vendorResponse = payload;
            synchronized (responseLock) {
                responseReceived = true;
                responseLock.notify();
            }
        }
    };

    /**
     * Returns null for a null context. Otherwise it creates the manager once with double-checked
     * locking, and later calls return that first instance whatever context they pass.
     */
    public static NxpUwbManager getInstance(final Context context) {
        if(context == null){
            Log.e(TAG, "NxpUwbManager: context is null");
            return null;
        }
        if (instance == null) {
            synchronized (NxpUwbManager.class) {
                if (instance == null) {
                    instance = new NxpUwbManager(context);
                }
            }
        }
        Log.i(TAG, "getInstance mNxpUwbManager = "+instance);
        return instance;
    }
    /**
     * Fetches the core device information.
     */
    private void initCoreDeviceInfo() {
        // When the service is not ready, deviceInfo is left as it was (null on first use).
        if (false == isUwbEnabled()) {
            Log.i(TAG, "initCoreDeviceInfo: Uwb is not enabled");
            return;
        }
        deviceInfo = coreApi.getCoreDeviceInfo();
    }

    /**
     * This function fetches the config digest state from UWBS
     */
    private boolean configDigestChecked = false;
    /**
     * Stays -1 until a valid response arrives. Only 1 makes isConfigDigestMatched true, and
     * registerSessionCallback copies that into each new session's range-data flag.
     */
    private int configDigestState = -1; //0: mismatch, 1: match
    /**
     * Queries at most until it succeeds. A response whose first byte is 0 sets configDigestChecked
     * and stops further queries; a null or nonzero-status response leaves it unset, so the next
     * call tries again.
     */
    private void fetchConfigDigestState() {
        if (false == isUwbEnabled()) {
           Log.i(TAG,"getConfigDigestState: Uwb is not enabled");
            return;
        }
        if(!configDigestChecked) {
            byte[] buf = sendVendorUciMessage(0, 0x05,  new byte[]  { 0x01, (byte) 0xe4, 0x07 });
            if (buf == null || buf[0] != 0) {
                Log.i(TAG, "getConfigDigestState: null/invalid response");
            } else {
                configDigestChecked = true;
                // The last response byte carries the result. For example, {0x00, …, 0x01} gives
                // state 1, and any other last byte gives 0.
                if (buf[buf.length-1] == 1) {
                    configDigestState = 1;
                } else {
                    configDigestState = 0;
                }
            }
        }
    }
    /**
     * Handles a device state change. When the device is off or in an invalid state,
     * the session list is cleared.
     */
    private void handleDeviceState(int deviceState, String chipId) {
        Log.i(TAG, "handleDeviceState() deviceState: " + deviceState + " chipId: " + chipId);
        // Any other state leaves the list untouched. Clearing drops the local sessions without
        // calling the OEM service for them.
        if ((0 == deviceState) || (-1 == deviceState)) {
            synchronized (sessionList) {
                if (sessionList.size() > 0) {
                     sessionList.clear();
                }
                else {
                    Log.i(TAG, "mNxpUwbSessionList is empty");
                }
            }
        }
    }

    /**
     * Returns false both on a mismatch and while the state is still unknown (-1).
     */
    protected boolean isConfigDigestMatched() {
        return configDigestState == 1;
    }

    public void unregisterDeviceResultCallback(NotificationListener callback) {
        if (null == callback) {
            Log.e(TAG, "unregisterDeviceResultCallback: callback is null");
            return;
        }
        deviceCallbacks.unregisterDeviceResultCallback(callback);
    }

    public void unregisterSessionCallback(int sessionId) {
        synchronized (sessionList) {
            // An unknown id returns here, before any service call.
            if (null == findSessionById(sessionId)) {
                Log.i(TAG,
                        "unregisterSessionCallback: NxpUwbSession doesn't exist for session ID:0x"
                                + Integer.toHexString(sessionId));
                return;
            } else {
                // The second lookup finds the same entry, because the list lock has been held
                // since the first one.
                sessionList.remove(findSessionById(sessionId));
            }
        }
        // setOemMode is called with the id after the lock is released; a RemoteException is only
        // logged, and the local removal stands.
        try {
            if(oemService != null) {
                oemService.setOemMode(sessionId);
            }
        }catch (RemoteException e) {
            Log.i(TAG, "Error while unregistering session callback");
        }

    }

    /**
     * Packs each parameter as a type-length-value triple into one buffer and hands it to coreApi.
     * Returns status 2 when the service is not ready. Returns status 1 without sending anything
     * for a null or empty list, or at the first unknown parameter type; triples already packed are
     * then discarded.
     */
    public ConfigParamReturnStatus setExtAppConfigurations(int sessionId,
                                                                 List<ParameterTlv> extAppConfigParamList) {
        Log.i(TAG, "setExtAppConfigurations api");
        ConfigParamReturnStatus appConfigParamStatus = new ConfigParamReturnStatus();
        appConfigParamStatus.setStatus(1);
        if (false == isUwbEnabled()) {
            appConfigParamStatus.setStatus(2);
            return appConfigParamStatus;
        }

        ByteUtils.unsignedInt(sessionId);
        if (null == extAppConfigParamList || extAppConfigParamList.size() <= 0) {
            Log.e(TAG, "setExtAppConfigurations:extAppConfigParamList is null or size of extAppConfigParamList is zero");
            appConfigParamStatus.setParamList(null);
            return appConfigParamStatus;
        }

        int paramNum = extAppConfigParamList.size();
        // The buffer size comes from AppConfigParams. Triples that together exceed it make the
        // array writes throw ArrayIndexOutOfBoundsException.
        byte[] paramValue = new byte[AppConfigParams.getInstance().getMaxConfigSize()];
        int paramValIndex = 0;

        // Each parameter is packed as type, length, value
        for (int index = 0; (index < paramNum); index++) {
            ParameterTlv extAppConfigParam = extAppConfigParamList.get(index);
            String paramType = extAppConfigParam.getType();

            byte type = AppConfigParams.getInstance().getParamId(paramType);

            // -1 marks a name that AppConfigParams does not know.
            if (-1 != type) {
                paramValue[paramValIndex++] = type;
                paramValue[paramValIndex++] = (byte) extAppConfigParam.getLength();
                byte[] value = extAppConfigParam.getValue();
                // Value bytes are reordered according to the byte order that AppConfigParams gives
                // for this id, then copied after the type and length bytes.
                ByteUtils.swapByteOrder(value, AppConfigParams.getInstance().getByteOrder(type));
                System.arraycopy(value, 0, paramValue, paramValIndex,extAppConfigParam.getLength());
                paramValIndex += extAppConfigParam.getLength();
            } else {
                Log.e(TAG, "setExtAppConfigurations " + extAppConfigParam + " is not a valid param");
                return appConfigParamStatus;
            }
        }
        // paramNum is the parameter count and paramValIndex is the packed byte length. For
        // example, two 2-byte parameters give paramNum 2 and length 8 (each triple is 1+1+2
        // bytes).
        return coreApi.setExtAppConfigurations(sessionId, paramValue, paramNum,paramValIndex, (byte) 1, false);
     }



    /**
     * Sets the use case identifier for a session.
     * @return status
     */
    public byte setUseCaseId(int sessionId, byte useCaseId, boolean spec, boolean entryPenalty)
    {
        Log.i(TAG, "setUseCaseId api");
        // Returns 1 without calling coreApi when the service is not ready; setEpochTime below does
        // the same.
        if (false == isUwbEnabled()) {
            return 1;
        }
        return coreApi.setUseCaseId(sessionId,useCaseId,spec,entryPenalty);
    }

    /**
     * set EpochTime of a session.
     *
     * @param sessionId Session ID
     * @param time epoch time
     * @return status
     */
    public byte setEpochTime(int sessionId, int time) {
        Log.i(TAG, "setEpochTime api");

        if (false == isUwbEnabled()) {
            return 1;
        }
        return coreApi.setEpochTime(sessionId, time);
    }

    /**
     * Erases URSK data for the given sessions.
     *
     * @param numberOfSessionIds Number of sessionIDs
     * @param sessionIdsList     SessionID list
     * @return status
     */
    public byte eraseUrsk(byte numberOfSessionIds, int[] sessionIdsList) {
        Log.i(TAG, "eraseURSK api");

        // Returns 2 when the service is not ready and 1 for a negative count or null list. Any
        // nonzero coreApi status is turned into 1, and a zero status into 0.
        if (false == isUwbEnabled()) {
            return 2;
        }
        if (numberOfSessionIds < 0 || sessionIdsList == null) {
            Log.e(TAG, "eraseURSK api:numberOfSessionIds value is not valid or sessionIdsList is NULL");
            return 1;
        }
        int status = coreApi.eraseUrsk(numberOfSessionIds, sessionIdsList);
        return (status == 0) ? (byte) 0 : (byte) 1;
    }

    /**
     * Register the client's callback for a given session.This API is to register callback for
     * receiving session based notifications on client's callback.
     *
     * @param sessionId Unique identifier for a ranging session
     * @param callback  callback to notify
     */
    public void registerSessionCallback(int sessionId, SessionCallback callback) {

        if (null == callback) {
            Log.i(TAG, "registerSessionCallback: callback is null");
            return;
        }
        // Check and add happen under one lock, so two callers with the same id cannot both create
        // a session.
        synchronized (sessionList) {
            if (null != findSessionById(sessionId)) {
                Log.i(TAG,
                        "registerSessionCallback: NxpUwbSession already present for session ID:0x"
                                + Integer.toHexString(sessionId));
                return;
            }
            UwbSession newSession = new UwbSession();
            sessionList.add(newSession);
            newSession.setSessionId(sessionId);
            newSession.setCallback(callback);
            // The flag is taken from the digest state at registration time; a later digest fetch
            // does not update sessions that already exist.
            newSession.setRangeDataEnabled(isConfigDigestMatched());
            // Each session gets its own new single-thread executor.
            Executor executor = Executors.newSingleThreadExecutor();
            newSession.setExecutor(executor);
        }
        // Registration with the service happens outside the list lock. A RemoteException is only
        // logged, and the local session stays registered.
        try{
            if(oemService != null){
                oemService.registerSessionCallback(sessionId, this);
            }
        }catch (RemoteException e){
            Log.i(TAG, "Error while registering session callback");
        }

    }


    /**
     * Linear scan that returns the first session whose handle matches, or null. Handles are set
     * from session_token in onSessionStatusNotificationReceived.
     */
    protected UwbSession findSessionByHandle(int sessionHandle) {
        synchronized (sessionList) {
            for (UwbSession s : sessionList) {
                if (s.getSessionHandle() == sessionHandle) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Linear scan that returns the first match, or null. The monitor is reentrant, so callers that
     * already hold sessionList can call it.
     */
    public UwbSession findSessionById(int sessionId) {
        synchronized (sessionList) {
            for (UwbSession s : sessionList) {
                if (s.getSessionId() == sessionId) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Must follow getInstance. It first registers oemCallback so vendor responses can reach
     * sendVendorUciMessage, then reads device info and the digest state; the digest query depends
     * on that callback for its response.
     */
    public void initialize(){

        try {
            if(oemService != null) {
                oemService.registerVendorCallback(oemCallback);
            }
        }catch(RemoteException e){
            Log.i(TAG, "Error while registering OEM callback");
        }
        initCoreDeviceInfo();
        fetchConfigDigestState();
    }

    /**
     * Register device results callback.
     *
     * @param executor executor for execute callback
     * @param listener listener to notify
     */
    public void registerDeviceResultCallback(Executor executor, NotificationListener listener) {
        if((executor == null) || (listener == null)){
            Log.e(TAG, "registerDeviceResultCallback: executor or callback is null");
            return;
        }
        deviceCallbacks.registerDeviceResultCallback(executor,listener);
    }

    /**
     * Unregisters the vendor callback from the OEM service.
     */
    public void unregisterOemCallback() {
        try {
            if(oemService != null) {
                oemService.reset();
            }
        }catch (RemoteException e) {
            Log.i(TAG, "Error while unregistering OEM callback");
        }
    }

    /**
     * Check whether the UWB service is enabled or not
     *
     * @return true if UWB is enabled
     */
    public boolean isUwbEnabled() {
        // Returns false when the service is absent or the call throws RemoteException.
        // setExtAppConfigurations, setUseCaseId, setEpochTime and eraseUrsk check this first.
        try {
            if(oemService != null) {
                return oemService.isServiceReady();
            }
        }catch (RemoteException e) {
            Log.i(TAG, "Error while calling API isUwbEnabled()");
        }
        return false;
    }

    @Override
    public void onSessionStatusNotificationReceived(PersistableBundle sessionData) {
        // The id arrives as a long and is narrowed to int, which is how sessions are keyed here.
        int sessionId = (int)sessionData.getLong("session_id");
        Log.d(TAG, "onSessionStatusNotificationReceived: sessionId = "+sessionId+" sessionstate = "+sessionData.getInt("state"));
        synchronized (sessionList) {
            UwbSession session = findSessionById(sessionId);
            if (session == null) {
                Log.e(TAG, "onSessionStatusNotificationReceived: NxpUwbSession not found for session ID:0x"
                        + Integer.toHexString(sessionId));
            } else {
                // The service's session_token becomes the handle used by findSessionByHandle;
                // state and reason code are narrowed to bytes.
                session.setSessionHandle(sessionData.getInt("session_token"));
                session.setSessionState((byte)sessionData.getInt("state"));
                session.setReasonCode((byte)sessionData.getInt("reason_code"));
                // postRangingStarted runs for any nonzero session id, whatever the reported state.
                if (sessionId != 0)
                    session.postRangingStarted();
            }
        }
        // Both helpers get releaseLatch for every status notification, whether or not a local
        // session matched.
        sessionHelper.releaseLatch(sessionId);
        radarManager.releaseLatch(sessionId);
    }

    /**
     * Sends one vendor UCI command and blocks up to 4000 ms for the reply. It returns a clone of
     * the payload, or null on timeout or interruption. With no service or after a RemoteException,
     * the wait still runs, so the call takes the full 4 s and then returns null.
     */
    public byte[] sendVendorUciMessage(int gid, int oid, byte[] payload) {

        Log.i(TAG, "sendVendorUciMessage API  gid: " + gid + ", oid: " + oid + ", " + ByteUtils.bytesToHex(payload));
        // Cleared before sending, so a reply that never arrives is seen as null.
        vendorResponse = null;
        synchronized (responseLock) {
            responseReceived = false;
            try {
                if(oemService != null) {
                    oemService.sendVendorUci(gid, oid, payload);
                }
            } catch (RemoteException e) {
                Log.i(TAG, "Error while calling sendVendorUciMessage()");
            }
            // The wait is skipped only when the reply has already been flagged.
            if (!responseReceived) {
                try {
                    responseLock.wait(4000);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Exception occurred");
                }
            }
        }
        byte[] response = vendorResponse;
        // A clone is returned so callers cannot alter the shared buffer.
        return (response != null) ? response.clone() : null;
    }

    @Override
    public void onRangingReportReceived(RangingReport rangingReport){
         // Looks the session up by session_id from the report metadata; reports for unknown
         // sessions are dropped.
         int sessionId = (int)rangingReport.getRangingReportMetadata().getLong("session_id");
         synchronized (sessionList) {
             UwbSession session = findSessionById(sessionId);
             if (session != null) {
                 // raw_ntf_data holds the notification as an int array, which
                 // ByteUtils.intArrayToBytes converts to bytes for the session.
                 session.onRangeData(ByteUtils.intArrayToBytes(rangingReport.getRangingReportMetadata().getIntArray("raw_ntf_data")));
             }
         }
    }
}
