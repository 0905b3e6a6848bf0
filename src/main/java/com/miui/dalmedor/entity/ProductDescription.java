/*
 * Holds a title and a content string for one product description. Gson fills both fields through
 * their SerializedName keys, and instances are passed as Parcelables.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ProductDescription implements Parcelable {

    public static final Parcelable.Creator<ProductDescription> CREATOR = new Parcelable.Creator<ProductDescription>() {

        @Override
        public ProductDescription createFromParcel(Parcel src) {
            return new ProductDescription(src);
        }

        @Override
        public ProductDescription[] newArray(int size) {
            return new ProductDescription[size];
        }
    };

    @SerializedName("title")
    private String mTitle;

    @SerializedName("content")
    private String mContent;

    @Override
    public int describeContents() {
        return 0;
    }

    public String getContent() {
        return mContent;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Title is written before content, and the Parcel constructor reads them back in that same
        // order.
        dest.writeString(mTitle);
        dest.writeString(mContent);
    }

    protected ProductDescription(Parcel in) {
        mTitle = in.readString();
        mContent = in.readString();
    }
}
