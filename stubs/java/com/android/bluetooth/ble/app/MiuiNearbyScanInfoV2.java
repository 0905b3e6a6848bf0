// Stand-in for the phone's Bluetooth nearby service (com.android.bluetooth.ble.app): what a nearby scan found besides the scan record.
package com.android.bluetooth.ble.app;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class MiuiNearbyScanInfoV2 implements Parcelable {
    private final Bundle extras;

    protected MiuiNearbyScanInfoV2(Parcel in) {
        extras = in.readBundle(getClass().getClassLoader());
    }

    @Override
    public String toString() {
        return "MiuiNearbyScanInfoV2" + extras;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(extras);
    }

    public static final Creator<MiuiNearbyScanInfoV2> CREATOR = new Creator<MiuiNearbyScanInfoV2>() {
        @Override
        public MiuiNearbyScanInfoV2 createFromParcel(Parcel in) {
            return new MiuiNearbyScanInfoV2(in);
        }

        @Override
        public MiuiNearbyScanInfoV2[] newArray(int size) {
            return new MiuiNearbyScanInfoV2[size];
        }
    };
}
