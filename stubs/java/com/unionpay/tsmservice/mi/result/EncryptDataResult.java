// Stand-in for the UnionPay TSM service add-on (com.unionpay.tsmservice.mi): encrypted texts, one per requested text.
package com.unionpay.tsmservice.mi.result;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class EncryptDataResult implements Parcelable {
    private final List<String> encryptData;

    public EncryptDataResult(List<String> encryptData) {
        this.encryptData = encryptData == null ? new ArrayList<>() : new ArrayList<>(encryptData);
    }

    protected EncryptDataResult(Parcel in) {
        encryptData = in.createStringArrayList();
    }

    public List<String> getEncryptData() {
        return encryptData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(encryptData);
    }

    public static final Creator<EncryptDataResult> CREATOR = new Creator<EncryptDataResult>() {
        @Override
        public EncryptDataResult createFromParcel(Parcel in) {
            return new EncryptDataResult(in);
        }

        @Override
        public EncryptDataResult[] newArray(int size) {
            return new EncryptDataResult[size];
        }
    };
}
