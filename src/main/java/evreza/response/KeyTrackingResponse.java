package evreza.response;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.evreza.KeyTrackingInfo;

import response.BaseResponse;

/**
 * The key tracking server's answer for a registered key.
 */
public class KeyTrackingResponse extends BaseResponse {
    @SerializedName("data")
    private KeyTrackingInfo mData;

    public KeyTrackingInfo getData() {
        return mData;
    }

    @Override
    public String toString() {
        return "KeyTrackingResponse{errCode=" + mErrorCode + ", data=" + mData + "}";
    }
}
