/*
 * Builds a POST request that saves one Bluetooth car key's details on the server. The constructor
 * copies the key id, company, car attributes, key name and art, masked VIN, issue time and issuer
 * package into parameters. addExtraParams, run later, appends the terminal's CPLC only when a user
 * is logged in.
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

public class UploadBleCarKeyInfoRequest extends GsonRequest<BaseResponse> {



    private Context context;

    public UploadBleCarKeyInfoRequest(Context context, BLECarKeyInfo ble) {
        super("POST", "api/%s/carKey/ble/save", BaseResponse.class);
        this.context=context;


        addParam("deviceId", DeviceUtils.getHashedDeviceId(context, ble));
        addParam("bleKeyId", ble.getCardId());
        addParam("companyId", ble.getCompanyId());
        addParam("carName", ble.getCarName());
        addParam("carColor", ble.getCarColor());
        addParam("carModel", ble.getCarModel());
        addParam("carImageUrl", ble.getCarImageUrl());
        // The key name is read from the mCardName field, not through a getter like the other
        // values.
        addParam("carKeyName", ble.mCardName);
        addParam("carKeyArt", ble.getCarKeyFace());
        addParam("maskingVin", ble.getMaskingVin());
        addParam("issueTime", ble.getIssueTime());
        addParam("issuerPackageName", ble.getPackageName());
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            // The CardInfo is used here only to reach getTerminal() for the CPLC read.
            CardInfo c = new CardInfo("DUMMY");
            if (AppEnvironment.checkLoggedIn(context)) {
                addParam("cplc", c.getTerminal().getCPLC());
            }
        } catch (IOException | InterruptedException ie) {
            // Interruptions and I/O errors both surface as one IOException carrying the cause,
            // matching the declared exception.
            throw new IOException("UploadBleCarKeyInfoRequest getExtraParams failed", ie);
        }
    }


}
