/*
 * dispatchNotification is the only public method and routes by oid to one private handler. The
 * periodic TX, PER RX, RX and loopback handlers wrap the payload in a ByteBuffer and read fields
 * strictly in wire order, so each read moves the cursor the next one relies on. The SR RX handler
 * passes the bytes through undecoded. PER RX, RX and loopback then read an optional vendor block
 * with parseVendorData on that same buffer, and PER RX and loopback read a CFO value right after
 * it. A session that exists but has no status listener drops the event without a log line.
 */
package uwb.core;

import android.content.Context;
import android.util.Log;

import nxp.uwb.ByteUtils;
import nxp.uwb.NxpUwbManager;
import nxp.uwb.UwbSession;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the payload of each RF test notification into an event object, chosen by oid. Every
 * handler then looks up session 0 and hands the event to that session's listener, if it has one.
 */
public class UwbTestNotificationHandler {

    private Context context;
    private UwbTestManager manager;
    private NxpUwbManager sessionManager;

    public UwbTestNotificationHandler(Context context, UwbTestManager manager, NxpUwbManager sessionManager) {
        this.context = context;
        this.manager = manager;
        this.sessionManager = sessionManager;
    }

    /**
     * Reads the vendor block in this layout: a mode byte, an antenna count byte, count ID bytes,
     * then count 2-byte little-endian RSSI words, then count 2-byte SNR words. With 2 antennas
     * that is 1 + 1 + 2 + 4 + 4 = 12 bytes. It advances the caller's buffer, so whatever the
     * caller reads next starts right after the SNR words.
     */
    private RfVendorData parseVendorData(ByteBuffer byteBuffer) {
        int i;
        List<RfVendorData.AntennaInfo> antennas = new ArrayList<>();
        byte antennaMode = ByteUtils.readByte(byteBuffer);
        // The count is a signed byte: a value of 128 or more reads as negative, and the loops
        // below then add no antennas.
        byte noOfAntennas = ByteUtils.readByte(byteBuffer);
        for (i = 0; i < noOfAntennas; i++) {
            antennas.add(new RfVendorData.AntennaInfo(ByteUtils.readByte(byteBuffer)));
        }
        // This loop must follow the ID loop, since get(i) relies on the list already holding one
        // entry per antenna.
        for (i = 0; i < noOfAntennas; i++) {
            // Each word is read little-endian, sign-extended from 16 bits and converted by
            // fixedPointToFloat with 8 and 8.
            antennas.get(i)
                    .setRssiRx(
                            ByteUtils.fixedPointToFloat(
                                    ByteUtils.signExtend(ByteUtils.readUnsignedLE(byteBuffer, (byte) 2), 16),
                                    8,
                                    8));
        }
        for (i = 0; i < noOfAntennas; i++) {
            antennas.get(i)
                    .setSnrRx(
                            ByteUtils.fixedPointToFloat(
                                    ByteUtils.signExtend(ByteUtils.readUnsignedLE(byteBuffer, (byte) 2), 16),
                                    8,
                                    8));
        }
        // The CFO is left at 0 here; callers whose payload carries a CFO word overwrite it.
        return new RfVendorData(antennaMode, antennas, 0.0f);
    }

