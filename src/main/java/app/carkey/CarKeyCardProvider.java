/*
 * Handles car-key cards by querying the server for key lists and passing session work to an
 * EvreZaSessionClient held in the inherited operation field. queryCardInfo is reached through both
 * sync and update. It submits a list request, then for each returned key sets its keep-activated
 * flag; unless the extras set out_operation, it also refreshes the key's RKE data and calls
 * checkUwbState. update with operation "update_rke" skips the list query and only checks and
 * refreshes the given card. Termination and other actions go through the operation's
 * startCccAction; sendTermination packs the key id and the proprietary-data offset and length as
 * JSON.
 */
package app.carkey;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.NfcConfigsResponse;
import com.miui.dalmedor.entity.RKEData;
import com.miui.dalmedor.model.IxroFenRuleManager;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;

import network.RequestManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.tsm.operation.BaseCardHandler;

import tsm.request.CarKeyListRequest;

import evreza.request.GetKvDataRequest;

import card.api.ApiException;

import tsmapi.AccountException;

public class CarKeyCardProvider extends BaseCardHandler<EvreZaSessionClient, CarKeyCardInfo> {
    @Override
    public ServiceResult delete(Context aContext, CarKeyCardInfo aCardInfo, Bundle aExtras) {
        // Deletion goes straight to the operation's terminateCard with the same extras, and no
        // list refresh follows.
        return operation.terminateCard(aContext, aCardInfo, aExtras);
    }

    /**
     * 更新钥匙信息，包括rke数据等。
     */
    private boolean updateRkeData(Context context, CarKeyCardInfo cardInfo) {
        // The key id is used both for the KV request and in the preference name, so the cached
        // list is kept per key; for example, key id K1 is stored under rke_list_from_vehicle_K1.
        String cccKeyId = cardInfo.getKeyId();
        try {
            GetKvDataRequest kvDataRequest = new GetKvDataRequest(context, cccKeyId, "CAR_KEY");
            GetKvDataRequest.KvDataResponse response = RequestManager.getInstance(context).submit(kvDataRequest).getResponse();
            if (kvDataRequest.isSuccess()) {
                String rkeList = response.getData();
                if (!TextUtils.isEmpty(rkeList)) {
                    // The raw list is cached before the RKEData lookup, and functions are merged
                    // into the card only when that data reports isComplete, so an incomplete set
                    // leaves the card's functions unchanged.
                    PreferenceUtils.putString(context, "rke_list_from_vehicle_" + cccKeyId, rkeList);
                    RKEData rkeData = RKEData.get(context, cccKeyId);
                    if (rkeData.isComplete()) {
                        cardInfo.mergeRKEFunctions(rkeData.getAllRKEFunctions());
                    }
                }
            }
            // Returns the request's success even when the data was empty, so true does not mean
            // functions were merged; an IOException yields false.
            return kvDataRequest.isSuccess();
        } catch (IOException e) {
            Logger.logException("update rke data error", e);
        }
        return false;
    }

    private void applyKeepActivated(Context context, CardInfo cardInfo) {
        if (cardInfo == null) {
            return;
        }
        // The config read from file is preferred, and the server is asked only when the file gives
        // null.
        NfcConfigsResponse.NfcConfigs nfcConfigs = NfcConfigsResponse.NfcConfigs.createConfigFromFile(context);
        if (nfcConfigs == null) {
            nfcConfigs = NfcConfigsResponse.NfcConfigs.fetchNfcConfigFromServer(context);
        }
        cardInfo.setKeepActivated(nfcConfigs.isKeepActivated(cardInfo.mAid));
        if (cardInfo.isKeepActivated()) {
            String actionKey = PreferenceUtils.KEEP_ACTIVATED_PREFIX + cardInfo.mAid;
            // The per-AID preference is written only while it reads false, so once it holds true
            // this method leaves it alone.
            if (!PreferenceUtils.getBoolean(context, actionKey, false)) {
                PreferenceUtils.putBoolean(context, actionKey, IntentUtils.isKeyActivated(context, cardInfo));
            }
        }
    }

    /**
     * Lets the IOException from checkUwbState reach callers, which turn it into code 11.
     */
    private void prepareCarKey(Context context, CarKeyCardInfo cardInfo) throws IOException {
        operation.checkUwbState(context, cardInfo);
    }

