/*
 * Record of a vehicle key whose fields are fixed except the name: vehicle and key ids as raw
 * bytes, a validity window, a privilege string, a type and a status. Builder collects fields and
 * calls the private constructor, and CREATOR rebuilds an instance from a Parcel. Dates cross the
 * Parcel as text, formatted by formatDateTime and parsed back by parseDateTime, so the two
 * patterns must stay compatible. toString renders the id arrays as uppercase hex.
 */
package com.xiaomi.evreza.iccoa;

import android.os.Parcel;
import android.os.Parcelable;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class EvreZaData implements Parcelable {

    private final byte[] vehicleId;
    private final byte[] keyId;
    private final LocalDateTime startDate;
    private final LocalDateTime endDate;
    private final String keyPrivilege;
    private final int keyType;
    private final int keyStatus;
    /**
     * The only non-final field, so setFriendlyName can change it after build.
     */
    private String friendlyName;
    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static String formatDateTime(LocalDateTime dt) {
        // The trailing Z is a literal and no zone conversion happens; fractions are cut to
        // milliseconds, so 123456789 nanoseconds come back from parseDateTime as 123000000.
        return dt == null ? null : dt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
    }

    private static String toHex(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // The mask is needed because b is sign-extended to int: for 0xA7, b >>> 4 gives
            // 0x0FFFFFFA, masked to 0xA, and b & 0x0F gives 7, printing A7.
            sb.append(HEX_DIGITS[b >>> 4 & 0x0F]);
            sb.append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Fields left unset stay null or zero, and build copies no arrays, so the built object shares
     * the byte arrays passed to the setters.
     */
    public static final class Builder {
        private byte[] vehicleId;
        private byte[] keyId;
        private String friendlyName;
        private LocalDateTime startDate;
        private LocalDateTime endDate;
        private String keyPrivilege;
        private int keyType;
        private int keyStatus;

        public Builder() {
        }

        public EvreZaData build() {
            return new EvreZaData(
                    this.vehicleId,
                    this.keyId,
                    this.friendlyName,
                    this.startDate,
                    this.endDate,
                    this.keyPrivilege,
                    this.keyType,
                    this.keyStatus);
        }

        public EvreZaData.Builder setEndDate(LocalDateTime endDate) {
            this.endDate = endDate;
            return this;
        }

        public EvreZaData.Builder setFriendlyName(String friendlyName) {
            this.friendlyName = friendlyName;
            return this;
        }

        public EvreZaData.Builder setKeyId(byte[] keyId) {
            this.keyId = keyId;
            return this;
        }

        public EvreZaData.Builder setKeyPrivilege(String keyPrivilege) {
            this.keyPrivilege = keyPrivilege;
            return this;
        }

        public EvreZaData.Builder setKeyStatus(int keyStatus) {
            this.keyStatus = keyStatus;
            return this;
        }

        public EvreZaData.Builder setKeyType(int keyType) {
            this.keyType = keyType;
            return this;
        }

        public EvreZaData.Builder setStartDate(LocalDateTime startDate) {
            this.startDate = startDate;
            return this;
        }

        public EvreZaData.Builder setVehicleId(byte[] vehicleId) {
            this.vehicleId = vehicleId;
            return this;
        }
    }

    /**
     * Returns the internal array itself, so changes the caller makes show up in this object.
     */
    public byte[] getKeyId() {
        return keyId;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Null arrays and null dates print as null.
     */
    @Override
    public String toString() {
        return "EvreZaData:" + '\n' +
                "VehicleId=" + toHex(this.vehicleId) + ", " +
                "KeyId=" + toHex(this.keyId) + ", " +
                "FriendlyName=" + this.friendlyName + ", " +
                "StartDate=" + formatDateTime(this.startDate) + ", " +
                "EndDate=" + formatDateTime(this.endDate) + ", " +
                "KeyPrivilege=" + this.keyPrivilege + ", " +
                "KeyType=" + this.keyType + ", " +
                "KeyStatus=" + this.keyStatus;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This order must match the argument order in CREATOR, so a new field has to be added to
        // both at the same position.
        parcel.writeByteArray(this.vehicleId);
        parcel.writeByteArray(this.keyId);
        parcel.writeString(this.friendlyName);
        parcel.writeString(formatDateTime(this.startDate));
        parcel.writeString(formatDateTime(this.endDate));
        parcel.writeString(this.keyPrivilege);
        parcel.writeInt(this.keyType);
        parcel.writeInt(this.keyStatus);
    }

    public static LocalDateTime parseDateTime(String dt) {
        // Pattern letter X accepts the literal Z written by formatDateTime as a zero offset, which
        // LocalDateTime then drops; a string without an offset or in another layout throws
        // DateTimeParseException.
        return dt == null ? null : LocalDateTime
                .parse(dt, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX"));
    }

    public static final Parcelable.Creator<EvreZaData> CREATOR = new Parcelable.Creator<EvreZaData>() {
        @Override
        public EvreZaData createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so these reads follow the write order
            // exactly: two arrays, the name, two date strings, the privilege, then two ints.
            return new EvreZaData(
                    source.createByteArray(),
                    source.createByteArray(),
                    source.readString(),
                    EvreZaData.parseDateTime(source.readString()),
                    EvreZaData.parseDateTime(source.readString()),
                    source.readString(),
                    source.readInt(),
                    source.readInt());
        }

        @Override
        public EvreZaData[] newArray(int size) {
            return new EvreZaData[size];
        }
    };

    /**
     * Stores the arguments as given, without checks or copies; it is reached through Builder and
     * CREATOR.
     */
    private EvreZaData(byte[] vehicleId,
                           byte[] keyId,
                           String friendlyName,
                           LocalDateTime startDate,
                           LocalDateTime endDate,
                           String keyPrivilege,
                           int keyType,
                           int keyStatus) {
        this.vehicleId = vehicleId;
        this.keyId = keyId;
        this.friendlyName = friendlyName;
        this.startDate = startDate;
        this.endDate = endDate;
        this.keyPrivilege = keyPrivilege;
        this.keyType = keyType;
        this.keyStatus = keyStatus;
    }
}
