/*
 * Decodes vendor UWB notification packets and hands the results to registered listeners.
 * dispatchNotification picks a handler by group id and then by opcode id. Each handler wraps the
 * payload in a ByteBuffer, reads the fields in wire order with the ByteUtils readers and builds an
 * event object. For most events it then passes that object to each listener through
 * dispatchToListener, which runs the callback on that listener's own executor. The executors map
 * is the shared registry, so a listener sees only notifications that arrive after addListener.
 * Rframe logs go instead to the matching session's callback, looked up through the manager.
 */
package nxp.uwb;

import android.content.Context;
import android.os.Binder;
import android.util.Log;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import static nxp.uwb.ByteUtils.bytesToHex;
import static nxp.uwb.ByteUtils.fixedPointToFloat;
import static nxp.uwb.ByteUtils.intToHex;
import static nxp.uwb.ByteUtils.readByte;
import static nxp.uwb.ByteUtils.readBytes;
import static nxp.uwb.ByteUtils.readIntLE;
import static nxp.uwb.ByteUtils.readShortLE;
import static nxp.uwb.ByteUtils.readUnsignedBE;
import static nxp.uwb.ByteUtils.readUnsignedLE;
import static nxp.uwb.ByteUtils.readUnsignedLong;
import static nxp.uwb.ByteUtils.signExtend;

public class UwbNotificationHandler {
    private static final String TAG = "NxpUwbNotificationHandler";

    /**
     * Registry of listeners, each mapped to the executor its callbacks run on. Every delivering
     * handler iterates the keys, and a HashMap gives no fixed delivery order across listeners.
     */
    private final Map<NotificationListener, Executor> executors = new HashMap<>();
    /**
     * Used only by handleRframeLog, to find the session that receives rframe log events.
     */
    private NxpUwbManager sessionManager = null;

    UwbNotificationHandler(Context context, NxpUwbManager transport) {
        Log.i(TAG, "constructing " + TAG);
        sessionManager = transport;
    }

    private void handleSchedulerStatus(final byte[] packet) {
        final ByteBuffer bb = ByteBuffer.wrap(packet);
        // The session count comes before the records and sizes the array up front; each record is
        // then read field by field in this fixed order.
        final int noOfSession = readUnsignedBE(bb, (byte) 1);
        SchedulerSessionData[] schedulerSessionData = new SchedulerSessionData[noOfSession];
        for (int i = 0; i < noOfSession; i++) {
            long timestamp = readUnsignedLong(bb, (byte) 3);
            int sessionSchedulerStatus = readUnsignedBE(bb, (byte) 1);
            int sessionHandle = readIntLE(bb);
            int noOfSuccessfulScheduling = readIntLE(bb);
            int noOfUnsuccessfulScheduling = readUnsignedBE(bb, (byte) 1);
            schedulerSessionData[i] = new SchedulerSessionData(
                    timestamp, sessionSchedulerStatus, sessionHandle, noOfSuccessfulScheduling, noOfUnsuccessfulScheduling
            );
        }
        SchedulerStatusData schedulerStatusData = new SchedulerStatusData(
                noOfSession,
                schedulerSessionData
        );
        // The parsed scheduler status is only logged; no listener is notified.
        Log.i(TAG, "handleSchedulerStatus" + "Notification :" + schedulerStatusData);
    }

