/*
 * Parcelable carrier for three byte arrays, a signature, a public key and a challenge, written and
 * read back in that order.
 */
package com.xiaomi.evreza.ccc.api;

import android.os.Parcel;
import android.os.Parcelable;

public class EvreZaSignatureResult implements Parcelable {
    byte[] signature;
    byte[] publicKey;
    byte[] challenge;

    /**
     * Leaves all three arrays null; writeByteArray accepts null and createByteArray then returns
     * null, so an empty result survives a round trip.
     */
    public EvreZaSignatureResult() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(this.signature);
        dest.writeByteArray(this.publicKey);
        dest.writeByteArray(this.challenge);
    }

    /**
     * Reads in writeToParcel's order, and swapping either side would silently swap the arrays.
     */
    protected EvreZaSignatureResult(Parcel in) {
        this.signature = in.createByteArray();
        this.publicKey = in.createByteArray();
        this.challenge = in.createByteArray();
    }

    public static final Parcelable.Creator<EvreZaSignatureResult> CREATOR = new Parcelable.Creator<EvreZaSignatureResult>() {
        @Override
        public EvreZaSignatureResult createFromParcel(Parcel source) {
            return new EvreZaSignatureResult(source);
        }

        @Override
        public EvreZaSignatureResult[] newArray(int size) {
            return new EvreZaSignatureResult[size];
        }
    };
}
