// Stand-in for the UnionPay TSM service add-on (com.unionpay.tsmservice.mi): one card transaction.
package com.unionpay.tsmservice.mi.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class TransactionDetail implements Parcelable {
    private final Bundle detail;
    private final MessageDetail[] messageDetails;

    public TransactionDetail(Bundle detail, MessageDetail[] messageDetails) {
        this.detail = detail;
        this.messageDetails = messageDetails;
    }

    protected TransactionDetail(Parcel in) {
        detail = in.readBundle(getClass().getClassLoader());
        messageDetails = in.createTypedArray(MessageDetail.CREATOR);
    }

    public Bundle getDetail() {
        return detail;
    }

    public MessageDetail[] getMessageDetails() {
        return messageDetails;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(detail);
        dest.writeTypedArray(messageDetails, flags);
    }

    public static final Creator<TransactionDetail> CREATOR = new Creator<TransactionDetail>() {
        @Override
        public TransactionDetail createFromParcel(Parcel in) {
            return new TransactionDetail(in);
        }

        @Override
        public TransactionDetail[] newArray(int size) {
            return new TransactionDetail[size];
        }
    };
}