    /**
     * PER RX layout: 1 status byte, then 13 fields of 3 bytes each, 40 bytes in all, followed by
     * an optional vendor block. Only the status byte uses readUnsignedBE; the 3-byte fields go
     * through readUnsignedLong into longs.
     */
    private void handlePerRxData(byte[] perRxDataRaw) {
        int status;
        long psduList;
        long psduListLen;
        long psdLength;
        long psdu1;
        long psdu2;
        long psdu3;
        long psdu4;
        long psdu5;
        long psdu6;
        long psdu7;
        long psdu8;
        long psdu9;
        long psdu10;
        RfVendorData vendorData;
        UwbSession session;
        Log.i("UwbTestNotificationHandler", "handlePerRxDataNtf");
        ByteBuffer byteBuffer = ByteBuffer.wrap(perRxDataRaw);
        status = ByteUtils.readUnsignedBE(byteBuffer, (byte) 1);
        psduList = ByteUtils.readUnsignedLong(byteBuffer, (byte) 3);
        psduListLen = ByteUtils.readUnsignedLong(byteBuffer, (byte) 3);
        psdLength = ByteUtils.readUnsignedLong(byteBuffer, (byte) 3);
        psdu1 = ByteUtils.readUnsignedLong(byteBuffer, (byte) 3);
        psdu2 = ByteUtils.readUnsignedLong(byteBuffer, (byte) 3);
        psdu3 = ByteUtils.readUnsignedLong(byteBuffer, (byte) 3);
        psdu4 = ByteUtils.readUnsignedLong(byteBuffer, (byte) 3);
        psdu5 = ByteUtils.readUnsignedLong(byteBuffer, (byte) 3);
        psdu6 = ByteUtils.readUnsignedLong(byteBuffer, (byte) 3);
        psdu7 = ByteUtils.readUnsignedLong(byteBuffer, (byte) 3);
        psdu8 = ByteUtils.readUnsignedLong(byteBuffer, (byte) 3);
        psdu9 = ByteUtils.readUnsignedLong(byteBuffer, (byte) 3);
        psdu10 = ByteUtils.readUnsignedLong(byteBuffer, (byte) 3);
        Log.i("UwbTestNotificationHandler", "handleUwbRXPERDataNtf remaining = " + byteBuffer.remaining());
        // A payload that ends right after psdu10 gives null vendor data; otherwise a 2-byte
        // big-endian length and a 1-byte type come first.
        if (byteBuffer.remaining() > 0) {
            int vendorDataLen = ByteUtils.readUnsignedBE(byteBuffer, (byte) 2);
            int vendorDataType = ByteUtils.readUnsignedBE(byteBuffer, (byte) 1);
            // The length only has to be non-zero, because parseVendorData reads by antenna count
            // instead. Any type other than 0 is logged and skipped.
            if (vendorDataLen != 0 && vendorDataType == 0) {
                vendorData = parseVendorData(byteBuffer);
                // The CFO word sits right after the SNR words, which is where parseVendorData
                // leaves the cursor; it is sign-extended from 16 bits and converted with 5 and 11.
                vendorData.setCfoEstimate(ByteUtils.fixedPointToFloat(
                        ByteUtils.signExtend(ByteUtils.readUnsignedLE(byteBuffer, (byte) 2), 16),
                        5,
                        11));
            } else {
                Log.i("UwbTestNotificationHandler", "handlePerRxDataNtf: Unsupported Vendor data type");
                vendorData = null;
            }
        } else {
            vendorData = null;
        }
        // All decoded fields, plus the vendor data or null, go into an ExtAppConfigResponse that
        // is passed to onPerRxData.
        ExtAppConfigResponse response = new ExtAppConfigResponse(
                status,
                psduList,
                psduListLen,
                psdLength,
                psdu1,
                psdu2,
                psdu3,
                psdu4,
                psdu5,
                psdu6,
                psdu7,
                psdu8,
                psdu9,
                psdu10,
                vendorData);
        // Session ID 0 is fixed here and in every other handler. The log below runs only when this
        // lookup returns null, and Integer.toHexString(0) makes its suffix 0x0.
        session = sessionManager.findSessionById(0);
        if (null != session) {
            if (null != session.getStatusExtra()) {
                session.getStatusExtra().onPerRxData(response);
            }
            return;
        }
        Log.i(
                "UwbTestNotificationHandler",
                "handlePerRxDataNtf: NxpUwbSession doesn't exist for session ID:0x"
                        + Integer.toHexString(0));
    }

    /**
     * Reads just the first byte as status; any bytes after it are ignored.
     */
    private void handlePeriodicTxData(byte[] periodicTxDataRaw) {
        int status;
        UwbSession session;
        Log.i("UwbTestNotificationHandler", "handlePeriodicTxDataNtf");
        ByteBuffer byteBuffer = ByteBuffer.wrap(periodicTxDataRaw);
        status = ByteUtils.readUnsignedBE(byteBuffer, (byte) 1);
        PeriodicTxStatusEvent event = new PeriodicTxStatusEvent(status);
        session = sessionManager.findSessionById(0);
        if (null != session) {
            if (null != session.getStatusExtra()) {
                session.getStatusExtra().onPeriodicTxStatus(event);
            }
            return;
        }
        Log.i(
                "UwbTestNotificationHandler",
                "handlePeriodicTxDataNtf: NxpUwbSession doesn't exist for session ID:0x"
                        + Integer.toHexString(0));
    }

