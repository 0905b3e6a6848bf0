package com.dalmedor.smartcard.tlv;

import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.Coder;
import com.dalmedor.smartcard.exception.InvalidTLVException;
import com.dalmedor.smartcard.exception.TagNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Reads BER-TLV (ISO/IEC 8825-1 as EMV uses it): a tag of one byte, or more when its low five bits
 * are all set (further bytes while bit 8 is set); a length of one byte below 0x80, or 0x81..0x84
 * followed by that many length bytes. 0x00 and 0xFF bytes between objects are padding and are
 * skipped, as EMV allows.
 */
public final class TLVParser {
    private TLVParser() {
    }

    /** The first TLV object of the data; bytes after it are ignored. */
    public static ITLVObject parse(ByteArray data) throws InvalidTLVException {
        byte[] bytes = data.toBytes();
        int start = skipPadding(bytes, 0, bytes.length);
        if (start >= bytes.length) {
            throw new InvalidTLVException("no TLV object in " + data);
        }
        return read(bytes, start, bytes.length, new int[1]);
    }

    /** All TLV objects of the data, which must be nothing but TLV objects (and padding). */
    public static ITLVValue parseTLVValue(ByteArray data) throws InvalidTLVException {
        byte[] bytes = data.toBytes();
        return new Value(bytes, readAll(bytes));
    }

    static List<ITLVObject> readAll(byte[] bytes) throws InvalidTLVException {
        List<ITLVObject> objects = new ArrayList<>();
        int[] end = new int[1];
        int pos = skipPadding(bytes, 0, bytes.length);
        while (pos < bytes.length) {
            objects.add(read(bytes, pos, bytes.length, end));
            pos = skipPadding(bytes, end[0], bytes.length);
        }
        return objects;
    }

    private static int skipPadding(byte[] bytes, int pos, int limit) {
        while (pos < limit && (bytes[pos] == 0x00 || bytes[pos] == (byte) 0xFF)) {
            pos++;
        }
        return pos;
    }

    // Reads one object at pos; end[0] receives the offset after it.
    private static ITLVObject read(byte[] bytes, int pos, int limit, int[] end) throws InvalidTLVException {
        int tagStart = pos;
        if ((bytes[pos++] & 0x1F) == 0x1F) {
            do {
                if (pos >= limit) {
                    throw new InvalidTLVException("truncated tag at " + tagStart);
                }
            } while ((bytes[pos++] & 0x80) != 0);
        }
        byte[] tag = Arrays.copyOfRange(bytes, tagStart, pos);
        if (pos >= limit) {
            throw new InvalidTLVException("no length after tag " + Coder.bytesToHexString(tag));
        }
        int length = bytes[pos++] & 0xFF;
        if (length > 0x80) {
            int count = length & 0x7F;
            if (count > 3 || pos + count > limit) {
                throw new InvalidTLVException("bad length field after tag " + Coder.bytesToHexString(tag));
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (bytes[pos++] & 0xFF);
            }
        } else if (length == 0x80) {
            throw new InvalidTLVException("indefinite length after tag " + Coder.bytesToHexString(tag));
        }
        if (length > limit - pos) {
            throw new InvalidTLVException("value of tag " + Coder.bytesToHexString(tag) + " needs " + length
                    + " bytes, " + (limit - pos) + " left");
        }
        end[0] = pos + length;
        return new Node(tag, Arrays.copyOfRange(bytes, tagStart, pos + length),
                new Value(Arrays.copyOfRange(bytes, pos, pos + length), null));
    }

    private static final class Node implements ITLVObject {
        private final ByteArray mTag;
        private final ByteArray mEncoded;
        private final ITLVValue mValue;

        Node(byte[] tag, byte[] encoded, ITLVValue value) {
            mTag = ByteArray.wrap(tag);
            mEncoded = ByteArray.wrap(encoded);
            mValue = value;
        }

        @Override
        public ByteArray getTag() {
            return mTag;
        }

        @Override
        public ITLVValue getValue() {
            return mValue;
        }

        @Override
        public ByteArray toBytes() {
            return mEncoded;
        }

        @Override
        public String toString() {
            return mEncoded.toString();
        }
    }

    private static final class Value implements ITLVValue {
        private final ByteArray mBytes;
        private final byte[] mRaw;
        // The objects the bytes hold, read on the first search; null until then.
        private List<ITLVObject> mChildren;
        private boolean mMalformed;

        Value(byte[] bytes, List<ITLVObject> children) {
            mRaw = bytes;
            mBytes = ByteArray.wrap(bytes);
            mChildren = children;
        }

        @Override
        public ByteArray toBytes() {
            return mBytes;
        }

        private synchronized List<ITLVObject> children() {
            if (mChildren == null && !mMalformed) {
                try {
                    mChildren = readAll(mRaw);
                } catch (InvalidTLVException e) {
                    mMalformed = true;
                }
            }
            return mChildren == null ? Collections.<ITLVObject>emptyList() : mChildren;
        }

        @Override
        public ITLVObject findTLV(ByteArray tag) {
            for (ITLVObject child : children()) {
                if (ByteArray.equals(child.getTag(), tag)) {
                    return child;
                }
            }
            throw new TagNotFoundException("tag " + tag + " not found in " + mBytes
                    + (mMalformed ? " (not TLV-encoded)" : ""));
        }

        @Override
        public ITLVObject findTLV(byte[] tag) {
            return findTLV(ByteArray.wrap(tag));
        }

        @Override
        public List<ITLVObject> findTLVList(ByteArray tag) {
            List<ITLVObject> found = new ArrayList<>();
            for (ITLVObject child : children()) {
                if (ByteArray.equals(child.getTag(), tag)) {
                    found.add(child);
                }
            }
            return found;
        }

        @Override
        public String toString() {
            return mBytes.toString();
        }
    }
}
