/*
 * Parcelable bundle of an access profile, a friendly name and a start and end LocalDateTime.
 * Writing uses the Parcel's own serializable format for the two dates. Reading does not call
 * readSerializable but parses that format itself in readDateTime, which accepts only a
 * LocalDateTime and throws BadParcelableException on anything else. Both directions need API 26,
 * where java.time exists.
 */
package com.xiaomi.evreza.ccc.api;

import android.os.BadParcelableException;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.RequiresApi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.time.LocalDateTime;

import app.evreza.base.DkfUtils;

public class KeyConfigurationData implements Parcelable {
    EvreZaAccessProfile accessProfile;
    String friendlyName;
    LocalDateTime startDate;
    LocalDateTime endDate;

    private KeyConfigurationData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.accessProfile, flags);
        dest.writeString(this.friendlyName);
        // writeSerializable stores the class name string and then the Java-serialized bytes, or a
        // null string for a null date; readDateTime expects exactly this layout.
        dest.writeSerializable(this.startDate);
        dest.writeSerializable(this.endDate);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    protected KeyConfigurationData(Parcel in) {
        this.accessProfile = DkfUtils.copyParcelable(in
                .readParcelable(EvreZaAccessProfile.class.getClassLoader()), EvreZaAccessProfile.CREATOR);
        this.friendlyName = in.readString();
        this.startDate = readDateTime(in);
        this.endDate = readDateTime(in);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static LocalDateTime readDateTime(Parcel in) {
        String name = in.readString();
        // A null name marks a null date, and no byte array follows it.
        if (name == null) {
            return null;
        }
        byte[] data = in.createByteArray();
        if (!LocalDateTime.class.getName().equals(name) || data == null) {
            throw new BadParcelableException("Unexpected serializable " + name);
        }
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // LocalDateTime serializes through the java.time.Ser proxy, so that is the only
                // class the stream should name; any other descriptor fails here before its class
                // is loaded.
                if (!"java.time.Ser".equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName());
                }
                return super.resolveClass(desc);
            }
        }) {
            return (LocalDateTime) ois.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new BadParcelableException(e);
        }
    }

    public static final Parcelable.Creator<KeyConfigurationData> CREATOR = new Parcelable.Creator<KeyConfigurationData>() {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.O)
        public KeyConfigurationData createFromParcel(Parcel source) {
            return new KeyConfigurationData(source);
        }

        @Override
        public KeyConfigurationData[] newArray(int size) {
            return new KeyConfigurationData[size];
        }
    };
}
