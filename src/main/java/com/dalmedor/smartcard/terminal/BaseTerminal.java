package com.dalmedor.smartcard.terminal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.Coder;
import com.dalmedor.smartcard.exception.InvalidTLVException;
import com.dalmedor.smartcard.exception.TagNotFoundException;
import com.dalmedor.smartcard.tlv.ITLVObject;
import com.dalmedor.smartcard.tlv.TLVBuilder;
import com.dalmedor.smartcard.tlv.TLVParser;
import com.dalmedor.smartcard.terminal.response.ScResponse;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What every terminal shares: the nested open/close count around the subclass's connection, the
 * response parsing, the element's identity (CPLC and SEID, read once from the issuer security
 * domain and kept in the preferences named by {@link #mTerminalCategory}), and applet
 * activation through the contactless registry service (GlobalPlatform Amendment C).
 */
public abstract class BaseTerminal implements IScTerminalInternal {
    private static final String TAG = "NfcEETerminal";
    private static final String KEY_CPLC = "cplc";
    private static final String KEY_SEID = "seid";
    private static final byte[] TAG_CPLC = {(byte) 0x9F, 0x7F};
    private static final byte[] TAG_CIN = {0x00, 0x45};
    private static final ByteArray TAG_APP_TEMPLATE = ByteArray.wrap((byte) 0xE3);
    private static final ByteArray TAG_AID = ByteArray.wrap((byte) 0x4F);
    private static final ByteArray TAG_REGISTRY_STATE = ByteArray.wrap((byte) 0x9F, (byte) 0x70);
    private static final ByteArray STATUS_MORE_DATA = ByteArray.wrap((byte) 0x63, (byte) 0x10);
    // GET STATUS is repeated at most this often, in case an element never stops saying 6310.
    private static final int MAX_STATUS_ROUNDS = 16;

    protected final Context mContext;
    protected TerminalType mTerminalType;
    protected String mTerminalCategory;
    private int mOpenCount;
    private boolean mConnecting;

    public BaseTerminal(Context context) {
        mContext = context;
    }

    /** Connects to the element; called by the first {@link #open()}. */
    protected abstract void internalConnect() throws IOException, InterruptedException;

    /** Drops the connection; called by the last {@link #close()}. */
    protected abstract void internalClose();

    /** Sends the command and returns the response with its status word. */
    protected abstract byte[] internalTransmit(byte[] command) throws IOException, InterruptedException;

    /** Whether an interrupted thread should fail before its command is sent. */
    protected boolean isInterruptible() {
        return true;
    }

    /** The preference key under which this terminal keeps the value named key. */
    protected String getPrefKey(String key) {
        return key;
    }

    public TerminalType getTerminalType() {
        return mTerminalType;
    }

    /**
     * A connect may wait for the element's service (and let go of this monitor meanwhile); an open
     * from another thread then waits for that connect instead of starting a second one.
     */
    @Override
    public synchronized void open() throws IOException, InterruptedException {
        while (mConnecting) {
            wait();
        }
        if (mOpenCount == 0) {
            mConnecting = true;
            try {
                internalConnect();
            } catch (IOException | InterruptedException | RuntimeException e) {
                internalClose();
                throw e;
            } finally {
                mConnecting = false;
                notifyAll();
            }
        }
        mOpenCount++;
    }

    @Override
    public synchronized void close() {
        if (mOpenCount == 0) {
            return;
        }
        if (--mOpenCount == 0) {
            internalClose();
        }
    }

    @Override
    public ScResponse transmit(byte[] command) throws IOException, InterruptedException {
        byte[] response = internalTransmit(command);
        if (response == null || response.length < 2) {
            throw new IOException("response without status word to " + Coder.bytesToHexString(command));
        }
        return new ScResponse(response);
    }

    @Override
    public String getCPLC() throws IOException, InterruptedException {
        return getIdentity(KEY_CPLC, TAG_CPLC);
    }

    @Override
    public String getSeid() throws IOException, InterruptedException {
        return getIdentity(KEY_SEID, TAG_CIN);
    }

    @Override
    public String getSignedSpiPK() throws IOException, InterruptedException {
        return null;
    }

    @Override
    public void checkNfcEEStatus() throws IOException, InterruptedException {
        try {
            open();
        } finally {
            close();
        }
    }

    @Override
    public boolean activateCard(String aid) {
        return setAvailability(aid, true);
    }

    @Override
    public boolean deactivateCard(String aid) {
        return setAvailability(aid, false);
    }

    @Override
    public Map<String, ByteArray> getCardActivationState(String aidPrefix) throws InterruptedException {
        Map<String, ByteArray> states = new LinkedHashMap<>();
        try {
            open();
            if (!transmit(APDUConstants.SELECT_CRS).isSuccess()) {
                return null;
            }
            byte[] filter = concat(TLVBuilder.encode(TAG_AID.toBytes(), Coder.hexStringToBytes(aidPrefix)),
                    TLVBuilder.encode(new byte[]{0x5C}, TAG_REGISTRY_STATE.toBytes()));
            // P1 40: applications; P2 02 first / 03 next occurrence, answers as E3 templates.
            byte p2 = 0x02;
            for (int round = 0; round < MAX_STATUS_ROUNDS; round++) {
                ScResponse response = transmit(command(0x80, 0xF2, 0x40, p2, filter));
                byte[] status = response.getStatus();
                boolean more = ByteArray.equals(status, STATUS_MORE_DATA);
                if (!more && !response.isSuccess()) {
                    // 6A88: no applet matches the prefix.
                    break;
                }
                for (ITLVObject app : TLVParser.parseTLVValue(response.getData()).findTLVList(TAG_APP_TEMPLATE)) {
                    states.put(app.getValue().findTLV(TAG_AID).getValue().toString(),
                            app.getValue().findTLV(TAG_REGISTRY_STATE).getValue().toBytes());
                }
                if (!more) {
                    break;
                }
                p2 = 0x03;
            }
            return states;
        } catch (IOException | TagNotFoundException | IllegalArgumentException e) {
            Log.e(TAG, "getCardActivationState failed", e);
            return null;
        } finally {
            close();
        }
    }

    // SET STATUS (80 F0 01 P2) to the registry: P2 01 activates, 00 deactivates.
    private boolean setAvailability(String aid, boolean activate) {
        if (TextUtils.isEmpty(aid)) {
            return false;
        }
        try {
            open();
            if (!transmit(APDUConstants.SELECT_CRS).isSuccess()) {
                return false;
            }
            byte[] data = TLVBuilder.encode(TAG_AID.toBytes(), Coder.hexStringToBytes(aid));
            ScResponse response = transmit(command(0x80, 0xF0, 0x01, activate ? 0x01 : 0x00, data));
            Log.d(TAG, (activate ? "activate " : "deactivate ") + aid + ": " + response);
            return response.isSuccess();
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, (activate ? "activate " : "deactivate ") + aid + " failed", e);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            close();
        }
    }

    // The value is read from the issuer security domain once and then kept.
    private String getIdentity(String key, byte[] tag) throws IOException, InterruptedException {
        SharedPreferences prefs = mContext == null ? null
                : mContext.getSharedPreferences(mTerminalCategory, Context.MODE_PRIVATE);
        String value = prefs == null ? null : prefs.getString(getPrefKey(key), null);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        try {
            open();
            ScResponse select = transmit(APDUConstants.selectCommand(APDUConstants.ISD));
            if (!select.isSuccess()) {
                throw new IOException("select ISD answered " + Coder.bytesToHexString(select.getStatus()));
            }
            ScResponse response = transmit(command(0x80, 0xCA, tag[0] & 0xFF, tag[1] & 0xFF, null));
            if (!response.isSuccess()) {
                throw new IOException("GET DATA " + Coder.bytesToHexString(tag) + " answered "
                        + Coder.bytesToHexString(response.getStatus()));
            }
            value = unwrap(response.getData(), tag);
        } finally {
            close();
        }
        if (prefs != null && !TextUtils.isEmpty(value)) {
            prefs.edit().putString(getPrefKey(key), value).apply();
        }
        return value;
    }

    // GET DATA answers the object with its tag (a one-byte tag for 0045); the value is kept.
    private static String unwrap(ByteArray data, byte[] tag) throws InvalidTLVException {
        ITLVObject object = TLVParser.parse(data);
        byte[] got = object.getTag().toBytes();
        if (ByteArray.equals(tag, object.getTag()) || (tag[0] == 0 && got.length == 1 && got[0] == tag[1])) {
            return object.getValue().toString();
        }
        throw new InvalidTLVException("GET DATA " + Coder.bytesToHexString(tag) + " answered tag " + object.getTag());
    }

    static byte[] command(int cla, int ins, int p1, int p2, byte[] data) {
        int lc = data == null ? 0 : data.length;
        byte[] cmd = new byte[5 + lc + (lc > 0 ? 1 : 0)];
        cmd[0] = (byte) cla;
        cmd[1] = (byte) ins;
        cmd[2] = (byte) p1;
        cmd[3] = (byte) p2;
        if (lc > 0) {
            cmd[4] = (byte) lc;
            System.arraycopy(data, 0, cmd, 5, lc);
        }
        return cmd;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
