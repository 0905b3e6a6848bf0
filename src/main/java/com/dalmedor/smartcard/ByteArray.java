package com.dalmedor.smartcard;

import java.util.Arrays;

/**
 * An immutable run of bytes, compared by content; {@link #toString()} gives its uppercase hex.
 */
public final class ByteArray {
    public static final ByteArray EMPTY = new ByteArray(new byte[0]);

    private final byte[] mBytes;

    private ByteArray(byte[] bytes) {
        mBytes = bytes;
    }

    /** A copy of the bytes; null gives {@link #EMPTY}. */
    public static ByteArray wrap(byte... bytes) {
        return bytes == null || bytes.length == 0 ? EMPTY : new ByteArray(bytes.clone());
    }

    public static boolean equals(ByteArray a, ByteArray b) {
        return a == b || (a != null && b != null && Arrays.equals(a.mBytes, b.mBytes));
    }

    public static boolean equals(byte[] a, ByteArray b) {
        return equals(a == null ? null : new ByteArray(a), b);
    }

    public int length() {
        return mBytes.length;
    }

    public byte get(int index) {
        return mBytes[index];
    }

    /**
     * The {@code length} bytes from {@code offset}.
     *
     * @throws IndexOutOfBoundsException when they are not all inside this array
     */
    public ByteArray duplicate(int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > mBytes.length) {
            throw new IndexOutOfBoundsException("offset " + offset + " length " + length + " of " + mBytes.length);
        }
        return wrap(Arrays.copyOfRange(mBytes, offset, offset + length));
    }

    /** A copy of the bytes. */
    public byte[] toBytes() {
        return mBytes.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArray && Arrays.equals(mBytes, ((ByteArray) o).mBytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mBytes);
    }

    @Override
    public String toString() {
        return Coder.bytesToHexString(mBytes);
    }
}
