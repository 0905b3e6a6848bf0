/*
 * Carries key data for one entry across processes as a Parcelable: raw key bytes, an aid, names,
 * device id, card number, key type and version. The parcel layout is eight fields (two byte
 * arrays, four strings and two ints); the constructor reads them in the same order writeToParcel
 * writes them. keyId and name can be set after construction, and keyId is not part of the parcel.
 * toString prints both byte arrays as uppercase hex.
 */
package com.miui.dalmedor.evreza.iccoa2.api;

import android.os.Parcel;
import android.os.Parcelable;

public class EvreZaData implements Parcelable {
    public static final Creator<EvreZaData> CREATOR = new Creator<EvreZaData>() {
        public EvreZaData createFromParcel(Parcel in) {
            return new EvreZaData(in);
        }

        public EvreZaData[] newArray(int size) {
            return new EvreZaData[size];
        }
    };
    /**
     * Hex digits
     */
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F'};
    private byte[] keyData;
    private byte[] aid;
    private String name;
    private String alias;
    private String deviceId;
    private String cardNo;
    private int version;
    private int keyType;
    private String keyId;

    /**
     * CREATOR uses this public constructor. createByteArray returns null when a null array was
     * written.
     */
    public EvreZaData(Parcel in) {
        keyData = in.createByteArray();
        aid = in.createByteArray();
        name = in.readString();
        alias = in.readString();
        deviceId = in.readString();
        cardNo = in.readString();
        keyType = in.readInt();
        version = in.readInt();
    }

    /**
     * Each byte becomes two uppercase hex characters, high nibble first; a null array returns null
     * and an empty array returns "". Example: byte 0xA7 is -89, widened to int 0xFFFFFFA7.
     * Shifting with >>> 4 gives 0x0FFFFFFA, and & 0xf leaves 10, so 'A'. Then datum & 0xf gives 7,
     * so the result is "A7".
     */
    private static String toHex(byte[] data) {
        if (data == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (byte datum : data) {
            int b = datum;
            // The >>> operator binds tighter than &, so the shift happens first, and the mask
            // drops the sign bits that widening to int brought in.
            b = b >>> 4 & 0xf;
            sb.append(HEX_DIGITS[b]);
            b = datum & 0xf;
            sb.append(HEX_DIGITS[b]);
        }
        return sb.toString();
    }

    public String getKeyId() {
        return keyId;
    }

    public byte[] getKeyData() {
        return keyData;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "EvreZaData:\n" +
                toHex(aid) + " " + keyType + " " + alias + " " + deviceId + " " +
                cardNo + " " + name + " " + toHex(keyData) + " " + version;
    }

    /**
     * keyType is written before version, matching the order the constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(keyData);
        dest.writeByteArray(aid);
        dest.writeString(name);
        dest.writeString(alias);
        dest.writeString(deviceId);
        dest.writeString(cardNo);
        dest.writeInt(keyType);
        dest.writeInt(version);
    }
}
