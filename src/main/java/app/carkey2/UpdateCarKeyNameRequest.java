/*
 * Builds a POST request that renames one car key on the server, sending the hashed device id, the
 * new name, the key id and a protocol type.
 */
package app.carkey2;

import android.content.Context;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.DeviceUtils;

import request.GsonRequest;

import response.BaseResponse;

public class UpdateCarKeyNameRequest extends GsonRequest<BaseResponse> {

    private final Context context;

    public UpdateCarKeyNameRequest(Context context, CardInfo info) {
        super("POST", "api/%s/carKey/updateName", BaseResponse.class);
        this.context=context;
        addParam("deviceId", DeviceUtils.getHashedDeviceId(context, info));
        // A card that is neither BLE nor ICCOA gets no protocolType parameter at all.
        if (info.isBLECarKeyCard()) {
            addParam("protocolType", "BLE");
        } else if (info.isICCOACarKeyCard()) {
            addParam("protocolType", "ICCOA_V2");
        }
        addParam("carKeyName", info.getCardName());
        addParam("keyId", info.getCardId());
    }
}
