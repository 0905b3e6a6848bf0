/*
 * Tracks one UWB session's identity and state and turns raw range-data notifications into typed
 * events for a SessionCallback. onRangeData hands the bytes to the executor set by setExecutor.
 * Its task parses a fixed header, branches on the measurement type into two-way or one-way AoA
 * parsing, reads the matching vendor block and passes the result to the callback's onRangeData.
 * postRangingStarted instead runs synchronously and reports handle, id, state and reason code.
 * Both paths invoke the callback, so setCallback should come first. Parsing consumes one
 * ByteBuffer strictly in field order, so each reader's byte count shifts everything after it.
 */
package nxp.uwb;

import android.util.Log;
import android.util.Pair;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import uwb.core.SessionListener;

public class UwbSession {
    /**
     * Address-mode codes and the MAC lengths they select when reading peer addresses.
     */
    private static byte SHORT_MAC_LEN = 2;
    private static byte EXT_MAC_LEN = 8;
    private static byte ADDR_MODE_SHORT = 0;
    private static byte ADDR_MODE_EXT = 1;
    /**
     * Floor for the computed RSSI in parseTwoWayMeasurements.
     */
    private static int MIN_RSSI = -127;
    private byte sessionState;
    private int reasonCode;
    private boolean rangeDataEnabled;

    private Executor callbackExecutor;
    /**
     * Both stay -1 until the owner sets them.
     */
    private int sessionHandle = -1;
    private int sessionId = -1;
    private SessionCallback callback = null;
    /**
     * Runs tasks on the caller's thread; only postRangingStarted uses it.
     */
    private DirectExecutor executor = new DirectExecutor();

    private void handleRangeData( byte[] rangeData) {
        parseRangeData(rangeData);
    }

    private void notifyRangingStarted() {
        // The Pair holds the handle first and the id second.
        getCallback().onRangingStarted(new Pair<Integer, Integer>(getSessionHandle(),  getSessionId()), (byte) getSessionState(), getReasonCode());
    }