    private void handleSeBind(final byte[] packet) {
        Log.i(TAG, "handleSeBind" + "Notification");
        final ByteBuffer bb = ByteBuffer.wrap(packet);

        try {
            int seStatus = readUnsignedBE(bb, (byte) 1);
            // A packet carrying only the status byte ends here without notifying anyone; the
            // remaining fields are read only when more bytes follow.
            if (bb.hasRemaining()) {
                int seBindCount = readUnsignedBE(bb, (byte) 1);
                int seWeaverEnabled = readUnsignedBE(bb, (byte) 1);
                int seWeaverResCode = readUnsignedBE(bb, (byte) 2);
                int seWeaveTime = readUnsignedBE(bb, (byte) 2);

                // One event object is built and shared by every listener's task.
                BindingStatusEvent bindingStatusEvent = new BindingStatusEvent(seStatus, seBindCount, seWeaverEnabled, seWeaverResCode, seWeaveTime);
                for (final NotificationListener listener : executors.keySet()) {
                    dispatchToListener(listener, () -> deliverSeBind(listener, bindingStatusEvent));
                }
            }
        } catch (BufferUnderflowException e) {
            // A packet cut short after the status byte is logged and dropped, so no listener
            // receives a partial event.
            Log.e(TAG, "BufferUnderflowexception: " + " " + e.getMessage());
        }
    }

    private void handleSeCommError(final byte[] packet) {
        Log.i(TAG, "handleSeCommError" + "Notification");
        final ByteBuffer bb = ByteBuffer.wrap(packet);

        int status = readUnsignedBE(bb, (byte) 1);
        // Status 116 only logs the two codes that follow it. Status 114 is the only value that
        // reaches listeners, and any other status is ignored.
        if (status == 116) {

            int seInsCode = readUnsignedLE(bb, (byte) 2);
            int seErrCode = readUnsignedLE(bb, (byte) 2);
            Log.d(TAG, "handleSeCommErrorNotification" + ", status=" + ByteUtils.intToHex(status) +
                    "seInsCode = " + intToHex(seInsCode) +
                    "seErrCode = " + intToHex(seErrCode));
        }

        if (status == 114) {
            for (final NotificationListener listener : executors.keySet()) {
                // deliverSeCommError passes the constant 3 to onSeError, without using any field
                // from the packet.
                dispatchToListener(listener, () -> deliverSeCommError(listener));
            }
        }
    }


    private void handleSeConnectivityStatus(final byte[] packet) {
        Log.i(TAG, "handleSeConnectivityStatus" + "Notification");
        // Event type 1 selects the connectivity-status branch of dispatchProprietaryEvent.
        dispatchProprietaryEvent(1, packet);
    }

    private void handleSeGetBindingStatus(final byte[] packet) {
        Log.i(TAG, "handleSeGetBindingStatus" + "Notification");
        final ByteBuffer bb = ByteBuffer.wrap(packet);

        try {
            // Unlike handleSeBind, all five fields are required here; a short packet raises
            // underflow, which is logged, and no listener is notified.
            int status = readUnsignedBE(bb, (byte) 1);
            int seBindingCount = readUnsignedBE(bb, (byte) 1);
            int seWeaverEnabled = readUnsignedBE(bb, (byte) 1);
            int seWeaverResCode = readUnsignedBE(bb, (byte) 2);
            int seWeaveTime = readUnsignedBE(bb, (byte) 2);
            BindingStateEvent bindingStateEvent = new BindingStateEvent(status, seBindingCount, seWeaverEnabled, seWeaverResCode, seWeaveTime);
            for (final NotificationListener listener : executors.keySet()) {
                dispatchToListener(listener, () -> deliverSeBindingStatus(listener, bindingStateEvent));
            }
        } catch (BufferUnderflowException e) {
            Log.e(TAG, "BufferUnderflowexception " + " " + e.getMessage());
        }
    }

    private void handleSeTestLoop(final byte[] packet) {
        Log.i(TAG, "handleSeTestLoop" + "Notification");
        // Event type 0 selects the test-loop branch of dispatchProprietaryEvent.
        dispatchProprietaryEvent(0, packet);
    }

    private void handleTestClkSwitching(final byte[] packet) {
        Log.i(TAG, "handleTestClkSwitching" + "Notification");
        final ByteBuffer bb = ByteBuffer.wrap(packet);

        int status = readUnsignedBE(bb, (byte) 1);
        ClkSwitchingEvent clkSwitchingEvent = new ClkSwitchingEvent(status);
    }

