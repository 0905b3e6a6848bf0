/*
 * Connects to the Open Mobile API SEService and exchanges APDUs with the reader whose name equals
 * mTerminalName. internalConnect creates the service and blocks until its connected callback wakes
 * it. internalTransmit then finds the reader once, opens one session and routes each command. A
 * SELECT-by-name reopens the channel on that AID and returns its select response. Any other
 * command goes to the current channel, which is reopened on the last selected AID if it has
 * closed. internalClose shuts the service down and drops reader, session and channel. The
 * synchronized methods share this object as their lock and as the monitor for the connection wait.
 */
package com.dalmedor.smartcard.terminal;

import android.content.Context;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;
import android.util.Log;

import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.Coder;
import com.miui.dalmedor.util.ReflectUtil;
import com.dalmedor.smartcard.exception.NfcEeIOException;
import com.dalmedor.smartcard.terminal.response.ScResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.concurrent.Executors;

public class SPISmartMxTerminal extends NfcEETerminal {
    private static final String ESE_TERMINAL = "eSE1";

    /**
     * Non-null from internalConnect until internalClose; a second connect while it is set fails
     * with code 3.
     */
    private volatile SEService mSEService;
    protected Reader mReader;
    protected Session mSession;
    protected Channel mChannel;

    /**
     * AID used to reopen the default channel; it starts as the ISD and is replaced after each
     * successful SELECT.
     */
    private byte[] mAid = APDUConstants.ISD;
    protected String mTerminalName;

    public SPISmartMxTerminal(Context context) {
        super(context);
        mTerminalType = TerminalType.SPI;
        mTerminalName = ESE_TERMINAL;
    }

    /**
     * Error code 4 unless mChannel exists and is open, so the call that follows never works on a
     * missing or closed channel.
     */
    private void checkChannel() throws NfcEeIOException {
        if (null == mChannel) {
            throw new NfcEeIOException("no channel has been opened", 4);
        }
        if (!mChannel.isOpen()) {
            throw new NfcEeIOException("channel has been closed", 4);
        }
    }

    /**
     * Failures are only logged; the caller's checkChannel then reports the still-unusable channel.
     */
    private void openDefaultChannelIfNeed() {
        if (null == mChannel || !mChannel.isOpen()) {
            try {
                Log.i("NfcEETerminal", "openDefaultChannel:" + Coder.bytesToHexString(mAid));
                mChannel = openChannel(mAid);
            } catch (Exception e) {
                Log.e("NfcEETerminal", "openDefaultChannel failed", e);
            }
        }
    }

    // Returns the AID of a SELECT-by-name command, or an empty array for any other command.
    private byte[] parseSelectCmd(byte[] command) throws NfcEeIOException {
        // Fewer than five bytes cannot hold CLA, INS, P1, P2 and Lc, so such a command is passed
        // through as a non-SELECT.
        if (null == command || command.length < 5) {
            return new byte[0];
        }
        // INS 0xA4 (-92 as a signed byte) with P1 4 is SELECT by name.
        if (command[1] != -92 || command[2] != 4) {
            return new byte[0];
        }
        // Lc must cover the data exactly, or be followed by one Le byte. For 00 A4 04 00 07 plus 7
        // AID bytes (12 bytes), 7 equals 12-5. With a trailing Le (13 bytes), 7 equals 13-5-1. Any
        // other Lc throws code 7.
        int length = command[4] & 0xFF;
        if (length == command.length - 5 || length == command.length - 5 - 1) {
            return Arrays.copyOfRange(command, 5, 5 + length);
        }
        throw new NfcEeIOException("invalid select command", 7);
    }

    @Override
    public void checkNfcEEStatus() throws IOException, InterruptedException {
        try {
            open();
            byte[] status = transmit(APDUConstants.SELECT_CRS).getStatus();
            if (ByteArray.equals(status, ScResponse.STATUS_SE_RESTRICT)) {
                throw new NfcEeIOException("nfc ee has been restricted", 5);
            }
        } finally {
            // Runs even when open or the select throws, so the service never stays connected after
            // a status check.
            close();
        }
    }

    @Override
    public String getSignedSpiPK() throws IOException, InterruptedException {
        String pk = null;
        try {
            open();
            // Code 2 here, like every failure in this method, is caught and logged, and null is
            // returned.
            if (!mSEService.isConnected()) {
                throw new NfcEeIOException("nfc ee is not open", 2);
            }

            // The method is looked up by name on the service object at runtime, and its result is
            // cast to String.
            pk = (String) ReflectUtil.callObjectMethod(mSEService, "getSpiSignedPK", null);
        } catch (Exception e) {
            Log.e("NfcEETerminal", "getSignedSpiPK failed", e);
        } finally {
            close();
        }
        return pk;
    }