    private void parseRangeData(byte[] rangeData){
        Log.i("NxpUwbSession","handleRangeDataNotification rangedata = " + ByteUtils.bytesToHex(rangeData));
        if(rangeData != null){
            // The wrapped buffer starts big-endian, which the LE readers depend on.
            ByteBuffer buff = ByteBuffer.wrap(rangeData);
            // The header is 25 bytes. Sequence number, session, interval and primary-session id
            // take the size-3 path of readUnsignedLong, four little-endian bytes each; five single
            // bytes and 4 reserved bytes make up the rest.
            long seqNum = ByteUtils.readUnsignedLong(buff, (byte)3);
            long session = ByteUtils.readUnsignedLong(buff, (byte)3);
            int sessionIdOrHandle = rangeDataEnabled ? getSessionHandle() : getSessionId();
            byte rcrIndication = ByteUtils.readByte(buff);
            long currentRangingInterval = ByteUtils.readUnsignedLong(buff, (byte)3);
            byte rangingMeasurementType = ByteUtils.readByte(buff);
            byte rangingMeasPsduLen = ByteUtils.readByte(buff);
            byte macAddressMode = ByteUtils.readByte(buff);
            long husPrimarySessionId = ByteUtils.readUnsignedLong(buff, (byte)3);
            byte[] reserved = ByteUtils.readBytes(buff, 4);
            // Count of measurement records that follow; it also sizes the vendor block loops.
            byte noOfRangingMeasures = ByteUtils.readByte(buff);
            RangingDataEvent rangingDataEvent;
            if(rangingMeasurementType == UwbConstants.DEFAULT_VALUE){
                TwoWayMeasurementData[] twoWayMeasurements = this.parseTwoWayMeasurements(buff, noOfRangingMeasures, macAddressMode);
                // In the two-way branch the vendor length is a 2-byte little-endian field; the
                // one-way branch uses a single byte.
                int vendorNtfDataLength = ByteUtils.readUnsignedLE(buff, (byte)2);
                int vendorSpecificDataType = ByteUtils.readUnsignedLE(buff, (byte)1);
                Log.i("NxpUwbSession","handleRangeDataNotification vendorInfoLen = " + vendorNtfDataLength + ", vendorSpecificDataType = " + vendorSpecificDataType);
                TwrVendorData twrVendorData = null;
                if (vendorNtfDataLength > 0 ) {
                    // Types 0 and 161 (0xa1) share one layout, except that 161 adds an extended
                    // antenna config length.
                    if(vendorSpecificDataType == 0  || vendorSpecificDataType == 161){
                        twrVendorData = this.parseVendorTwrData(buff, (int) session, noOfRangingMeasures, vendorSpecificDataType);
                    }
                    else {
                        Log.i("NxpUwbSession","handleRangeDataNotification: Unsupported Vendor data type");
                    }
                }
                rangingDataEvent = new RangingDataEvent(seqNum, session, rcrIndication, currentRangingInterval,
                        rangingMeasurementType, macAddressMode, husPrimarySessionId, noOfRangingMeasures,
                        twoWayMeasurements, twrVendorData);
            }
            else if(rangingMeasurementType == UwbConstants.ALT_VALUE){
                // Exactly one measurement record is read here, whatever the count; the count is
                // still used for the vendor matrix.
                OwrAoaMeasurementData owrAoaMeasurements = this.parseVendorRangeData(buff, macAddressMode);
                int vendorNtfDataLength = ByteUtils.readUnsignedLE(buff, (byte)1);
                int vendorSpecificDataType = ByteUtils.readUnsignedLE(buff, (byte)1);
                Log.i("NxpUwbSession","handleRangeDataNotification vendorInfoLen = " + vendorNtfDataLength + ", vendorSpecificDataType = " + vendorSpecificDataType);
                OwrAoaVendorData owrAoaVendorData = null;
                if (vendorNtfDataLength > 0 && vendorSpecificDataType == 0) {
                    owrAoaVendorData = this.parseVendorRangeMatrix(buff, noOfRangingMeasures);
                }
                else{
                    Log.i("NxpUwbSession","handleRangeDataNotification: Unsupported Vendor data type");
                }
                rangingDataEvent = new RangingDataEvent(seqNum, session, rcrIndication, currentRangingInterval,
                        rangingMeasurementType, macAddressMode, husPrimarySessionId, noOfRangingMeasures,
                        owrAoaMeasurements, owrAoaVendorData);
            }
            else {
                Log.i("NxpUwbSession","Vendor data not supported for Ranging Measurement Type " + rangingMeasurementType);
                // Unknown types return without calling the callback.
                return;
            }
            // If no callback is set, this throws NullPointerException inside the executor task.
            getCallback().onRangeData(rangingDataEvent);
        } else {
            Log.i("NxpUwbSession","received null array ");
        }
    }

    private OwrAoaMeasurementData parseVendorRangeData(ByteBuffer buff, byte macAddressMode) {
        byte[] destMacAddress = null;
        // Any other address mode reads no address bytes and leaves the address null.
        if(macAddressMode == ADDR_MODE_SHORT) {
            destMacAddress = ByteUtils.readBytes(buff, SHORT_MAC_LEN);
        } else if(macAddressMode == ADDR_MODE_EXT) {
            destMacAddress = ByteUtils.readBytes(buff, EXT_MAC_LEN);
        }
        byte status = ByteUtils.readByte(buff);
        byte nLoS = ByteUtils.readByte(buff);
        byte frameSeqNum = ByteUtils.readByte(buff);
        // The block index is two little-endian bytes; status, NLoS and sequence number are one
        // byte each.
        short blockIndex = ByteUtils.readShortLE(buff);
        // Raw 16-bit little-endian angle, sign-extended and split with 7 fraction bits: 0x1680 =
        // 5760 gives 45.0, and 0xFF80 sign-extends to -128, giving -1.0.
        float aoaAzimuth = ByteUtils.fixedPointToFloat(ByteUtils.signExtend(ByteUtils.readUnsignedLE(buff, (byte)2), 16), 9, 7);
        byte aoaAzimuthFom = ByteUtils.readByte(buff);
        float aoaElevation = ByteUtils.fixedPointToFloat(ByteUtils.signExtend(ByteUtils.readUnsignedLE(buff, (byte)2), 16), 9, 7);
        byte aoaElevationFom = ByteUtils.readByte(buff);
        OwrAoaMeasurementData owrAoaMeasurementData = new OwrAoaMeasurementData(destMacAddress, status, nLoS, frameSeqNum, blockIndex, aoaAzimuth, aoaAzimuthFom, aoaElevation, aoaElevationFom);
        return owrAoaMeasurementData;
    }

