/*
 * Builds a POST request asking the server to delete Bluetooth car key records for this device,
 * either one key by id or every key of one issuer package. The constructor fixes the parameters,
 * and addExtraParams, run later, adds the terminal's CPLC only when a user is logged in.
 */
package app.carkey2;

import android.content.Context;

import com.miui.tsmclient.entity.BLECarKeyInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.DeviceUtils;

import request.GsonRequest;

import response.BaseResponse;

import java.io.IOException;

public class DeleteBleCarKeyInfoRequest extends GsonRequest<BaseResponse> {


    private Context context;

    public DeleteBleCarKeyInfoRequest(Context context, BLECarKeyInfo ble) {
        super("POST", "api/%s/carKey/ble/delete", BaseResponse.class);
        this.context=context;
        addParam("deviceId", DeviceUtils.getHashedDeviceId(context, ble));
        // A card id of "ALL" switches to deleting by issuer package name, and no bleKeyId is sent.
        if ("ALL".equals(ble.getCardId())) {
            addParam("issuerPackageName", ble.getPackageName());
            addParam("deleteType", "PACKAGE_NAME");
            return;
        }
        addParam("bleKeyId", ble.getCardId());
        addParam("deleteType", "KEY_ID");
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            CardInfo c = new CardInfo("DUMMY");
            if (AppEnvironment.checkLoggedIn(context)) {
                addParam("cplc", c.getTerminal().getCPLC());
            }
        } catch (IOException | InterruptedException e) {
            // Both failure kinds come out as one IOException that keeps the cause, to fit the
            // overridden signature.
            throw new IOException("DeleteBleCarKeyInfoRequest getExtraParams failed", e);
        }
    }
}
