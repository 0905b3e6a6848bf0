package evreza.response;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.evreza.GenerateSessionInfo;

import response.BaseResponse;

/**
 * A key sharing session the server opened.
 */
public class SessionResponse extends BaseResponse {
    @SerializedName("data")
    private GenerateSessionInfo mData;

    public GenerateSessionInfo getData() {
        return mData;
    }
}