    private TwoWayMeasurementData[] parseTwoWayMeasurements(ByteBuffer buff, byte noOfRangingMeasures, byte macAddressMode) {
        // With a count of 0 this returns an empty array and reads nothing.
        TwoWayMeasurementData[] seTwoWayMeasurements = new TwoWayMeasurementData[noOfRangingMeasures];
        byte[] macAddress = null;
        for(int i = 0; i < noOfRangingMeasures; i++) {

            // Each record is 32 bytes in both address modes: 2 + 19 + 11 reserved bytes for short,
            // 8 + 19 + 5 for extended.
            if(macAddressMode == ADDR_MODE_SHORT) {
                macAddress = ByteUtils.readBytes(buff,SHORT_MAC_LEN);
            } else if(macAddressMode == ADDR_MODE_EXT) {
                macAddress = ByteUtils.readBytes(buff,EXT_MAC_LEN);
            }
            byte rangStatus = ByteUtils.readByte(buff);
            byte nLoS = ByteUtils.readByte(buff);
            short distance = ByteUtils.readShortLE(buff);
            float aoaAzimuth = ByteUtils.fixedPointToFloat(ByteUtils.signExtend(ByteUtils.readUnsignedLE(buff, (byte)2), 16), 9, 7);
            byte aoaAzimuthFom = ByteUtils.readByte(buff);
            float aoaElevation = ByteUtils.fixedPointToFloat(ByteUtils.signExtend(ByteUtils.readUnsignedLE(buff, (byte)2), 16), 9, 7);
            byte aoaElevationFom = ByteUtils.readByte(buff);
            float aoaDestAzimuth = ByteUtils.fixedPointToFloat(ByteUtils.signExtend(ByteUtils.readUnsignedLE(buff, (byte)2), 16), 9, 7);
            byte aoaDestAzimuthFom = ByteUtils.readByte(buff);
            float aoaDestElevation = ByteUtils.fixedPointToFloat(ByteUtils.signExtend(ByteUtils.readUnsignedLE(buff, (byte)2), 16), 9, 7);
            byte aoaDestElevationFom = ByteUtils.readByte(buff);
            byte slotIndex = ByteUtils.readByte(buff);
            byte rssi = ByteUtils.readByte(buff);
            // Reads the next byte as unsigned, then negates it and halves it with truncation: 100
            // gives -50 and 255 gives -127.
            int computedRssi = -ByteUtils.readUnsignedBE(buff,(byte)1);
            computedRssi = Math.max(computedRssi/2,MIN_RSSI);

            byte[] reserved;
            if(macAddressMode == ADDR_MODE_SHORT) {
                reserved = ByteUtils.readBytesReversed(buff, 11);
            } else reserved = ByteUtils.readBytesReversed(buff, 5);
            seTwoWayMeasurements[i] = new TwoWayMeasurementData(macAddress, rangStatus, nLoS, distance, aoaAzimuth, aoaAzimuthFom, aoaElevation, aoaElevationFom, aoaDestAzimuth, aoaDestAzimuthFom, aoaDestElevation, aoaDestElevationFom, slotIndex, computedRssi);
        }
        return seTwoWayMeasurements;
    }

    private OwrAoaVendorData parseVendorRangeMatrix(ByteBuffer buff, byte noOfRangingMeasures) {
        List<OwrAoaVendorData.AoaPair> aoaPairsList = new ArrayList<>();
        // Config mode and antenna count are unsigned single bytes, followed by one id byte per
        // antenna.
        int configMode = ByteUtils.readUnsignedBE(buff, (byte)1);
        int numAntennas = ByteUtils.readUnsignedBE(buff, (byte)1);
        OwrAoaVendorData vendorRangingData = new OwrAoaVendorData(configMode);
        int[] antennaIds = new int[numAntennas];
        for(int i = 0; i < numAntennas; i++) {
            antennaIds[i] = ByteUtils.readUnsignedBE(buff, (byte)1);
        }
        vendorRangingData.setAntennaIds(antennaIds);
        for(int i = 0; i < noOfRangingMeasures; i++) {
            // Only modes 1 and 4 carry AoA/PDoA pairs, one 4-byte pair per antenna per
            // measurement, all appended to one flat list.
            if(configMode == 1 || configMode == 4) {
                for(int j = 0; j < numAntennas; j++) {
                    float aoa = ByteUtils.fixedPointToFloat(ByteUtils.signExtend(ByteUtils.readUnsignedLE(buff, (byte)2), 16), 9, 7);
                    float pdoa = ByteUtils.fixedPointToFloat(ByteUtils.signExtend(ByteUtils.readUnsignedLE(buff, (byte)2), 16), 9, 7);
                    aoaPairsList.add(new OwrAoaVendorData.AoaPair(aoa, pdoa));
                }
            }
        }
        vendorRangingData.setOwrAoaInfo(aoaPairsList);
        float[] rssi = new float[noOfRangingMeasures];
        for(int i = 0; i < noOfRangingMeasures; i++) {
            // RSSI uses 8 fractional bits: raw 0xFF00 sign-extends to -256 and gives -1.0, and
            // 0xFF80 gives -1 + 128/256 = -0.5.
            rssi[i] = ByteUtils.fixedPointToFloat(ByteUtils.signExtend(ByteUtils.readUnsignedLE(buff, (byte)2), 16), 8, 8);
        }
        vendorRangingData.setRssi(rssi);
        return vendorRangingData;
    }

