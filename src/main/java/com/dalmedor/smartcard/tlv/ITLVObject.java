package com.dalmedor.smartcard.tlv;

import com.dalmedor.smartcard.ByteArray;

/** One BER-TLV object: its tag and its value. */
public interface ITLVObject {
    ByteArray getTag();

    ITLVValue getValue();

    /** The encoded object: tag, length and value. */
    ByteArray toBytes();
}
