/*
 * Gson model for a reply holding a QR code string at data.qrCode. getData flattens the reply to
 * that string, and both classes print themselves as JSON in toString.
 */
package app.net.response;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class QrCodeResponse extends response.BaseResponse {

    @SerializedName("data")
    private QrCodeData data;

    /**
     * Returns an empty string when data is missing, but null when data exists without a qrCode.
     */
    public String getData() {
        return data != null ? data.getQrCode() : "";
    }

    private static class QrCodeData {

        @SerializedName("qrCode")
        private String qrCode;

        public String getQrCode() {
            return qrCode;
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
