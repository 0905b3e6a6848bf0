/*
 * Gson model for a response whose "data" object carries a QR code string, which getQRCode unwraps.
 */
package com.miui.tsmclient.net.response;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.miui.tsmclient.common.data.CommonResponseInfo;

public class MipayQRCodeResponse extends CommonResponseInfo {

    @SerializedName("data")
    private Data mData;

    private static class Data {
        @SerializedName("qrCode")
        private String mQRCode;

        public String getCode() {
            return mQRCode;
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public String getQRCode() {
        // When the reply has no "data" object, this returns an empty string instead of null.
        if (mData != null) {
            return mData.getCode();
        }
        return "";
    }

    @Override
    public String toString() {
        // A new Gson instance serializes the whole response on each call, including the nested
        // Data object.
        return new Gson().toJson(this);
    }
}