    private void handleTestNoisePower(final byte[] packet) {
        Log.i(TAG, "handleTestNoisePower" + "Notification");
        // Event type 3 selects the noise-power branch of dispatchProprietaryEvent.
        dispatchProprietaryEvent(3, packet);
    }

    private void handleUrskDeleteReq(final byte[] packet) {
        Log.i(TAG, "handleUrskDeleteReq" + "Notification");
        HashMap<Long, Byte> sessionIdStatus = new HashMap<>();
        final ByteBuffer bb = ByteBuffer.wrap(packet);
        // Stays 0 when the status is not 0, so a nonzero status reports zero sessions and an empty
        // map.
        byte sessionCount = (byte) 0x00;
        long sessionHandle;
        byte sessionStatus;

        byte status = readByte(bb);
        // Session records are read only after a zero status.
        if (status == (byte) 0x00) {
            sessionCount = readByte(bb);
            // The count is read as unsigned, so a count byte of 0xC8 means 200 sessions rather
            // than -56.
            final int urskSessionCount = Byte.toUnsignedInt(sessionCount);
            for (int i = 0; i < urskSessionCount; i++) {
                sessionHandle = readUnsignedLong(bb, (byte) 3);
                sessionStatus = readByte(bb);
                // A repeated session handle overwrites the earlier entry, so the map can hold
                // fewer entries than the count reported alongside it.
                sessionIdStatus.put(sessionHandle, sessionStatus);
            }
        }
        // The status byte is passed on exactly as read, so listeners can see a nonzero status
        // together with a count of 0.
        EraseUrskStatus eraseUrskStatus = new EraseUrskStatus(status, sessionCount, sessionIdStatus);

        for (final NotificationListener listener : executors.keySet()) {
            dispatchToListener(listener, () -> deliverUrskDeleteReq(listener, eraseUrskStatus));
        }
    }

    private void handleSeStateNotification(final byte[] packet) {
        final ByteBuffer bb = ByteBuffer.wrap(packet);
        // Only the first byte is read; any further bytes are ignored. The value is captured once
        // and shared by every listener task.
        byte secureElementState = readByte(bb);

        for (final NotificationListener listener : executors.keySet()) {
            dispatchToListener(listener, () -> deliverSeState(listener, secureElementState));
        }
    }

    private static void deliverCccDebugInfo(final NotificationListener listener, final byte[] data) {
        // Type 0 tags the packet as debug info. The same array object goes to every listener.
        listener.onDataPacket((byte) 0, data);
    }

    private static void deliverEseSessionIdList(final NotificationListener listener, final SessionIdList sessionIdList) {
        listener.onEseSessionIdList(sessionIdList);
    }

    private static void deliverGpioUsageConfig(final NotificationListener listener, final GpioUsageConfig gpioUsageConfig) {
        listener.onGpioUsageConfig(gpioUsageConfig);
    }

    private static void deliverMlDownloadData(final NotificationListener listener, final MlDownloadNtf  mlDownloadNtf) {
        listener.onMlDownloadData(mlDownloadNtf);
    }

    private static void deliverDataPacket(final NotificationListener listener, final byte type, final int valueLen, final byte[] valueBytes) {
        // A new SeRawData is built inside each listener's task from the type, length and bytes
        // that handleDataPacket read once.
        SeRawData rawData = new SeRawData(type, valueLen, valueBytes);
        listener.onRawData(rawData);
    }

    private static void deliverSeBind(final NotificationListener listener, final BindingStatusEvent bindingStatusEvent) {
        listener.onSeBind(bindingStatusEvent);
    }

    private static void deliverSeCommError(final NotificationListener listener) {
        listener.onSeError(3);
    }

    private static void deliverSeBindingStatus(final NotificationListener listener, final BindingStateEvent bindingStateEvent) {
        listener.onSeBindingStatus(bindingStateEvent);
    }

