// Stands in for a device: a physical MIFARE Classic 1K card held to the phone, and the phone's NFC tag service (android.nfc.INfcTag) that talks to it.
package stubs.nfc;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;

import java.util.Arrays;

/**
 * A 1K card of 16 sectors of 4 blocks; the last block of each sector holds key A, the access
 * bits and key B. A new card is blank: every key is FFFFFFFFFFFF. {@link #tag()} gives the tag
 * the phone discovers, on which the platform's MifareClassic runs: AUTH (60/61) with the right
 * key opens a sector, READ (30) answers a block of the open sector (key A reads as zeros, as on
 * a card); a wrong key or a block of a closed sector fails, and once {@link #remove()} is called
 * every command finds the tag lost.
 */
public final class MifareClassicCard extends INfcTag.Stub {
    private static final int TECH_NFC_A = 1;
    private static final int TECH_MIFARE_CLASSIC = 8;
    private static final int SECTORS = 16;

    private final byte[] uid;
    private final byte[][] blocks = new byte[SECTORS * 4][];
    private int openSector = -1;
    private volatile boolean present = true;

    public MifareClassicCard(byte[] uid) {
        this.uid = uid.clone();
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = new byte[16];
        }
        byte bcc = 0;
        for (byte b : uid) {
            bcc ^= b;
        }
        System.arraycopy(uid, 0, blocks[0], 0, uid.length);
        blocks[0][uid.length] = bcc;
        blocks[0][uid.length + 1] = 0x08;
        byte[] ff = new byte[6];
        Arrays.fill(ff, (byte) 0xFF);
        for (int sector = 0; sector < SECTORS; sector++) {
            setKeys(sector, ff, ff);
        }
    }

    /** Personalises a sector: it then opens only with these keys. */
    public MifareClassicCard setKeys(int sector, byte[] keyA, byte[] keyB) {
        byte[] trailer = blocks[sector * 4 + 3];
        System.arraycopy(keyA, 0, trailer, 0, 6);
        trailer[6] = (byte) 0xFF;
        trailer[7] = 0x07;
        trailer[8] = (byte) 0x80;
        trailer[9] = 0x69;
        System.arraycopy(keyB, 0, trailer, 10, 6);
        return this;
    }

    public MifareClassicCard setBlock(int block, byte[] data) {
        blocks[block] = Arrays.copyOf(data, 16);
        return this;
    }

    /** The card is taken away from the phone. */
    public void remove() {
        present = false;
    }

    /** The tag as the NFC service hands it to an app: NfcA (SAK 08, ATQA 0004) and MifareClassic. */
    public Tag tag() {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x08);
        nfcA.putByteArray("atqa", new byte[]{0x04, 0x00});
        Tag tag = new Tag(uid, new int[]{TECH_NFC_A, TECH_MIFARE_CLASSIC}, new Bundle[]{nfcA, new Bundle()}, 1, 1L, this);
        // Under Robolectric a technology's connect() does not reach the service: the tag comes
        // connected to MifareClassic, as the service's connect leaves it.
        tag.setConnectedTechnology(TECH_MIFARE_CLASSIC);
        return tag;
    }

    @Override
    public synchronized TransceiveResult transceive(int handle, byte[] data, boolean raw) {
        if (!present) {
            return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
        }
        int command = data.length > 1 ? data[0] & 0xFF : -1;
        int block = data.length > 1 ? data[1] & 0xFF : -1;
        if (block < 0 || block >= blocks.length) {
            return failure();
        }
        byte[] trailer = blocks[block / 4 * 4 + 3];
        if ((command == 0x60 || command == 0x61) && data.length == 12) {
            byte[] key = Arrays.copyOfRange(data, 6, 12);
            int from = command == 0x60 ? 0 : 10;
            openSector = Arrays.equals(key, Arrays.copyOfRange(trailer, from, from + 6)) ? block / 4 : -1;
            return openSector < 0 ? failure() : new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[0]);
        }
        if (command == 0x30 && openSector == block / 4) {
            byte[] value = blocks[block].clone();
            if (block % 4 == 3) {
                Arrays.fill(value, 0, 6, (byte) 0);
            }
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, value);
        }
        return failure();
    }

    private TransceiveResult failure() {
        openSector = -1;
        return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
    }

    @Override
    public int connect(int handle, int technology) {
        return present ? 0 : -1;
    }

    @Override
    public int reconnect(int handle) {
        openSector = -1;
        return present ? 0 : -1;
    }

    @Override
    public int[] getTechList(int handle) {
        return new int[]{TECH_NFC_A, TECH_MIFARE_CLASSIC};
    }

    @Override
    public boolean isNdef(int handle) {
        return false;
    }

    @Override
    public boolean isPresent(int handle) {
        return present;
    }

    @Override
    public NdefMessage ndefRead(int handle) {
        return null;
    }

    @Override
    public int ndefWrite(int handle, NdefMessage msg) {
        return -1;
    }

    @Override
    public int ndefMakeReadOnly(int handle) {
        return -1;
    }

    @Override
    public boolean ndefIsWritable(int handle) {
        return false;
    }

    @Override
    public int formatNdef(int handle, byte[] key) {
        return -1;
    }

    @Override
    public Tag rediscover(int handle) {
        return present ? tag() : null;
    }

    @Override
    public int setTimeout(int technology, int timeout) {
        return 0;
    }

    @Override
    public int getTimeout(int technology) {
        return 0;
    }

    @Override
    public void resetTimeouts() {
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        return false;
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return 253;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }
}
