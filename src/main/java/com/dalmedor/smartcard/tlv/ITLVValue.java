package com.dalmedor.smartcard.tlv;

import com.dalmedor.smartcard.ByteArray;
import com.dalmedor.smartcard.exception.TagNotFoundException;

import java.util.List;

/**
 * The value of a TLV object, or a run of TLV objects. Its bytes may in turn be read as TLV
 * objects, which the find methods search (one level deep). {@link #toString()} is the hex of the
 * bytes.
 */
public interface ITLVValue {
    ByteArray toBytes();

    /**
     * The first object under the tag.
     *
     * @throws TagNotFoundException when there is none, or the bytes are not TLV objects
     */
    ITLVObject findTLV(ByteArray tag);

    ITLVObject findTLV(byte[] tag);

    /** Every object under the tag, in order; empty when there is none. */
    List<ITLVObject> findTLVList(ByteArray tag);
}