    private TwrVendorData parseVendorTwrData(ByteBuffer buff, int numPairs, int noOfRangingMeasures, int vendorSpecificDataType) {
        int numSnrInfo;
        List<TwrVendorData.SnrInfo> snrInfoList = new ArrayList<>();
        List<TwrVendorData.AoaInfo> aoaInfoList = new ArrayList<>();
        int extAntennaConfigLen = 0;
        // Only type 0xa1 has this length field; a value of 2 later enables the TX antenna byte.
        if(vendorSpecificDataType == 0xa1){
            extAntennaConfigLen = ByteUtils.readUnsignedLE(buff, (byte) 2);
        }

        // Field order in this block: coexistence, config mode, antenna count and ids, debug mode,
        // debug count and ids, the optional TX antenna, then the per-measurement data.
        int wifiCoExist = ByteUtils.readUnsignedBE(buff, (byte)1);
        int cfgMode = ByteUtils.readUnsignedBE(buff, (byte)1);

        TwrVendorData vendorRangingData = new TwrVendorData(cfgMode, wifiCoExist);
        numSnrInfo = ByteUtils.readUnsignedBE(buff, (byte)1);
        int[] antennaIds = new int[numSnrInfo];
        Log.d("NxpUwbSession", "parseVendorTwrData: cfgMode = " + cfgMode);
        for (int i = 0; i < numSnrInfo; i++) {
            antennaIds[i] = ByteUtils.readUnsignedBE(buff, (byte) 1);
        }
        vendorRangingData.setAntennaIds(antennaIds);

        int debugConfigMode = ByteUtils.readUnsignedBE(buff, (byte)1);
        Log.d("NxpUwbSession", "parseVendorTwrData: debugConfigMode = " + debugConfigMode);
        vendorRangingData.setAntennaDebugMode(debugConfigMode);
        int numDebugInfo = ByteUtils.readUnsignedBE(buff, (byte)1);
        int[] debugAntennaIds = new int[numDebugInfo];
        for (int i = 0; i < numDebugInfo; i++) {
            debugAntennaIds[i] = ByteUtils.readUnsignedBE(buff, (byte) 1);
        }
        vendorRangingData.setDebugAntennaIds(debugAntennaIds);

        if(extAntennaConfigLen == 2) {
            int txAntennaId = ByteUtils.readUnsignedLE(buff, (byte) 1);
            vendorRangingData.setTxAntennaId(txAntennaId);
        }

        int[] distanceInfo = new int[noOfRangingMeasures];
        // cfg mode 1 reads one AoA entry per antenna, mode 4 one per antenna pair, other modes none
        if(cfgMode != 0x01){
            if(cfgMode == 0x04){
                // Mode 4 uses half the antenna count rounded up: 3 or 4 antennas both give 2
                // entries.
                numSnrInfo += 1;
                numSnrInfo /= 2;
            }
            else{
                // A negative limit makes the AoA loop below run zero times.
                numSnrInfo = -1;
            }
        }

        // Per measurement: AoA entries of 6 bytes, then one 6-byte SNR entry per debug antenna,
        // then a 2-byte distance in modes 3 and 4.
        for(int j=0; j < noOfRangingMeasures; j++) {
            for (int i = 0; i < numSnrInfo; i++) {
                //AoA
                float aoa = ByteUtils.fixedPointToFloat(ByteUtils.signExtend(ByteUtils.readUnsignedLE(buff, (byte) 2), 16), 9, 7);
                float pdoa = ByteUtils.fixedPointToFloat(ByteUtils.signExtend(ByteUtils.readUnsignedLE(buff, (byte) 2), 16), 9, 7);
                // The PDoA index is read in the buffer's order, big-endian here, unlike the
                // little-endian angles before it.
                int pdoaIndex = ByteUtils.readUnsignedBE(buff, (byte) 2);
                TwrVendorData.AoaInfo aoaInfo = new TwrVendorData.AoaInfo(aoa, pdoa, pdoaIndex);
                aoaInfoList.add(aoaInfo);
            }

            for (int i = 0; i < numDebugInfo; i++) {
                //SNR
                int rxSnrFirst = ByteUtils.readUnsignedLE(buff, (byte) 1);
                int rxSnrMain = ByteUtils.readUnsignedLE(buff, (byte) 1);
                // Indices are unsigned with 6 fraction bits: 100 gives 1 + 36/64 = 1.5625.
                float rxFirstIndex = ByteUtils.fixedPointToFloat(ByteUtils.readUnsignedBE(buff, (byte) 2), 10, 6);
                float rxMainIndex = ByteUtils.fixedPointToFloat(ByteUtils.readUnsignedBE(buff, (byte) 2), 10, 6);

                TwrVendorData.SnrInfo snrInfo = new TwrVendorData.SnrInfo(rxSnrFirst, rxSnrMain, rxFirstIndex, rxMainIndex);
                snrInfoList.add(snrInfo);
            }
            if(cfgMode == 0x03 || cfgMode == 0x04){
                distanceInfo[j] = ByteUtils.readUnsignedLE(buff, (byte) 2);
            }
        }

        vendorRangingData.setDistanceInfo(distanceInfo);
        vendorRangingData.setAoaInfo(aoaInfoList);
        vendorRangingData.setSnrInfo(snrInfoList);
        return vendorRangingData;
    }