    private static void deliverUrskDeleteReq(final NotificationListener listener, final EraseUrskStatus eraseUrskStatus) {
        listener.onUrskDeleteReq(eraseUrskStatus);
    }

    /**
     * Runs inside the listener's executor. handleWlanCoexWarning never reads from the wrapped
     * buffer, so each duplicate starts at position 0 and every listener gets the packet's first
     * byte.
     */
    private static void deliverWlanCoexWarning(final NotificationListener listener, final ByteBuffer bb) {
        // Each listener reads from its own view so the shared buffer is not consumed
        listener.onWlanCoexWarning(ByteUtils.readByte(bb.duplicate()));
    }

    private static void deliverWlanIndStatus(final NotificationListener listener, final WlanIndStatus wlanIndStatus) {
        listener.onWlanIndStatus(wlanIndStatus);
    }

    private static void deliverVcoPllCalib(final NotificationListener listener, final SessionParam sessionParam) {
        listener.onVcoPllCalib(sessionParam);
    }

    private static void deliverWlanUwbIndStatus(final NotificationListener listener, final WlanUwbIndStatus wlanUwbIndStatus) {
        listener.onWlanUwbIndStatus(wlanUwbIndStatus);
    }

    private static void deliverSeState(final NotificationListener listener, final byte secureElementState) {
        listener.onSeState(secureElementState);
    }

    private static void deliverTestLoop(final NotificationListener listener, final TestLoopResult testLoopResult) {
        listener.onTestLoop(testLoopResult);
    }

    private static void deliverSeConnectivity(final NotificationListener listener, final SeConnectivityStatus seConnectivityStatus) {
        listener.onSeConnectivity(seConnectivityStatus);
    }

    private static void deliverNoisePower(final NotificationListener listener, final float noisePower) {
        listener.onNoisePower(noisePower);
    }

    // eventType: 0 = SE test loop, 1 = SE connectivity status, 3 = test noise power
    private void dispatchProprietaryEvent(final int eventType, final byte[] packet) {
        // Only the result for the selected event type is filled in; the others stay null or 0.
        TestLoopResult testLoopResult = null;
        SeConnectivityStatus seConnectivityStatus = null;
        short noisePower = 0;

        // A null packet notifies no one, whatever the event type.
        if (packet != null) {
            final ByteBuffer bb = ByteBuffer.wrap(packet);

            if (eventType == 1) {
                // Only this branch catches underflow. On a short packet seConnectivityStatus stays
                // null, and listeners are still called, with null.
                try {
                    int status = readUnsignedBE(bb, (byte) 1);
                    int seTimeout = readUnsignedBE(bb, (byte) 2);
                    int seValidationTimeout = readUnsignedBE(bb, (byte) 2);
                    seConnectivityStatus = new SeConnectivityStatus(status, seTimeout, seValidationTimeout);
                } catch (BufferUnderflowException e) {
                    Log.e(TAG, "BufferUnderflowexception " + " " + e.getMessage());
                }
            } else if (eventType == 0) {
                // The test-loop and noise-power branches catch nothing, so a reader failure on a
                // short packet leaves the method before any listener is called.
                int phyOverRunCount;
                int numOfPkts;
                int status = readUnsignedBE(bb, (byte) 1);
                phyOverRunCount = readUnsignedLE(bb, (byte) 2);

                numOfPkts = readUnsignedLE(bb, (byte) 2);
                testLoopResult = new TestLoopResult(status, phyOverRunCount, numOfPkts);
            } else if (eventType == 3) {
                int status = readUnsignedBE(bb, (byte) 1);
                int noisePowerLevel = readUnsignedLE(bb, (byte) 2);
                noisePower = (short) fixedPointToFloat(noisePowerLevel, 7, 8);
            }

            for (final NotificationListener listener : executors.keySet()) {
                if (eventType == 0) {
                    // Each value is copied into a final local because a lambda can capture only
                    // effectively final variables, and these variables were reassigned above.
                    final TestLoopResult result = testLoopResult;
                    dispatchToListener(listener, () -> deliverTestLoop(listener, result));
                } else if (eventType == 1) {
                    final SeConnectivityStatus connectivityStatus = seConnectivityStatus;
                    dispatchToListener(listener, () -> deliverSeConnectivity(listener, connectivityStatus));
                } else if (eventType == 3) {
                    // The short is widened to float to match the onNoisePower parameter.
                    final float power = noisePower;
                    dispatchToListener(listener, () -> deliverNoisePower(listener, power));
                }
            }
        }
    }