    /**
     * Queries the car key list from the server and refreshes each key's local state.
     */
    public ServiceResult queryCardInfo(Context aContext, CarKeyCardInfo aCardInfo, Bundle aExtras) {
        // Starts as code 0 with no data, and each failure branch overwrites the code.
        ServiceResult result = new ServiceResult(0);
        try {
            Map<String, String> params = new HashMap();
            // The card id is sent under the cccKeyId parameter, together with the vehicle OEM and
            // brand ids.
            params.put("cccKeyId", aCardInfo.getCardId());
            params.put("cccVehicleOEMId", aCardInfo.getVehicleOEMId());
            params.put("cccVehicleBrandId", aCardInfo.getVehicleBrandId());
            RequestManager apiProvider = RequestManager.getInstance(aContext);
            CarKeyListRequest listRequest = new CarKeyListRequest(aContext, "CCC", params);
            CarKeyListRequest.CarKeyListResponse listResponse = apiProvider.submit(listRequest).getResponse();
            if (listRequest.isSuccess()) {
                List<CarKeyCardInfo> carKeyCardInfoList = listResponse.getData().getCccKeys();
                for (CarKeyCardInfo kickerCarKeyInfo : carKeyCardInfoList) {
                    applyKeepActivated(aContext, kickerCarKeyInfo);
                    // When the out_operation extra is true, only the keep-activated flag is
                    // refreshed and the RKE and UWB steps are skipped; a null Bundle counts as
                    // false.
                    if (aExtras == null || !aExtras.getBoolean("out_operation", false)) {
                        // The boolean from updateRkeData is ignored, so an RKE failure does not
                        // fail the query.
                        updateRkeData(aContext, kickerCarKeyInfo);
                        try {
                            prepareCarKey(aContext, kickerCarKeyInfo);
                        } catch (IOException e) {
                            // An IOException from checkUwbState on any key aborts the whole query
                            // with code 11 and no data, even though earlier keys in the list were
                            // already updated in place.
                            result.code = 11;
                            return result;
                        }
                    }
                }
                // The whole list becomes the result data with code 0, so an empty list is still a
                // success.
                result.setData(carKeyCardInfoList);
            } else if (listResponse == null) {
                result.code = 2;
            } else {
                result.code = listResponse.getErrorCode();
                result.message = listResponse.getErrorDesc();
            }
        } catch (IOException e2) {
            Logger.logException("occurs an exception for queryCardInfo", e2);
            // An IOException from the list request itself gives code 12, which keeps it apart from
            // the per-key code 11.
            result.code = 12;
        }
        return result;
    }

    /** Reads the keys again from the server: those the card names, or all when it names none. */
    @Override
    public ServiceResult sync(Context aContext, CarKeyCardInfo aCardInfo, Bundle aExtras) {
        return queryCardInfo(aContext, aCardInfo, aExtras);
    }

    @Override
    protected EvreZaSessionClient createOperation() {
        return new EvreZaSessionClient();
    }

    /**
     * Starts the CCC terminate-key action for the given key.
     */
    public ServiceResult sendTermination(Context aContext, CarKeyCardInfo aCarKeyCardInfo, int start, int length) {
        // Without an exception, the result from startCccAction is returned as is; each catch sets
        // the code on the default result instead.
        ServiceResult serviceResult = new ServiceResult();
        try {
            Map<String, Object> terminationParams = new HashMap();
            terminationParams.put("keyId", aCarKeyCardInfo.getKeyId());
            // start and length go into the JSON unchanged; for example, 0 and 16 give
            // vehicleOEMProprietaryDataOffset 0 and vehicleOEMProprietaryDataLength 16.
            terminationParams.put("vehicleOEMProprietaryDataOffset", start);
            terminationParams.put("vehicleOEMProprietaryDataLength", length);
            serviceResult = operation.startCccAction(aContext, "CCC_TERMINATE_KEY", aCarKeyCardInfo, new Gson().toJson(terminationParams));
        } catch (AccountException e) {
            Logger.logException("occurs an exception for sendTermination", e);
            serviceResult.code = e.getErrorCode();
        } catch (ApiException e2) {
            Logger.logException("occurs an exception for sendTermination", e2);
            serviceResult.code = e2.mErrorCode;
        } catch (InterruptedException ie) {
            Logger.logException("occurs an exception for sendTermination", ie);
            serviceResult.code = 11;
            // Restores the interrupt flag after catching InterruptedException so callers can still
            // see the interruption.
            Thread.currentThread().interrupt();
        }
        return serviceResult;
    }

    /**
     * Starts the given CCC action for the key.
     */
    public ServiceResult sendRequest(Context aContext, String aActionName, CarKeyCardInfo aCarKeyCardInfo, String aParams) throws AccountException, ApiException, InterruptedException {
        // Unlike sendTermination, this lets all three exceptions reach the caller.
        return operation.startCccAction(aContext, aActionName, aCarKeyCardInfo, aParams);
    }

    @Override
    public ServiceResult update(Context aContext, CarKeyCardInfo aCardInfo, Bundle aExtras) {
        // No extras, or any operation value other than update_rke, resets the IxroFenRuleManager
        // singleton and runs a full list query.
        if (aExtras == null || !TextUtils.equals(aExtras.getString("operation"), "update_rke")) {
            IxroFenRuleManager.getInstance().reset();
            return queryCardInfo(aContext, aCardInfo, aExtras);
        }
        try {
            // For update_rke the check runs first, so an IOException returns 11 before any RKE
            // data is fetched.
            prepareCarKey(aContext, aCardInfo);
        } catch (IOException e) {
            return new ServiceResult(11);
        }
        // Code 0 when the KV request succeeded, -1 otherwise.
        return new ServiceResult(updateRkeData(aContext, aCardInfo) ? 0 : -1);
    }
}
