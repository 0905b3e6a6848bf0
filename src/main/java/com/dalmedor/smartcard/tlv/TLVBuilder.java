package com.dalmedor.smartcard.tlv;

import com.dalmedor.smartcard.ByteArray;

import java.io.ByteArrayOutputStream;

/**
 * Builds one BER-TLV object whose value is the objects added to it, in the order added.
 */
public class TLVBuilder {
    private final ByteArray mTag;
    private final ByteArrayOutputStream mValue = new ByteArrayOutputStream();

    public TLVBuilder(ByteArray tag) {
        mTag = tag;
    }

    /** Adds the object tag + length + value. */
    public TLVBuilder addBytes(ByteArray tag, byte[] value) {
        byte[] encoded = encode(tag.toBytes(), value);
        mValue.write(encoded, 0, encoded.length);
        return this;
    }

    /** The outer object: the tag given, the length, then the added objects. */
    public byte[] buildArray() {
        return encode(mTag.toBytes(), mValue.toByteArray());
    }

    /** Tag, the shortest BER length form, then the value. */
    public static byte[] encode(byte[] tag, byte[] value) {
        byte[] length = encodeLength(value.length);
        byte[] out = new byte[tag.length + length.length + value.length];
        System.arraycopy(tag, 0, out, 0, tag.length);
        System.arraycopy(length, 0, out, tag.length, length.length);
        System.arraycopy(value, 0, out, tag.length + length.length, value.length);
        return out;
    }

    static byte[] encodeLength(int length) {
        if (length < 0x80) {
            return new byte[]{(byte) length};
        } else if (length <= 0xFF) {
            return new byte[]{(byte) 0x81, (byte) length};
        } else if (length <= 0xFFFF) {
            return new byte[]{(byte) 0x82, (byte) (length >> 8), (byte) length};
        }
        return new byte[]{(byte) 0x83, (byte) (length >> 16), (byte) (length >> 8), (byte) length};
    }
}