    private void dispatchToListener(final NotificationListener listener, final Runnable code) {
        // Locks on the handler, so dispatches coming from different threads hand their tasks to
        // executors one at a time. The executor is looked up fresh for every task.
        synchronized (this) {
            final Executor executor = executors.get(listener);
            // clearCallingIdentity sets the Binder caller identity to this process while execute
            // runs, so callback code that an executor runs inline on this thread is not attributed
            // to an incoming IPC caller. The finally block restores the identity even if execute
            // throws.
            final long token = Binder.clearCallingIdentity();
            try {
                executor.execute(code);
            } finally {
                Binder.restoreCallingIdentity(token);
            }
        }
    }

    private void handleBindingStatus(final byte[] packet) {
        // Only the first byte is logged; nothing is sent to listeners.
        if (packet == null || packet.length < 1) {
            Log.e(TAG, "handleBindingStatusNotification: empty packet");
            return;
        }
        Log.d(TAG, "handleBindingStatusNotification" + ", BindingStatus: " + ByteUtils.toHexByte(packet[0]));
    }

    private void handleCccDebugInfo(final byte[] packet) {
        Log.i(TAG, "handleCccDebugInfoNtf");
        for (final NotificationListener listener : executors.keySet()) {
            // The packet is forwarded unparsed, and the same array object is shared across
            // listener tasks.
            dispatchToListener(listener, () -> deliverCccDebugInfo(listener, packet));
        }
    }

    private void handleEseSessionIdList(final byte[] packet) {
        Log.i(TAG, "handleEseSessionIdListNotification");
        // Stays null when the status is not 0, so listeners then receive a SessionIdList with a
        // null array and a count of 0.
        Long[] eseSessionIdList = null;
        byte noOfSession = (byte) 0x00;

        final ByteBuffer bb = ByteBuffer.wrap(packet);

        byte status = readByte(bb);
        if (status == (byte) 0x00) {

            noOfSession = readByte(bb);

            // The count is read as unsigned: 0x0A gives ten ids and 0xFF gives 255.
            final int sessionIdCount = Byte.toUnsignedInt(noOfSession);
            eseSessionIdList = new Long[sessionIdCount];
            for (int i = 0; i < sessionIdCount; i++) {
                long sessionId = readUnsignedLong(bb, (byte) 3);
                eseSessionIdList[i] = sessionId;
            }
        }
        SessionIdList sessionIdList = new SessionIdList(status, noOfSession, eseSessionIdList);

        for (final NotificationListener listener : executors.keySet()) {
            dispatchToListener(listener, () -> deliverEseSessionIdList(listener, sessionIdList));
        }
    }

    private void handleMlDownloadData(final byte[] packet) {
        Log.i(TAG, "handleMlDownloadDataNotification");
        final ByteBuffer bb = ByteBuffer.wrap(packet);

        int status = readUnsignedBE(bb, (byte) 1);
        // Only the leading status is decoded; any other bytes are ignored.
        MlDownloadNtf mlDownloadNtf = new MlDownloadNtf(status);

        for (final NotificationListener listener : executors.keySet()) {
            dispatchToListener(listener, () -> deliverMlDownloadData(listener, mlDownloadNtf));
        }
    }

