// Stand-in for the UnionPay TSM service add-on (com.unionpay.tsmservice.mi): transactions of a card since a tag.
package com.unionpay.tsmservice.mi.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.unionpay.tsmservice.mi.data.TransactionDetail;

public class TransactionDetailsResult implements Parcelable {
    private final TransactionDetail[] transactionDetails;
    private final String lastUpdatedTag;

    public TransactionDetailsResult(TransactionDetail[] transactionDetails, String lastUpdatedTag) {
        this.transactionDetails = transactionDetails == null ? new TransactionDetail[0] : transactionDetails;
        this.lastUpdatedTag = lastUpdatedTag;
    }

    protected TransactionDetailsResult(Parcel in) {
        transactionDetails = in.createTypedArray(TransactionDetail.CREATOR);
        lastUpdatedTag = in.readString();
    }

    public TransactionDetail[] getTransactionDetails() {
        return transactionDetails;
    }

    public String getLastUpdatedTag() {
        return lastUpdatedTag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedArray(transactionDetails, flags);
        dest.writeString(lastUpdatedTag);
    }

    public static final Creator<TransactionDetailsResult> CREATOR = new Creator<TransactionDetailsResult>() {
        @Override
        public TransactionDetailsResult createFromParcel(Parcel in) {
            return new TransactionDetailsResult(in);
        }

        @Override
        public TransactionDetailsResult[] newArray(int size) {
            return new TransactionDetailsResult[size];
        }
    };
}
