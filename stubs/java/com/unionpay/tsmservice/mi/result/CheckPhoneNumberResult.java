// Stand-in for the UnionPay TSM service add-on (com.unionpay.tsmservice.mi): outcome of a phone number check.
package com.unionpay.tsmservice.mi.result;

import android.os.Parcel;
import android.os.Parcelable;

public class CheckPhoneNumberResult implements Parcelable {
    private final int verifyStatus;

    public CheckPhoneNumberResult(int verifyStatus) {
        this.verifyStatus = verifyStatus;
    }

    protected CheckPhoneNumberResult(Parcel in) {
        verifyStatus = in.readInt();
    }

    /** 0: the number is the card holder's; other values: it could not be confirmed. */
    public int getVerifyStatus() {
        return verifyStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(verifyStatus);
    }

    public static final Creator<CheckPhoneNumberResult> CREATOR = new Creator<CheckPhoneNumberResult>() {
        @Override
        public CheckPhoneNumberResult createFromParcel(Parcel in) {
            return new CheckPhoneNumberResult(in);
        }

        @Override
        public CheckPhoneNumberResult[] newArray(int size) {
            return new CheckPhoneNumberResult[size];
        }
    };
}