    private void handleDataPacket(final byte[] packet) {
        final ByteBuffer bb = ByteBuffer.wrap(packet);
        byte typeOfElement = readByte(bb);
        // The length byte is read as unsigned, so a declared length of 0x80 means 128 value bytes
        // rather than -128; the value is then read with that length.
        final int valueLen = Byte.toUnsignedInt(readByte(bb));
        byte[] valueBytes = readBytes(bb, valueLen);

        for (final NotificationListener listener : executors.keySet()) {
            dispatchToListener(listener, () -> deliverDataPacket(listener, typeOfElement, valueLen, valueBytes));
        }
    }

    private void handleRframeLog(final byte[] packet) {
        Log.i(TAG, "handleRframeLogNotification");
        final ByteBuffer bb = ByteBuffer.wrap(packet);
        long sessionHandle;
        long streamId;
        int mTimeStamp;
        int txAntennaId;
        int noOfMeas;
        int fastTimeStampOffset;
        int fastTimeStampSyncThreshold;
        int rsvd;
        int measStatus;
        int mRxAntennaId;
        float mTdoaAoA;
        float mCfoPpm;
        float mCfoppm0;
        int cirTotalPower;
        float aoaAzimuth;
        float aoaElevation;
        float mcfo;
        int startSampleOffset;
        float mTimeStampOffset;
        int mReserved;

        // The header fields come first, in this order, followed by noOfMeas records that share one
        // layout.
        sessionHandle = readUnsignedLong(bb, (byte) 3);
        streamId = readUnsignedLong(bb, (byte) 3);
        txAntennaId = readUnsignedBE(bb, (byte) 1);
        noOfMeas = readUnsignedBE(bb, (byte) 1);
        fastTimeStampOffset = readUnsignedBE(bb, (byte) 1);
        fastTimeStampSyncThreshold = readUnsignedBE(bb, (byte) 1);
        // Sized by the header count. A count of 0 gives an empty array and an event with no
        // measurements.
        RframeMeasurement[] measurements = new RframeMeasurement[noOfMeas];
        for (int i = 0; i < noOfMeas; i++) {
            rsvd = readUnsignedBE(bb, (byte) 1);
            measStatus = readUnsignedBE(bb, (byte) 1);
            startSampleOffset = readUnsignedBE(bb, (byte) 1);
            mTimeStampOffset = fixedPointToFloat(readUnsignedLE(bb, (byte) 2), 10, 6);
            mTdoaAoA = fixedPointToFloat(readUnsignedLE(bb, (byte) 2), 10, 6);
            cirTotalPower = readUnsignedBE(bb, (byte) 1);
            mReserved = readUnsignedBE(bb, (byte) 1);
            mCfoPpm = fixedPointToFloat(readUnsignedLE(bb, (byte) 2), 8, 8);
            // Only this value and mcfo go through signExtend with width 16 before fixed-point
            // conversion; the other fixed-point fields are converted from the raw unsigned value.
            mCfoppm0 = fixedPointToFloat(signExtend(readUnsignedLE(bb, (byte) 2), 16), 8, 8);
            byte[] cirAddr = ByteUtils.readBytesReversed(bb, 4);
            byte[] cirPeakAddr = ByteUtils.readBytesReversed(bb, 4);
            mRxAntennaId = readUnsignedLE(bb, (byte) 2);
            mcfo = fixedPointToFloat(signExtend(readUnsignedLE(bb, (byte) 2), 16), 5, 11);
            aoaAzimuth = fixedPointToFloat(readUnsignedLE(bb, (byte) 2), 9, 7);
            byte[] cirProbingSamples = readBytes(bb, 64);
            mTimeStamp = readIntLE(bb);
            aoaElevation = fixedPointToFloat(readUnsignedLE(bb, (byte) 2), 7, 9);
            // The value is discarded; the read only moves past the record's last field so the next
            // record starts at the right position.
            readUnsignedBE(bb, (byte) 1);

            measurements[i] = new RframeMeasurement(rsvd, measStatus, startSampleOffset, mTimeStampOffset, mTdoaAoA, cirTotalPower, mReserved, mCfoPpm, mCfoppm0,
                    cirAddr, cirPeakAddr, mRxAntennaId, mcfo, aoaAzimuth, cirProbingSamples, mTimeStamp, aoaElevation);
        }
        RframeDataEvent rframeDataEvent = new RframeDataEvent(sessionHandle, streamId, txAntennaId, noOfMeas, measurements);
        // The narrowing cast keeps only the low 32 bits of the handle (0x100000005 becomes 5), and
        // findSessionByHandle matches that int.
        int handle = (int) sessionHandle;
        UwbSession session = sessionManager.findSessionByHandle(handle);
        // When no session matches, the event is only logged. Otherwise it goes to the session
        // callback's onSessionError on the calling thread, bypassing the registered listeners and
        // their executors.
        if (session != null) {
            session.getCallback().onSessionError(rframeDataEvent);
        } else {
            Log.e(TAG, "handleRframeLogNotification: NxpUwbSession not found for sessionHandle:0x" + Integer.toHexString(handle));
        }
    }

