/*
 * Exposes a clean-SE binder whose three calls report through a CallbackParcelable. One counts the
 * cards to clean and reports the count; one opens the CLEAN_SE activity and hands it the callback;
 * one deactivates SE-activated cards and reports success. Although this is an IntentService, its
 * onHandleIntent does nothing, so all work runs on the binder thread handling each call.
 */
package com.miui.dalmedor.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.miui.dalmedor.entity.CallbackParcelable;
import com.miui.tsmclient.model.CleanSeModel;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MiTsmCleanSeService extends IntentService {

    /**
     * Built once per service instance and returned on every bind.
     */
    private final IBinder binder = new CleanSeBinder().asBinder();

    public MiTsmCleanSeService() {
        super("MiTsmCleanSeService");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // do nothing
    }

    static void dispatchResult(MiTsmCleanSeService service, ServiceResult result, CallbackParcelable callback) {
        service.reportResult(result, callback);
    }

    private void reportResult(ServiceResult result, CallbackParcelable callback) {
        Logger.verbose("onTaskFinished result:" + result.code);

        if (result.isSuccess()) {
            Bundle bundle = new Bundle();
            // A success without data sends an empty bundle. When data is present, data[0] is
            // unboxed as an int, so it must hold an Integer.
            if (result.data != null && result.data.length > 0) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("key_support_nfc", AppEnvironment.isLoggedIn());
                    jsonObject.put("key_card_quantity", (int) result.data[0]);
                } catch (JSONException e) {
                    Logger.verbose("occurs json exception");
                }
                bundle.putString("key_data", jsonObject.toString());
            }
            callback.onSuccess(bundle);
        } else {
            callback.onError(result.code, result.message);
        }
    }

    private class CleanSeBinder extends MiTsmCleanSeService2.Stub {

        @Override
        public void registerListener(CleanSeCallback cleanSeCallback) {
            ServiceResult result = new ServiceResult(0, Integer.valueOf(CleanSeModel.countCardsToClean(getApplicationContext())));
            CallbackParcelable callbackParcelable = new CallbackParcelable(cleanSeCallback);
            dispatchResult(MiTsmCleanSeService.this, result, callbackParcelable);
        }

        @Override
        public void setListener(CleanSeCallback cleanSeCallback) {
            Intent intent = new Intent();
            intent.putExtra("key_response", new CallbackParcelable(cleanSeCallback));
            intent.setPackage("com.miui.dalmedor");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("com.miui.dalmedor.action.CLEAN_SE");
            // Tags the launch with the factoryReset source channel. The callback travels in
            // key_response, so the activity, not this binder, reports the result.
            intent.putExtra("tsm_source_channel", "factoryReset");
            startActivity(intent);
        }

        @Override
        public void unregisterListener(CleanSeCallback cleanSeCallback) {
            DaemonService.deactivateSeActivatedCards(getApplicationContext());
            // The reply is code 0 with no data, so the callback gets an empty bundle once
            // deactivation returns.
            ServiceResult result = new ServiceResult(0);
            CallbackParcelable callbackParcelable = new CallbackParcelable(cleanSeCallback);
            dispatchResult(MiTsmCleanSeService.this, result, callbackParcelable);
        }
    }
}
