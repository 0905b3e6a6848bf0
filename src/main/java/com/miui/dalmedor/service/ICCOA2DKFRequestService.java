/*
 * Exposes an IPC binder that a digital key framework calls with a numeric request type and a JSON
 * string, and answers each handled call with a DkfResult rendered as a string. exchangeText routes
 * each known type to one handler. Most handlers first check network availability, parse the JSON,
 * then call a remote API, card service or request manager, and map the outcome onto a DkfResult
 * code. Malformed or incomplete JSON maps to 20000, a missing network to 20012, and most backend
 * failures to 36001 with the backend code carried alongside. The binder holds only the application
 * context, so handlers share no mutable state and can be called in any order.
 */
package com.miui.dalmedor.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import tsmapi.AccountException;

import card.api.ApiException;

import app.carkey.CarKeyCardService;
import app.carkey.EvreZaRemoteApi;
import app.carkey.IccoaEvreZaCardClient;

import com.miui.dalmedor.entity.CardGroupType;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.worker.UploadCarKeyStatusWorker;

import evreza.request.NotifyEventRequest;

import app.remote.DkfResult;

import dkf.ipc.IccoaRequestService;

import network.RequestException;

import response.BaseResponse;

import network.RequestManager;
import network.RpcResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICCOA2DKFRequestService extends Service {

    private static final String TAG = "ICCOA2-EvreZa-Service";

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        Logger.info(TAG, "onBind");
        // Each bind creates a fresh binder holding the application context; the binder keeps no
        // other state, so separate instances behave alike.
        return new EvreZaBinder(this.getApplicationContext()).asBinder();
    }

    private static class EvreZaBinder extends IccoaRequestService.IccoaRequestStub {

        private final Context context;

        EvreZaBinder(Context context) {
            this.context = context;
        }

        /**
         * Returns null for any request type not listed, so callers must treat null as an
         * unsupported request rather than as a DkfResult string. For example, type 4107 reaches
         * notifyKeyStatus, while type 4103 falls to the default branch.
         */
        @Override
        public String exchangeText(int requestType, String param) throws RemoteException {
            switch (requestType) {
                case 4107: {
                    return notifyKeyStatus(param);
                }
                case 4097: {
                    return createCarKey(param);
                }
                case 4098: {
                    return getDigitalKeys(param);
                }
                case 4101: {
                    return shareEvreZa(param);
                }
                case 4102: {
                    return confirmEvreZa(param);
                }
                case 4100: {
                    return reportKey(param);
                }
                default:
                    Logger.warn(TAG, "dkfRequest unknown type");
                    return null;
            }
        }

        /**
         * Forwards a key event to the server. A null param leaves keyId and eventType empty, so it
         * falls through to the 20000 reply below instead of throwing.
         */
        private String notifyKeyStatus(String param) {
            Logger.info(TAG, "notify mi digital key status");
            Logger.verbose("notify mi digital key status with params " + param);
            if (!NetworkUtils.isNetworkAvailable(context)) {
                return new DkfResult(20012).toString();
            }

            // Starts at 20012 so that an IOException from execute, which changes neither code nor
            // message, is reported with this code and null data.
            int dkfErrorCode = 20012;
            String dkfErrorMsg = "";
            DkfResult data = null;
            String keyId = "";
            String eventType = "";

            if (param != null) {
                try {
                    JSONObject params = new JSONObject(param);
                    keyId = params.optString("keyId");
                    eventType = params.optString("eventType");
                } catch (JSONException e) {
                    Logger.error(TAG, "parse params to notify key status ", e);
                    return new DkfResult(20000, "", "").toString();
                }
            }

            // optString returns an empty string for an absent key, so a JSON object missing either
            // field ends here with 20000.
            if (TextUtils.isEmpty(keyId) || TextUtils.isEmpty(eventType)) {
                return new DkfResult(20000, "", "").toString();
            }

            try {
                NotifyEventRequest request = new NotifyEventRequest(keyId, eventType);
                RpcResult rpcResult = RequestManager.getInstance(context).execute(request);
                if (rpcResult.isSuccess()) {
                    return new DkfResult(0, "", "").toString();
                } else {
                    BaseResponse response = (BaseResponse) rpcResult.getResponse();
                    // On failure the backend code is nested in data as its own DkfResult. That
                    // code is the response's error code when a BaseResponse came back, otherwise
                    // the RPC result code. The outer result always carries 36001.
                    data = new DkfResult(response == null ? rpcResult.getCode() : response.getErrorCode());
                    if (response != null) {
                        dkfErrorMsg = response.getErrorDesc();
                    }
                    dkfErrorCode = 36001;
                }
            } catch (RequestException e) {
                Logger.logError("notify mi car key status, error ", e);
                // Request failures map to 35008 with an empty message and null data.
                dkfErrorCode = 35008;
            } catch (IOException e) {
                Logger.logError("notify mi car key status ", e);
            }
            return new DkfResult(dkfErrorCode, dkfErrorMsg, data).toString();
        }

        /**
         * Provisions a car key through CarKeyCardService. The caller's JSON is extended with the
         * device fid and Build.MODEL, then handed over as the extra_data string of the bundle.
         */
        private String createCarKey(String param) {
            Logger.info(TAG, "create iccoa car key by nfc");
            Logger.verbose("create iccoa car key by nfc with params " + param);
            if (!NetworkUtils.isNetworkAvailable(context)) {
                return new DkfResult(20012).toString();
            }

            Bundle extras = new Bundle();
            try {
                JSONObject params = new JSONObject(param);
                params.put("fid", IntentUtils.getFid(context));
                params.put("certifiedDeviceModel", Build.MODEL);
                extras.putString("extra_data", params.toString());
            } catch (JSONException e) {
                Logger.logError("parse params for creating key", e);
                return new DkfResult(20000, "", "").toString();
            }
            CarKeyCardService carService = new CarKeyCardService();
            ServiceResult service = carService.prepare(context, new ICCOACarKeyCardInfo(), extras);
            if (service.isSuccess() && service.data != null && service.data.length > 0) {
                // Cards are refreshed only when prepare succeeded and returned a payload. The
                // first data element becomes the DkfResult data, under the service's own success
                // code.
                CardInfoManager.getInstance(context).updateCards(CardGroupType.ICCOACARKEY);
                return new DkfResult(service.code, "", service.data[0]).toString();
            } else {
                // Failures return 36001, a message that ErrorMessages resolves from the service
                // code and message, and the raw service code as data.
                return new DkfResult(36001, ErrorMessages.getErrorMessage(context, service.code, service.message), service.code).toString();
            }
        }

        /**
         * Lists issued ICCOA_V2 keys. A non-empty vehicleOEMId is sent as the iccoaV2VehicleOEMId
         * query parameter; otherwise the query map stays empty.
         */
        private String getDigitalKeys(String params) {
            Logger.info(TAG, "get digital key by nfc");
            Logger.verbose("get digital key by nfc with params " + params);
            if (!NetworkUtils.isNetworkAvailable(context)) {
                return new DkfResult(20012).toString();
            }

            String oemId = "";
            if (params != null) {
                try {
                    JSONObject paramsJsonObject = new JSONObject(params);
                    oemId = paramsJsonObject.optString("vehicleOEMId");
                } catch (JSONException e) {
                    Logger.error(TAG, "parse params for getting issued key", e);
                    return new DkfResult(20000, "", "").toString();
                }
            }

            Map<String, String> requestQueryMaps = new HashMap<>();
            if (!TextUtils.isEmpty(oemId)) {
                requestQueryMaps.put("iccoaV2VehicleOEMId", oemId);
            }

            EvreZaRemoteApi api = new EvreZaRemoteApi();
            ServiceResult getKeyResult = api.getEvreZaList(context, requestQueryMaps, "ICCOA_V2");
            if (getKeyResult.isSuccess()) {
                // A success without data still answers with an empty JSON array, so on success the
                // caller always receives an array.
                JSONArray array = new JSONArray();
                if (getKeyResult.data != null && getKeyResult.data.length > 0) {
                    // data[0] is expected to hold a List of ICCOACarKeyCardInfo; each entry is
                    // serialized into the array in list order.
                    List<ICCOACarKeyCardInfo> keyList = (List<ICCOACarKeyCardInfo>) getKeyResult.data[0];
                    for (ICCOACarKeyCardInfo keyItem : keyList) {
                        array.put(keyItem.serialize());
                    }
                }
                return new DkfResult(getKeyResult.code, getKeyResult.message, array).toString();
            } else {
                return new DkfResult(36001, getKeyResult.message, getKeyResult.code).toString();
            }
        }

        private String shareEvreZa(String param) {
            Logger.info(TAG, "share digital key by nfc");
            Logger.verbose("share digital key by nfc with params " + param);
            if (!NetworkUtils.isNetworkAvailable(context)) {
                return new DkfResult(20012).toString();
            }

            try {
                JSONObject params = new JSONObject(param);
                // extraData arrives as a JSON string inside the params. An absent field defaults
                // to an empty object, so the lookups below return defaults instead of failing.
                JSONObject extraData = new JSONObject(params.optString("extraData", "{}"));
                int sourceType = extraData.optInt("sourceType");
                // The wallet share is chosen only when extraData contains sourceType and its value
                // is at most 3. {"sourceType":2} picks the wallet action with receiverType 2, and
                // {"sourceType":5} picks the plain share. A missing key reads as optInt's 0, but
                // has() is false, so it also picks the plain share.
                boolean sharedInWallet = extraData.has("sourceType") && sourceType <= 3;
                if (sharedInWallet) {
                    params.put("sharedAccountIdHash", extraData.optString("sharedAccountIdHash"));
                    params.put("receiverType", sourceType);
                }
                IccoaEvreZaCardClient client = new IccoaEvreZaCardClient();
                ServiceResult result = client.runAction(context, sharedInWallet ? "ICCOA_V2_SHARE_KEY_IN_WALLET" : "ICCOA_V2_SHARE_KEY", params.toString());
                if (result.isSuccess() && result.data != null && result.data.length > 0) {
                    return new DkfResult(result.code, "", result.data[0]).toString();
                } else {
                    return new DkfResult(36001, result.message, result.code).toString();
                }
            } catch (AccountException e) {
                Logger.error(TAG, "share digital key by nfc", e);
                return new DkfResult(36001, e.getMessage(), e.getErrorCode()).toString();
            } catch (ApiException e) {
                Logger.error(TAG, "share digital key by nfc", e);
                return new DkfResult(36001, e.mErrorMsg, e.mErrorCode).toString();
            } catch (JSONException e) {
                Logger.error(TAG, "share digital key by nfc", e);
                return new DkfResult(20000, "", "").toString();
            }
        }

        /**
         * Confirms a shared key. Like createCarKey, it adds fid and the device model to the
         * request. It picks the wallet confirmation only when sourceType equals 1; a missing
         * sourceType reads as 0 and selects the plain confirmation.
         */
        private String confirmEvreZa(String param) {
            Logger.info(TAG, "confirm digital key by nfc");
            Logger.verbose("confirm digital key by nfc with params " + param);
            if (!NetworkUtils.isNetworkAvailable(context)) {
                return new DkfResult(20012).toString();
            }

            try {
                JSONObject params = new JSONObject(param);
                params.put("fid", IntentUtils.getFid(context));
                params.put("certifiedDeviceModel", Build.MODEL);
                JSONObject extraData = new JSONObject(params.optString("extraData", "{}"));
                int sourceType = extraData.optInt("sourceType");
                IccoaEvreZaCardClient client = new IccoaEvreZaCardClient();
                ServiceResult result = client.runAction(context, sourceType == 1 ? "ICCOA_V2_CONFIRM_KEY_SHARING_IN_WALLET" : "ICCOA_V2_CONFIRM_KEY_SHARING", params.toString());
                if (result.isSuccess() && result.data != null && result.data.length > 0) {
                    return new DkfResult(result.code, "", result.data[0]).toString();
                } else {
                    return new DkfResult(36001, result.message, result.code).toString();
                }
            } catch (AccountException e) {
                Logger.error(TAG, "confirm digital key by nfc", e);
                return new DkfResult(36001, e.getMessage(), e.getErrorCode()).toString();
            } catch (ApiException e) {
                Logger.error(TAG, "confirm digital key by nfc", e);
                return new DkfResult(36001, e.mErrorMsg, e.mErrorCode).toString();
            } catch (JSONException e) {
                Logger.error(TAG, "confirm digital key by nfc", e);
                return new DkfResult(20000, "", "").toString();
            }
        }

        /**
         * Queues a status upload instead of awaiting one. When keyId and dkAttestation are both
         * non-empty, it enqueues UploadCarKeyStatusWorker for ICCOA_V2 and returns 0 as soon as
         * the enqueue call returns, without waiting for any upload result. No network check is
         * made here.
         */
        private String reportKey(String param) {
            try {
                JSONObject params = new JSONObject(param);
                if (!TextUtils.isEmpty(params.optString("keyId")) && !TextUtils.isEmpty(params.optString("dkAttestation"))) {
                    UploadCarKeyStatusWorker.enqueueCarKeyStatusUpload(context, params.optString("keyId"), "ICCOA_V2", params.optString("dkAttestation"));
                    return new DkfResult(0).toString();
                } else {
                    return new DkfResult(20000, "", "").toString();
                }
            } catch (JSONException e) {
                Logger.error(TAG, "parse params for reporting key", e);
                return new DkfResult(20000, "", "").toString();
            }
        }
    }
}
