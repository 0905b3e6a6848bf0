package tsm.request;

import android.content.Context;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.DeviceUtils;
import response.BaseResponse;
import request.GsonRequest;

import java.io.IOException;

public class SaveKvDataRequest extends GsonRequest<BaseResponse> {

    /**
     * Kept so that addExtraParams can hash the device id later; it stays referenced for as long as
     * the request exists.
     */
    private Context mContext;

    public SaveKvDataRequest(Context context, String pdl, String key, String value) {
        super("POST", "api/%s/common/kvdata/save", BaseResponse.class);
        mContext = context;

        addParam("pdl", pdl);
        addParam("key", key);
        addParam("value", value);
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        addParam("deviceId", DeviceUtils.getHashedDeviceId(mContext, new CardInfo("DUMMY")));
    }
}
