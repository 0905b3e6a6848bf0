package com.miui.dalmedor.entity;

import android.content.Context;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import card.api.ApiException;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.util.Logger;
import door.request.CheckMifareIssuedRequest;
import network.RequestManager;

/**
 * A physical MIFARE Classic card read at the phone: its UID, type and size, and the blocks of every
 * sector that could be opened. Sectors that open with a default key are plain; the others are
 * encrypted and need keys from the server (SectorKey). Encrypted sectors no key opens are the
 * failed sectors.
 */
public class MifareTag implements Parcelable {
    // Keys found on cards that were never personalized.
    private static final byte[][] DEFAULT_KEYS = {
            MifareClassic.KEY_DEFAULT,
            MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY,
            MifareClassic.KEY_NFC_FORUM,
            new byte[6]
    };

    private String mUid;
    private int mMifareType;
    private int mSize;
    private int mSectorCount;
    private int mCardType;
    private int mKnownKeyCount;
    private List<Integer> mEncryptionSectors = new ArrayList<>();
    private List<Integer> mAuthFailedSectors = new ArrayList<>();
    // block number -> block data (hex); blocks of sectors that did not open are absent
    private JSONArray mBlocks = new JSONArray();

    private MifareTag() {
    }

    /** Reads the card with the default keys only; cardType is the door card type it is read for. */
    public static MifareTag parseTag(Tag tag, int cardType) throws IOException {
        MifareTag mifareTag = read(tag, Collections.<SectorKey>emptyList());
        mifareTag.mCardType = cardType;
        return mifareTag;
    }

    /** Reads the card, opening encrypted sectors with the given keys. */
    public static MifareTag parseTag(Tag tag, List<SectorKey> sectorKeys) throws IOException {
        return read(tag, sectorKeys == null ? Collections.<SectorKey>emptyList() : sectorKeys);
    }

    private static MifareTag read(Tag tag, List<SectorKey> sectorKeys) throws IOException {
        MifareClassic card = MifareClassic.get(tag);
        if (card == null) {
            throw new IOException("not a MIFARE Classic tag");
        }
        MifareTag result = new MifareTag();
        result.mUid = toHex(tag.getId());
        result.mMifareType = card.getType();
        result.mSize = card.getSize();
        result.mSectorCount = card.getSectorCount();
        try {
            card.connect();
            for (int sector = 0; sector < result.mSectorCount; sector++) {
                boolean opened = authenticate(card, sector, DEFAULT_KEYS);
                if (!opened) {
                    result.mEncryptionSectors.add(sector);
                    opened = authenticate(card, sector, keysOf(sectorKeys, sector));
                    if (opened) {
                        result.mKnownKeyCount++;
                    } else {
                        result.mAuthFailedSectors.add(sector);
                        continue;
                    }
                }
                int first = card.sectorToBlock(sector);
                for (int i = 0; i < card.getBlockCountInSector(sector); i++) {
                    JSONObject block = new JSONObject();
                    block.put("number", first + i);
                    block.put("value", toHex(card.readBlock(first + i)));
                    result.mBlocks.put(block);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            try {
                card.close();
            } catch (IOException e) {
                // the tag may already be gone
            }
        }
        return result;
    }

    private static byte[][] keysOf(List<SectorKey> sectorKeys, int sector) {
        List<byte[]> keys = new ArrayList<>();
        for (SectorKey key : sectorKeys) {
            if (key != null && key.getSector() == sector) {
                if (key.getKeyA() != null) {
                    keys.add(fromHex(key.getKeyA()));
                }
                if (key.getKeyB() != null) {
                    keys.add(fromHex(key.getKeyB()));
                }
            }
        }
        return keys.toArray(new byte[0][]);
    }

    // Tries each key as key A, then as key B.
    private static boolean authenticate(MifareClassic card, int sector, byte[][] keys) throws IOException {
        for (byte[] key : keys) {
            if (key.length == 6 && (card.authenticateSectorWithKeyA(sector, key)
                    || card.authenticateSectorWithKeyB(sector, key))) {
                return true;
            }
        }
        return false;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                sb.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }

    private static byte[] fromHex(String hex) {
        int length = hex.length() / 2;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Asks the server whether this card is issued already; a failed or refused query throws. */
    public CheckMifareIssuedResponse isIssued(Context context) throws ApiException {
        CheckMifareIssuedRequest.Response response;
        try {
            response = RequestManager.getInstance(context).send(new CheckMifareIssuedRequest(this)).getData();
        } catch (IOException e) {
            Logger.error("checkIssued failed", e);
            throw new ApiException(ErrorMessages.ERROR_NETWORK, ErrorMessages.getErrorMessage(context, ErrorMessages.ERROR_NETWORK));
        }
        if (response == null || !response.isSuccess() || response.getData() == null) {
            throw new ApiException(response == null ? -1 : response.getErrorCode(),
                    response == null ? "" : response.getErrorDesc());
        }
        return response.getData();
    }

    public String getUid() {
        return mUid;
    }

    /** MifareClassic.TYPE_CLASSIC, TYPE_PLUS, TYPE_PRO or TYPE_UNKNOWN. */
    public int getMifareType() {
        return mMifareType;
    }

    public int getEncryptionSectorCount() {
        return mEncryptionSectors.size();
    }

    public boolean hasEncryptionSector() {
        return !mEncryptionSectors.isEmpty();
    }

    public List<Integer> getAuthFailedSectorsId() {
        return mAuthFailedSectors;
    }

    /** How many encrypted sectors a server key opened. */
    public int getKnownKeyCount() {
        return mKnownKeyCount;
    }

    public boolean isLessThan1k() {
        return mSize <= MifareClassic.SIZE_1K;
    }

    /** The card data sent to the server: uid, type, size, sectors and the blocks read. */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", mUid);
            json.put("mifareType", mMifareType);
            json.put("size", mSize);
            json.put("sectorCount", mSectorCount);
            json.put("cardType", mCardType);
            json.put("encryptionSectors", new JSONArray(mEncryptionSectors));
            json.put("authFailedSectors", new JSONArray(mAuthFailedSectors));
            json.put("blocks", mBlocks);
        } catch (JSONException e) {
            // values are ints, strings and arrays only
        }
        return json.toString();
    }

    @Override
    public String toString() {
        return "MifareTag{uid=" + mUid + ", type=" + mMifareType + ", size=" + mSize
                + ", encrypted=" + mEncryptionSectors + ", failed=" + mAuthFailedSectors + "}";
    }

    protected MifareTag(Parcel in) {
        mUid = in.readString();
        mMifareType = in.readInt();
        mSize = in.readInt();
        mSectorCount = in.readInt();
        mCardType = in.readInt();
        mKnownKeyCount = in.readInt();
        in.readList(mEncryptionSectors, Integer.class.getClassLoader());
        in.readList(mAuthFailedSectors, Integer.class.getClassLoader());
        try {
            mBlocks = new JSONArray(in.readString());
        } catch (JSONException e) {
            mBlocks = new JSONArray();
        }
    }

    public static final Creator<MifareTag> CREATOR = new Creator<MifareTag>() {
        @Override
        public MifareTag createFromParcel(Parcel in) {
            return new MifareTag(in);
        }

        @Override
        public MifareTag[] newArray(int size) {
            return new MifareTag[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUid);
        dest.writeInt(mMifareType);
        dest.writeInt(mSize);
        dest.writeInt(mSectorCount);
        dest.writeInt(mCardType);
        dest.writeInt(mKnownKeyCount);
        dest.writeList(mEncryptionSectors);
        dest.writeList(mAuthFailedSectors);
        dest.writeString(mBlocks.toString());
    }
}