    public void post(Runnable runnable){
        try {
            // A NullPointerException from an unset executor is a RuntimeException and is logged
            // here. Exceptions from the task itself are caught only when the executor runs it on
            // this thread.
            callbackExecutor.execute(runnable);
        } catch (RuntimeException e) {
            Log.e("NxpUwbSession","Exception while executing callback " + e);
        }

    }

    public SessionCallback getCallback() {
        return callback;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    public int getSessionHandle() {
        return sessionHandle;
    }

    public int getSessionId() {
        return sessionId;
    }

    /**
     * Widened from the stored byte, so states above 127 read back negative.
     */
    public int getSessionState() {
        return sessionState;
    }

    public SessionListener getStatusExtra(){
        return null;
    }

    public void onRangeData(byte[] rangeData) {
        // Parsing runs on the callback executor, not on the caller's thread, unless that executor
        // runs tasks directly.
        post(() ->
                handleRangeData( rangeData));
    }

    public void postRangingStarted() {
        if(executor !=null) {
            // Runs immediately on the calling thread through DirectExecutor.
            executor.execute(() ->
                    notifyRangingStarted());
        }
    }

    public void setRangeDataEnabled(boolean rangeDataEnabled) {
        this.rangeDataEnabled = rangeDataEnabled;
    }

    public void setCallback(SessionCallback callback) {
        this.callback = callback;
    }

    @Override
    public String toString() {
        return "NxpUwbSession {" +
                ", mSessionId = 0x"
                + Integer.toHexString(sessionId) +
                ", mSessionHandle = 0x"
                + Integer.toHexString(sessionHandle) +
                ", mSessionState = "
                + sessionState +
                ", mReasonCode = "
                + reasonCode +
                '}';
    }

    public void setReasonCode(int reasonCode) {
        this.reasonCode = reasonCode;
    }

    public void setExecutor(Executor executor) {
        this.callbackExecutor = executor;
    }

    public void setSessionHandle(int sessionHandle) {
        this.sessionHandle = sessionHandle;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionState(byte sessionState) {
        this.sessionState = sessionState;
    }


    final class DirectExecutor implements Executor {
        @Override
        public void execute(Runnable r) {
            // Runs the task synchronously, so its exceptions reach the caller of execute.
            r.run();
        }
    }
}