    /**
     * RX layout: status 1 byte, RX-done integer 3, fraction 2, azimuth 2, elevation 2, ToA gap 1,
     * PHR 2, PSDU length 2, then the PSDU, so the fixed part is 15 bytes. With a 4-byte PSDU the
     * vendor header starts at byte 19.
     */
    private void handleRxTestData(byte[] rxDataRaw) {
        int status;
        long rxDoneTsInt;
        int rxDoneTsFrac;
        float aoaAzimuth;
        float aoaElevation;
        int toaGap;
        int phr;
        byte[] psduData;
        RfVendorData vendorData;
        UwbSession session;
        Log.i("UwbTestNotificationHandler", "handleRxTestDataNtf");
        ByteBuffer byteBuffer = ByteBuffer.wrap(rxDataRaw);
        status = ByteUtils.readUnsignedBE(byteBuffer, (byte) 1);
        rxDoneTsInt = ByteUtils.readUnsignedLong(byteBuffer, (byte) 3);
        rxDoneTsFrac = ByteUtils.readUnsignedLE(byteBuffer, (byte) 2);
        // Azimuth and elevation are 16-bit little-endian words, sign-extended and converted by
        // fixedPointToFloat with 9 and 7, unlike the 8 and 8 used for RSSI and SNR.
        aoaAzimuth = ByteUtils.fixedPointToFloat(
                ByteUtils.signExtend(ByteUtils.readUnsignedLE(byteBuffer, (byte) 2), 16),
                9,
                7);
        aoaElevation = ByteUtils.fixedPointToFloat(
                ByteUtils.signExtend(ByteUtils.readUnsignedLE(byteBuffer, (byte) 2), 16),
                9,
                7);
        // toaGap and status go through readUnsignedBE; with a single byte, the byte order makes no
        // difference.
        toaGap = ByteUtils.readUnsignedBE(byteBuffer, (byte) 1);
        phr = ByteUtils.readUnsignedLE(byteBuffer, (byte) 2);
        // Java evaluates arguments left to right, so the 2-byte length prefix is consumed before
        // readBytes takes that many bytes.
        psduData =
                ByteUtils.readBytes(byteBuffer, ByteUtils.readUnsignedLE(byteBuffer, (byte) 2));
        if (byteBuffer.remaining() > 0) {
            int vendorDataLen = ByteUtils.readUnsignedBE(byteBuffer, (byte) 2);
            int vendorDataType = ByteUtils.readUnsignedBE(byteBuffer, (byte) 1);
            // Unlike PER RX and loopback, no CFO word is read here, so the event's CFO estimate
            // stays 0.
            if (vendorDataLen != 0 && vendorDataType == 0) {
                vendorData = parseVendorData(byteBuffer);
            } else {
                Log.i("UwbTestNotificationHandler", "handlePerRxDataNtf: Unsupported Vendor data type");
                vendorData = null;
            }
        } else {
            vendorData = null;
        }
        RxDataEvent event = new RxDataEvent(
                status,
                rxDoneTsInt,
                rxDoneTsFrac,
                aoaAzimuth,
                aoaElevation,
                toaGap,
                phr,
                psduData,
                vendorData);
        session = sessionManager.findSessionById(0);
        if (null != session) {
            if (null != session.getStatusExtra()) {
                session.getStatusExtra().onRxData(event);
            }
            return;
        }
        Log.i(
                "UwbTestNotificationHandler",
                "handleRxTestDataNtf: NxpUwbSession doesn't exist for session ID:0x"
                        + Integer.toHexString(0));
    }

    /**
     * No ByteBuffer is used: the whole payload array goes into the event unchanged and unread.
     */
    private void handleSrRxTestData(byte[] srRxRaw) {
        UwbSession session;
        Log.i("UwbTestNotificationHandler", "handleSrRxTestDataNtf");
        SrRxDataEvent event = new SrRxDataEvent(srRxRaw);
        session = sessionManager.findSessionById(0);
        if (null != session) {
            if (null != session.getStatusExtra()) {
                session.getStatusExtra().onSrRxData(event);
            }
            return;
        }
        Log.i(
                "UwbTestNotificationHandler",
                "handleSrRxTestDataNtf: NxpUwbSession doesn't exist for session ID:0x"
                        + Integer.toHexString(0));
    }

