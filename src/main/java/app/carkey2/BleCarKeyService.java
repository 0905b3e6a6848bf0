package app.carkey2;

import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.util.Logger;
import com.miui.tsmclient.entity.BLECarKeyInfo;
import com.miui.tsmclient.model.ServiceResult;

import java.io.IOException;

import app.tsm.operation.BaseCardHandler;
import network.RequestManager;
import request.GsonRequest;
import response.BaseResponse;

/**
 * Handler for the BLE car keys another app issues (they live in that app and the phone's BLE
 * service, not on the secure element): the server keeps them for the account. Install saves the
 * key, delete removes it (one key, or every key of its app), update with operation "update" sends
 * its new name.
 */
public class BleCarKeyService extends BaseCardHandler<Void, BLECarKeyInfo> {

    @Override
    protected Void createOperation() {
        return null;
    }

    @Override
    public ServiceResult install(Context context, BLECarKeyInfo cardInfo, Bundle bundle) {
        return send(context, new UploadBleCarKeyInfoRequest(context, cardInfo));
    }

    @Override
    public ServiceResult delete(Context context, BLECarKeyInfo cardInfo, Bundle bundle) {
        return send(context, new DeleteBleCarKeyInfoRequest(context, cardInfo));
    }

    @Override
    public ServiceResult update(Context context, BLECarKeyInfo cardInfo, Bundle bundle) {
        if (bundle == null || !"update".equals(bundle.getString("operation", ""))) {
            return notSupported("update");
        }
        return send(context, new UpdateCarKeyNameRequest(context, cardInfo));
    }

    /** The server's answer to the request: its code and description; 2 when it sent none. */
    private ServiceResult send(Context context, GsonRequest<BaseResponse> request) {
        ServiceResult result = new ServiceResult(2);
        try {
            BaseResponse response = RequestManager.getInstance(context).newCall(request).execute();
            if (response != null) {
                result.setResult(response);
            }
        } catch (IOException e) {
            Logger.e("BLE car key request failed", e);
        }
        return result;
    }
}