    void handleWlanCoexWarning(final byte[] packet) {
        Log.i(TAG, "handleUwbWlanCoexMaxGrantDurationExceededWrnNtf");
        // The wrapped buffer is not read here; reading waits until each listener's executor runs
        // its task.
        final ByteBuffer bb = ByteBuffer.wrap(packet);
        for (final NotificationListener listener : executors.keySet()) {
            dispatchToListener(listener, () -> deliverWlanCoexWarning(listener, bb));
        }
    }

    void handleWlanIndStatus(final byte[] packet) {
        Log.i(TAG, "handleUwbWlanIndStatus");
        final ByteBuffer bb = ByteBuffer.wrap(packet);
        // Java evaluates constructor arguments from left to right, so the byte and the two ints
        // are read in wire order. Reordering these arguments would change which bytes feed which
        // field.
        WlanIndStatus wlanIndStatus = new WlanIndStatus(readByte(bb), readIntLE(bb), readIntLE(bb));
        for (final NotificationListener listener : executors.keySet()) {
            dispatchToListener(listener, () -> deliverWlanIndStatus(listener, wlanIndStatus));
        }
    }

    void handleVcoPllCalib(final byte[] packet) {
        Log.i(TAG, "handleVcoPllCalibNtf");
        final ByteBuffer bb = ByteBuffer.wrap(packet);
        // Argument order again fixes read order: the byte first, then the short.
        SessionParam sessionParam = new SessionParam(readByte(bb), readShortLE(bb));
        for (final NotificationListener listener : executors.keySet()) {
            dispatchToListener(listener, () -> deliverVcoPllCalib(listener, sessionParam));
        }
    }

    void handleWlanUwbIndStatus(final byte[] packet) {
        Log.i(TAG, "handleWlanUwbIndStatus");
        final ByteBuffer bb = ByteBuffer.wrap(packet);
        // As in handleWlanIndStatus, argument order sets read order: the byte, then the int.
        WlanUwbIndStatus wlanUwbIndStatus = new WlanUwbIndStatus(readByte(bb), readIntLE(bb));
        for (final NotificationListener listener : executors.keySet()) {
            dispatchToListener(listener, () -> deliverWlanUwbIndStatus(listener, wlanUwbIndStatus));
        }
    }

    void addListener(final Executor executor, final NotificationListener listener) {
        // Keys follow the listener's equals and hashCode, so a second call for the same listener
        // replaces its executor instead of adding a second delivery.
        executors.put(listener, executor);
    }

