/*
 * Fetches one stored value by key and pdl, adding a hashed device id before sending, and reads the
 * reply's data field as a plain string.
 */
package evreza.request;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.DeviceUtils;

import request.GsonRequest;
import response.BaseResponse;

import java.io.IOException;

public class GetKvDataRequest extends GsonRequest<GetKvDataRequest.KvDataResponse> {

    /**
     * Kept only so addExtraParams can compute the hashed device id; the request holds this
     * reference for its whole lifetime.
     */
    private Context context;

    public GetKvDataRequest(Context context, String key, String pdl) {
        super("GET", "api/%s/common/kvdata/get", GetKvDataRequest.KvDataResponse.class);
        this.context = context;
        addParam("pdl", pdl);
        addParam("key", key);
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        String deviceId = DeviceUtils.getHashedDeviceId(context, new CardInfo("DUMMY"));
        addParam("deviceId", deviceId);
    }

    /**
     * data stays null when the reply has no data field.
     */
    public static class KvDataResponse extends BaseResponse {
        @SerializedName("data")
        private String data;

        public String getData() {
            return data;
        }
    }
}