    @Override
    protected synchronized void internalClose() {
        // A no-op when not connected; clearing the cached fields makes the next connect and
        // transmit rebuild them.
        if (null != mSEService) {
            mSEService.shutdown();
            mChannel = null;
            mReader = null;
            mSession = null;
            mSEService = null;
        }
    }

    @Override
    protected synchronized void internalConnect() throws IOException {
        if (null == mContext) {
            throw new IOException("context is null!");
        }

        if (null != mSEService) {
            throw new NfcEeIOException("nfc ee is open, close it first", 3);
        }

        // The listener runs on the executor thread and wakes the wait loop below; the thread ends
        // once idle, so a late connection callback still finds it.
        mSEService = new SEService(mContext, Executors.newCachedThreadPool(),
                new SEService.OnConnectedListener() {
                    @Override
                    public void onConnected() {
                        Log.d("NfcEETerminal", "open SEService succeed");
                        synchronized (SPISmartMxTerminal.this) {
                            SPISmartMxTerminal.this.notifyAll();
                        }
                    }
                });

        try {
            // Loops because the callback may run before wait is reached. wait releases this
            // monitor so the listener's synchronized block can enter and notify.
            while (!mSEService.isConnected()) {
                wait();
            }
        } catch (InterruptedException e) {
            Log.e("NfcEETerminal", "interrupt checking service state", e);
            // mSEService stays set after this failure, so internalClose must run before connecting
            // again.
            Thread.currentThread().interrupt();
            throw new NfcEeIOException("service not connected to system", 4);
        }
    }

    @Override
    protected synchronized byte[] internalTransmit(byte[] command) throws IOException, InterruptedException {
        if (null == mSEService || !mSEService.isConnected()) {
            throw new NfcEeIOException("nfc ee is not open", 2);
        }

        // The reader is found once and cached until internalClose; no matching name gives code 6.
        if (null == mReader) {
            Reader[] readers = mSEService.getReaders();
            for (Reader reader : readers) {
                String readerName = reader.getName();
                if (mTerminalName.equals(readerName)) {
                    mReader = reader;
                    break;
                }
            }
        }

        if (null == mReader) {
            throw new NfcEeIOException("no nfc ee reader presented", 6);
        }

        byte[] aid;

        // One session serves every channel for the life of the connection.
        if (null == mSession) {
            mSession = mReader.openSession();
        }

        // A pending interrupt makes sleep throw InterruptedException at once, so an interruptible
        // transmit stops before any channel work.
        if (isInterruptible()) {
            Thread.sleep(1L);
        }

        try {
            aid = parseSelectCmd(command);
        } catch (NfcEeIOException e) {
            // A malformed SELECT is answered locally with the incorrect-Lc status word instead of
            // reaching the element.
            if (e.getErrorCode() == 7) {
                return ScResponse.STATUS_INCORRECT_LC.toBytes();
            }
            throw e;
        }

        if (aid.length > 0) {
            if (null != mChannel) {
                // Closed first so that at most one channel is held per terminal.
                mChannel.close();
            }

            try {
                // Exceptions from opening are mapped to status words so callers get a card-style
                // reply, for example an unknown AID becomes the application-not-found status.
                mChannel = openChannel(aid);
            } catch (SecurityException e) {
                return ScResponse.STATUS_SECURITY_STATUS_NOT_SATISFIED.toBytes();
            } catch (NoSuchElementException e) {
                return ScResponse.STATUS_APP_NOTE_EXISTS.toBytes();
            } catch (IllegalArgumentException e) {
                return ScResponse.STATUS_INCORRECT_VALUES_IN_DATA_FIELD.toBytes();
            } catch (UnsupportedOperationException e) {
                return ScResponse.STATUS_INCORRECT_P1_P2.toBytes();
            } catch (IllegalStateException e) {
                return ScResponse.STATUS_SE_RESTRICT.toBytes();
            }
            // A null channel from openChannel fails here with code 4, before mAid is updated.
            checkChannel();
            mAid = aid;

            // The SELECT is answered with the response returned when the channel opened; the
            // command itself is not sent again.
            return mChannel.getSelectResponse();
        }

        openDefaultChannelIfNeed();
        checkChannel();

        return mChannel.transmit(command);
    }

    /**
     * Needs mSession already open, which internalTransmit ensures before any call; subclasses may
     * open logical channels instead.
     */
    protected synchronized Channel openChannel(byte[] aid) throws IOException {
        return mSession.openBasicChannel(aid);
    }
}