    void removeListener(final NotificationListener listener) {
        // After removal the listener gets no new tasks, but tasks already handed to its executor
        // still run.
        executors.remove(listener);
    }

    void handleGpioUsageConfig(final byte[] packet) {
        Log.i(TAG, "handleGpioUsageConfigNotification data = " + bytesToHex(packet));
        if (packet == null || packet.length < 1) {
            Log.e(TAG, "handleGpioUsageConfigNotification: empty packet");
            return;
        }
        // State and phase stay 0 for any config other than 0.
        long state = 0;
        byte phase = 0;
        byte config = packet[0];

        // Config 0 carries an 8-byte state followed by a phase byte
        if (config == 0) {
            // Config 0 needs at least 10 bytes: the config byte, 8 state bytes and the phase byte.
            // A 9-byte packet is logged and dropped.
            if (packet.length < 10) {
                Log.e(TAG, "handleGpioUsageConfigNotification: packet too short, length = " + packet.length);
                return;
            }
            // copyOfRange excludes its end index, so 1 to 9 takes bytes 1 through 8.
            state = ByteUtils.readLongLE(Arrays.copyOfRange(packet,1, 9));
            phase = packet[9];
        }

        // One config event is shared by all listener tasks.
        GpioUsageConfig gpioUsageConfigNtf = new GpioUsageConfig(config, state, phase);
        for (final NotificationListener listener : executors.keySet()) {
            dispatchToListener(listener, () -> deliverGpioUsageConfig(listener, gpioUsageConfigNtf));
        }
    }

    void dispatchNotification(int gid, int oid, final byte[] packet) {
        // Routes by group id, then by opcode id. Any pair not listed below is logged and dropped
        // without reaching a handler.
        switch (gid) {
            case 10:
                switch (oid) {
                    case 0:
                        handleSeStateNotification(packet);
                        break;
                    case 1:
                        handleDataPacket(packet);
                        break;
                    default:
                        Log.e(TAG, "unhandled nxp internal group event");
                        break;
                }
                break;
            case 11:
                switch (oid) {
                    case 34:
                        handleRframeLog(packet);
                        break;
                    default:
                        Log.e(TAG, "unhandled nxp internal group event");
                        break;
                }
                break;
            case 14:
                switch (oid) {
                    case 4:
                        handleSeTestLoop(packet);
                        break;
                    case 5:
                        handleSeCommError(packet);
                        break;
                    case 6:
                        handleBindingStatus(packet);
                        break;
                    case 7:
                        handleSchedulerStatus(packet);
                        break;
                    case 23:
                        handleTestClkSwitching(packet);
                        break;
                    case 28:
                        handleTestNoisePower(packet);
                        break;
                    case 29:
                        handleGpioUsageConfig(packet);
                        break;
                    case 30:
                        handleEseSessionIdList(packet);
                        break;
                    case 41:
                        handleMlDownloadData(packet);
                        break;
                    default:
                        Log.e(TAG, "unhandled proprietary group event");
                        break;
                }
                break;
            case 15:
                switch (oid) {
                    case 1:
                        handleUrskDeleteReq(packet);
                        break;
                    case 32:
                        handleVcoPllCalib(packet);
                        break;
                    case 48:
                        handleSeConnectivityStatus(packet);
                        break;
                    case 49:
                        handleSeBind(packet);
                        break;
                    case 50:
                        handleSeGetBindingStatus(packet);
                        break;
                    case 54:
                        handleCccDebugInfo(packet);
                        break;
                    case 57:
                        handleWlanIndStatus(packet);
                        break;
                    case 58:
                        handleWlanUwbIndStatus(packet);
                        break;
                    case 59:
                        handleWlanCoexWarning(packet);
                        break;
                    default:
                        Log.e(TAG, "unhandled vendor group event");
                        break;
                }
                break;
            // Unknown group ids are logged and the packet is dropped.
            default:
                Log.e(TAG, "unhandled group ID");
        }
    }
}
