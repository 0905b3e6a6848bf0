package com.dalmedor.smartcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalmedor.smartcard.exception.InvalidTLVException;
import com.dalmedor.smartcard.exception.TagNotFoundException;
import com.dalmedor.smartcard.terminal.response.ScResponse;
import com.dalmedor.smartcard.tlv.ITLVObject;
import com.dalmedor.smartcard.tlv.ITLVValue;
import com.dalmedor.smartcard.tlv.TLVBuilder;
import com.dalmedor.smartcard.tlv.TLVParser;

import org.junit.Test;

import java.util.Arrays;

/** The rules the card, car-key and event jobs rest on: hex coding, BER-TLV, status words. */
public class CodingRulesTest {

    @Test
    public void hexCodingIsUppercaseAndStrict() {
        assertEquals("00A4FF", Coder.bytesToHexString((byte) 0x00, (byte) 0xA4, (byte) 0xFF));
        assertArrayEquals(new byte[]{(byte) 0xA0, 0x00, 0x0C}, Coder.hexStringToBytes("a0000c"));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xBC}, Coder.hexStringToBytes("ABC"));
        assertEquals(0x01020304, Coder.bytesToInt(Coder.hexStringToBytes("01020304")));
        assertEquals(255, Coder.bytesToInt((byte) 0xFF));
        try {
            Coder.hexStringToBytes("0G");
            fail("a non-hex digit must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void builtTlvParsesBack() throws Exception {
        byte[] json = "{\"errorCode\":0}".getBytes("UTF-8");
        byte[] big = new byte[300];
        Arrays.fill(big, (byte) 0x5A);
        byte[] built = new TLVBuilder(ByteArray.wrap((byte) 0xBF, (byte) 0x11))
                .addBytes(ByteArray.wrap((byte) 0x40), json)
                .addBytes(ByteArray.wrap((byte) 0x5F, (byte) 0x21), big)
                .buildArray();
        // 300 bytes need the two-byte length form: 5F21 82 012C.
        assertEquals("5F2182012C", Coder.bytesToHexString(Arrays.copyOfRange(built, 22, 27)));

        // A status word after the object is ignored, as the car-key replies carry one.
        byte[] reply = Arrays.copyOf(built, built.length + 2);
        reply[built.length] = (byte) 0x90;
        ITLVObject outer = TLVParser.parse(ByteArray.wrap(reply));
        assertEquals("BF11", outer.getTag().toString());
        assertArrayEquals(json, outer.getValue().findTLV(ByteArray.wrap((byte) 0x40)).getValue().toBytes().toBytes());
        assertArrayEquals(big, outer.getValue().findTLV(new byte[]{0x5F, 0x21}).getValue().toBytes().toBytes());
    }

    @Test
    public void valueListsAndNestedSearch() throws Exception {
        // 7F72 { 30 { A0 { 80 0001 } A0 { 80 0002 } } } 5F78 03
        ITLVValue list = TLVParser.parseTLVValue(ByteArray.wrap(Coder.hexStringToBytes(
                "7F720E300CA004800200 01A00480020002 5F780103".replace(" ", ""))));
        ITLVValue entries = list.findTLV(new byte[]{0x7F, 0x72}).getValue().findTLV(ByteArray.wrap((byte) 0x30)).getValue();
        assertEquals(2, entries.findTLVList(ByteArray.wrap((byte) 0xA0)).size());
        assertEquals("0002", entries.findTLVList(ByteArray.wrap((byte) 0xA0)).get(1).getValue()
                .findTLV(ByteArray.wrap((byte) 0x80)).getValue().toString());
        assertTrue(ByteArray.equals(list.findTLV(new byte[]{0x5F, 0x78}).getValue().toBytes(), ByteArray.wrap((byte) 0x03)));
    }

    @Test
    public void malformedTlvIsRefused() {
        String[] malformed = {
                "5F",           // tag continues past the end
                "8A",           // no length
                "8A05010203",   // value shorter than its length
                "8A8201",       // length field cut short
                "8A80",         // indefinite length
        };
        for (String hex : malformed) {
            try {
                TLVParser.parseTLVValue(ByteArray.wrap(Coder.hexStringToBytes(hex)));
                fail(hex + " must be refused");
            } catch (InvalidTLVException expected) {
            }
        }
        try {
            TLVParser.parse(ByteArray.EMPTY);
            fail("no object must be refused");
        } catch (InvalidTLVException expected) {
        }
    }

    @Test
    public void missingTagIsReported() throws Exception {
        ITLVValue value = TLVParser.parse(ByteArray.wrap(Coder.hexStringToBytes("0A028105"))).getValue();
        assertEquals("8105", value.toString());
        try {
            // 81 05 announces five bytes that are not there: the value holds no objects.
            value.findTLV(ByteArray.wrap((byte) 0x81));
            fail("a value that holds no objects has no tags");
        } catch (TagNotFoundException expected) {
        }
        try {
            TLVParser.parseTLVValue(ByteArray.wrap(Coder.hexStringToBytes("500101"))).findTLV(new byte[]{0x51});
            fail("tag 51 is not there");
        } catch (TagNotFoundException expected) {
        }
    }

    @Test
    public void statusWordsOfResponses() {
        ScResponse ok = new ScResponse(Coder.hexStringToBytes("01029000"));
        assertTrue(ok.isSuccess());
        assertTrue(ByteArray.equals(ok.getStatus(), ScResponse.STATUS_OK));
        assertEquals("0102", ok.getData().toString());

        ScResponse notFound = new ScResponse(Coder.hexStringToBytes("6A82"));
        assertFalse(notFound.isSuccess());
        assertTrue(ByteArray.equals(notFound.getStatus(), ScResponse.STATUS_APP_NOTE_EXISTS));
        assertEquals(0, notFound.getData().length());
        assertEquals("6A82", notFound.toString());
        try {
            new ScResponse(new byte[]{(byte) 0x90});
            fail("a response needs both status bytes");
        } catch (IllegalArgumentException expected) {
        }
    }
}
