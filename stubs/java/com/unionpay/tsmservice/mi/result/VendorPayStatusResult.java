// Stand-in for the UnionPay TSM service add-on (com.unionpay.tsmservice.mi): whether the vendor's pay is open (key vendorPayStatus).
package com.unionpay.tsmservice.mi.result;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class VendorPayStatusResult implements Parcelable {
    private final Bundle vendorPayStatusResult;

    public VendorPayStatusResult(Bundle vendorPayStatusResult) {
        this.vendorPayStatusResult = vendorPayStatusResult;
    }

    protected VendorPayStatusResult(Parcel in) {
        vendorPayStatusResult = in.readBundle(getClass().getClassLoader());
    }

    public Bundle getVendorPayStatusResult() {
        return vendorPayStatusResult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(vendorPayStatusResult);
    }

    public static final Creator<VendorPayStatusResult> CREATOR = new Creator<VendorPayStatusResult>() {
        @Override
        public VendorPayStatusResult createFromParcel(Parcel in) {
            return new VendorPayStatusResult(in);
        }

        @Override
        public VendorPayStatusResult[] newArray(int size) {
            return new VendorPayStatusResult[size];
        }
    };
}
