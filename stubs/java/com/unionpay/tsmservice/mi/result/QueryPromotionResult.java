// Stand-in for the UnionPay TSM service add-on (com.unionpay.tsmservice.mi): promotions on offer, as JSON text.
package com.unionpay.tsmservice.mi.result;

import android.os.Parcel;
import android.os.Parcelable;

public class QueryPromotionResult implements Parcelable {
    private String promotions;

    public QueryPromotionResult() {
    }

    protected QueryPromotionResult(Parcel in) {
        promotions = in.readString();
    }

    public String getPromotions() {
        return promotions;
    }

    public void setPromotions(String promotions) {
        this.promotions = promotions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(promotions);
    }

    public static final Creator<QueryPromotionResult> CREATOR = new Creator<QueryPromotionResult>() {
        @Override
        public QueryPromotionResult createFromParcel(Parcel in) {
            return new QueryPromotionResult(in);
        }

        @Override
        public QueryPromotionResult[] newArray(int size) {
            return new QueryPromotionResult[size];
        }
    };
}
