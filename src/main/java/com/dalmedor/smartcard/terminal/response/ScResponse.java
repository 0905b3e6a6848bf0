package com.dalmedor.smartcard.terminal.response;

import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.Coder;

import java.util.Arrays;

/** A response APDU: the data, then the two status bytes SW1 SW2 (ISO/IEC 7816-4). */
public class ScResponse {
    public static final ByteArray STATUS_OK = status("9000");
    public static final ByteArray STATUS_INCORRECT_LC = status("6700");
    public static final ByteArray STATUS_SECURITY_STATUS_NOT_SATISFIED = status("6982");
    public static final ByteArray STATUS_INCORRECT_VALUES_IN_DATA_FIELD = status("6A80");
    public static final ByteArray STATUS_APP_NOTE_EXISTS = status("6A82");
    public static final ByteArray STATUS_INCORRECT_P1_P2 = status("6A86");
    /** The element refuses service: its use is restricted. */
    public static final ByteArray STATUS_SE_RESTRICT = status("6A84");

    private final ByteArray mData;
    private final byte[] mStatus;

    /**
     * @throws IllegalArgumentException when the response is shorter than the two status bytes
     */
    public ScResponse(byte[] response) {
        if (response == null || response.length < 2) {
            throw new IllegalArgumentException("response without status word: "
                    + (response == null ? "null" : Coder.bytesToHexString(response)));
        }
        mData = ByteArray.wrap(Arrays.copyOf(response, response.length - 2));
        mStatus = Arrays.copyOfRange(response, response.length - 2, response.length);
    }

    private static ByteArray status(String hex) {
        return ByteArray.wrap(Coder.hexStringToBytes(hex));
    }

    public ByteArray getData() {
        return mData;
    }

    /** SW1 SW2. */
    public byte[] getStatus() {
        return mStatus.clone();
    }

    public boolean isSuccess() {
        return ByteArray.equals(mStatus, STATUS_OK);
    }

    /** The data followed by the status word, as received. */
    public byte[] toBytes() {
        byte[] data = mData.toBytes();
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = mStatus[0];
        out[data.length + 1] = mStatus[1];
        return out;
    }

    @Override
    public String toString() {
        return Coder.bytesToHexString(toBytes());
    }
}