    /**
     * Loopback layout: status 1 byte, TX integer 3, TX fraction 2, RX integer 3, RX fraction 2,
     * azimuth 2, elevation 2, PHR 2, PSDU length 2, then the PSDU, 19 fixed bytes in all. Unlike
     * RX, it has no ToA gap byte.
     */
    private void handleLoopBackTestData(byte[] loopBackRaw) {
        int status;
        long txtsInt;
        int txtsFrac;
        long rxtsInt;
        int rxtsFrac;
        float aoaAzimuth;
        float aoaElevation;
        int phr;
        byte[] psduData;
        RfVendorData vendorData;
        UwbSession session;
        Log.i("UwbTestNotificationHandler", "handleUwbLoopBackTestDataNtf ");
        ByteBuffer byteBuffer = ByteBuffer.wrap(loopBackRaw);
        status = ByteUtils.readUnsignedBE(byteBuffer, (byte) 1);
        txtsInt = ByteUtils.readUnsignedLong(byteBuffer, (byte) 3);
        txtsFrac = ByteUtils.readUnsignedLE(byteBuffer, (byte) 2);
        rxtsInt = ByteUtils.readUnsignedLong(byteBuffer, (byte) 3);
        rxtsFrac = ByteUtils.readUnsignedLE(byteBuffer, (byte) 2);
        aoaAzimuth = ByteUtils.fixedPointToFloat(
                ByteUtils.signExtend(ByteUtils.readUnsignedLE(byteBuffer, (byte) 2), 16),
                9,
                7);
        aoaElevation = ByteUtils.fixedPointToFloat(
                ByteUtils.signExtend(ByteUtils.readUnsignedLE(byteBuffer, (byte) 2), 16),
                9,
                7);
        phr = ByteUtils.readUnsignedLE(byteBuffer, (byte) 2);
        psduData =
                ByteUtils.readBytes(byteBuffer, ByteUtils.readUnsignedLE(byteBuffer, (byte) 2));
        Log.i(
                "UwbTestNotificationHandler",
                "handleUwbLoopBackTestDataNtf size of remaining byte buffer = " + byteBuffer.remaining());
        // The optional vendor block here matches PER RX, including the CFO word read after the
        // antenna arrays.
        if (byteBuffer.remaining() > 0) {
            int vendorDataLen = ByteUtils.readUnsignedBE(byteBuffer, (byte) 2);
            int vendorDataType = ByteUtils.readUnsignedBE(byteBuffer, (byte) 1);
            if (vendorDataLen != 0 && vendorDataType == 0) {
                vendorData = parseVendorData(byteBuffer);
                vendorData.setCfoEstimate(ByteUtils.fixedPointToFloat(
                        ByteUtils.signExtend(ByteUtils.readUnsignedLE(byteBuffer, (byte) 2), 16),
                        5,
                        11));
            } else {
                Log.i("UwbTestNotificationHandler", "handleUwbLoopBackTestDataNtf: Unsupported Vendor data type");
                vendorData = null;
            }
        } else {
            vendorData = null;
        }
        LoopBackTestDataEvent event = new LoopBackTestDataEvent(
                status,
                txtsInt,
                txtsFrac,
                rxtsInt,
                rxtsFrac,
                aoaAzimuth,
                aoaElevation,
                phr,
                psduData,
                vendorData);
        session = sessionManager.findSessionById(0);
        if (null != session) {
            if (null != session.getStatusExtra()) {
                session.getStatusExtra().onLoopBackTestData(event);
            }
            return;
        }
        Log.i(
                "UwbTestNotificationHandler",
                "handleUwbLoopBackTestDataNtf: NxpUwbSession doesn't exist for session ID:0x"
                        + Integer.toHexString(0));
    }

    /**
     * Only oids 2, 3, 5, 6 and 9 have handlers. Each handler runs on the caller's thread, and any
     * exception thrown while decoding propagates out of this call.
     */
    public void dispatchNotification(int oid, byte[] data) {
        Log.i("UwbTestNotificationHandler", "handleRfTestNotification");
        switch (oid) {
            case 2: // periodic TX
                handlePeriodicTxData(data);
                break;
            case 3: // RX PER
                handlePerRxData(data);
                break;
            case 9: // SR RX
                handleSrRxTestData(data);
                break;
            case 5: // RX
                handleRxTestData(data);
                break;
            case 6: // loopback
                handleLoopBackTestData(data);
                break;
            // Any other oid is logged and its payload dropped.
            default:
                Log.e("UwbTestNotificationHandler", "unhandled event");
        }
    }
}
