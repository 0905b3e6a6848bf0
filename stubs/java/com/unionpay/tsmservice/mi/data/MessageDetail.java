// Stand-in for the UnionPay TSM service add-on (com.unionpay.tsmservice.mi): a message attached to a transaction.
package com.unionpay.tsmservice.mi.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class MessageDetail implements Parcelable {
    private final Bundle detail;

    public MessageDetail(Bundle detail) {
        this.detail = detail;
    }

    protected MessageDetail(Parcel in) {
        detail = in.readBundle(getClass().getClassLoader());
    }

    public Bundle getDetail() {
        return detail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(detail);
    }

    public static final Creator<MessageDetail> CREATOR = new Creator<MessageDetail>() {
        @Override
        public MessageDetail createFromParcel(Parcel in) {
            return new MessageDetail(in);
        }

        @Override
        public MessageDetail[] newArray(int size) {
            return new MessageDetail[size];
        }
    };
}
