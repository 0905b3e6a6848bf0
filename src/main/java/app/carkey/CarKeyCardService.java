/*
 * Runs car-key card operations against a key client and a car-key list service, returning each
 * outcome as a ServiceResult. Installs go through the client's createKey, with prepare refreshing
 * rules and NFC configs first. update picks one of three paths from the card id and the bundle's
 * "operation" value: a filtered key query, a query by key id, or a rename request. Both query
 * paths request "ICCOA_V2" keys and run every returned key through saveKeepActivated, which sets
 * its keep-activated flag from NFC configs and may store a matching preference.
 */
package app.carkey;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;
import com.miui.dalmedor.entity.NfcConfigsResponse;
import com.miui.dalmedor.model.IxroFenRuleManager;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;

import network.RequestManager;

import request.GsonRequest;

import app.carkey2.UpdateCarKeyNameRequest;

import response.BaseResponse;

import network.RequestException;

import app.tsm.operation.BaseCardHandler;

import tsm.request.CarKeyListRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarKeyCardService extends BaseCardHandler<IccoaEvreZaCardClient, ICCOACarKeyCardInfo> {

    @Override
    protected IccoaEvreZaCardClient createOperation() {
        return new IccoaEvreZaCardClient();
    }

    @Override
    public ServiceResult install(Context context, ICCOACarKeyCardInfo iccoaCarKeyCardInfo, Bundle bundle) {
        // Delegates key creation straight to the IccoaEvreZaCardClient held in operation; no rule
        // or config refresh happens here.
        return operation.createKey(context, iccoaCarKeyCardInfo, bundle);
    }

    /**
     * Refreshes fen rules and pulls NFC configs from the server before installing; the fetched
     * configs are discarded here, and only the install result is returned.
     */
    public ServiceResult prepare(Context context, ICCOACarKeyCardInfo cardInfo, Bundle configBundle) {
        IxroFenRuleManager.getInstance().refreshRules();
        NfcConfigsResponse.NfcConfigs.fetchNfcConfigFromServer(context);
        return install(context, cardInfo, configBundle);
    }

    /**
     * Result codes: 0 with the key list on success, 2 when the call returns no response, the
     * server's error code and description on a failed response, and 12 when an IOException is
     * thrown.
     */
    public ServiceResult queryCardInfo(Context context, ICCOACarKeyCardInfo cardInfo, Bundle bundle) {
        ServiceResult result = new ServiceResult(0);
        try {
            Map<String, String> params = new HashMap<String, String>();
            // A null cardInfo sends the request with no key id or OEM id filter.
            if (cardInfo != null) {
                params.put("iccoaV2KeyId", cardInfo.getCardId());
                params.put("iccoaV2VehicleOEMId", cardInfo.getVehicleOEMId());
            }
            CarKeyListRequest request = new CarKeyListRequest(context, "ICCOA_V2", params);
            CarKeyListRequest.CarKeyListResponse response =
                    RequestManager.getInstance(context).newCall(request).execute();
            // Success is read from the request object, not the response; on success the list from
            // response.getData() is used without a null check.
            if (request.isSuccess()) {
                List<ICCOACarKeyCardInfo> list = response.getData().getIccoaKeys();
                for (ICCOACarKeyCardInfo cardInfo1 : list) {
                    saveKeepActivated(context, cardInfo1);
                }
                result.setData(list);
            } else if (response == null) {
                result.code = 2;
            } else {
                result.code = response.getErrorCode();
                result.message = response.getErrorDesc();
            }
        } catch (IOException e) {
            Logger.e("occurs an exception for queryCardInfo", e);
            result.code = 12;
        }
        return result;
    }

    /**
     * Any exception from the client's runAction becomes a new ServiceResult with code 12, and the
     * exception itself is dropped.
     */
    public ServiceResult queryCard(Context context, String cardId, String iccoaVehicleModelVersion) {
        ServiceResult result;
        try {
            result = operation.runAction(context, cardId, iccoaVehicleModelVersion);
        } catch (Exception exception) {
            result = new ServiceResult();
            result.code = 12;
        }
        return result;
    }

    /**
     * Dispatch example: a card id of "" goes to queryCardInfo; a real card id with bundle
     * operation "update" goes to updateCard; a real id with a null bundle or any other operation
     * goes to queryCardList.
     */
    @Override
    public ServiceResult update(Context context, ICCOACarKeyCardInfo cardInfo, Bundle bundle) {
        IxroFenRuleManager.getInstance().refreshRules();
        // cardInfo may be null on this path, and queryCardInfo then queries without filters.
        if (cardInfo == null || TextUtils.isEmpty(cardInfo.getCardId())) {
            return queryCardInfo(context, cardInfo, bundle);
        } else if (bundle == null || !"update".equals(bundle.getString("operation", ""))) {
            return queryCardList(context, cardInfo);
        } else {
            return updateCard(context, cardInfo);
        }
    }

    /**
     * Sends a rename request for the card. The response is stored when the request succeeded or
     * any response came back. A RequestException keeps its status code and message, and any other
     * IOException maps to code 3.
     */
    private ServiceResult updateCard(Context context, ICCOACarKeyCardInfo cardInfo) {
        ServiceResult result = new ServiceResult();
        try {
            GsonRequest<BaseResponse> request = new UpdateCarKeyNameRequest(context, cardInfo);
            BaseResponse response = RequestManager.getInstance(context).newCall(request).execute();
            if (request.isSuccess() || response != null) {
                result.setResult(response);
            }
        } catch (RequestException requestException) {
            Logger.e("updateCard occur exception", requestException);
            result.code = requestException.getStatusCode();
            result.message = requestException.getMessage();
        } catch (IOException ioException) {
            Logger.e("updateCard occur exception", ioException);
            result.code = 3;
        }
        return result;
    }

    /**
     * Queries keys by key id only, unlike queryCardInfo, which also sends the OEM id. Failures map
     * differently too: a RequestException keeps its status code and message, and other
     * IOExceptions map to 2, not 12.
     */
    private ServiceResult queryCardList(Context context, ICCOACarKeyCardInfo cardInfo) {
        ServiceResult result = new ServiceResult(0);
        Map<String, String> map = new HashMap<>();
        map.put("iccoaV2KeyId", cardInfo.getCardId());
        try {
            CarKeyListRequest carKeyListRequest = new CarKeyListRequest(context, "ICCOA_V2", map);
            CarKeyListRequest.CarKeyListResponse response =
                    RequestManager.getInstance(context).newCall(carKeyListRequest).execute();
            if (carKeyListRequest.isSuccess()) {
                List<ICCOACarKeyCardInfo> carKeyCardInfoList = response.getData().getIccoaKeys();
                for (ICCOACarKeyCardInfo cardInfo1 : carKeyCardInfoList) {
                    saveKeepActivated(context, cardInfo1);
                }
                result.setData(carKeyCardInfoList);
            } else if (response == null) {
                result.code = 2;
            } else {
                result.code = response.getErrorCode();
                result.message = response.getErrorDesc();
            }
        } catch (RequestException requestException) {
            Logger.e("InternalIOException when query special card info, ", requestException);
            result.code = requestException.getStatusCode();
            result.message = requestException.getMessage();
        } catch (IOException ioException) {
            Logger.e("IOException when query special card info, ", ioException);
            result.code = 2;
        }
        return result;
    }

    /**
     * Looks up keep-activated for the card's AID, taking configs from the local file first and
     * from the server only when the file gives null. For a kept card with AID "A1", the preference
     * key is KEEP_ACTIVATED_KEY_PREFIX + "A1". It is written with shouldKeepActivated's answer
     * only while it is still false, so once true it is never rewritten here.
     */
    private void saveKeepActivated(Context context, CardInfo cardInfo) {
        if (cardInfo == null) {
            return;
        }
        NfcConfigsResponse.NfcConfigs configs = NfcConfigsResponse.NfcConfigs.createConfigFromFile(context);
        if (configs == null) {
            configs = NfcConfigsResponse.NfcConfigs.fetchNfcConfigFromServer(context);
        }
        cardInfo.setKeepActivated(configs.isKeepActivated(cardInfo.mAid));
        if (cardInfo.isKeepActivated()) {
            String key = PreferenceUtils.KEEP_ACTIVATED_KEY_PREFIX + cardInfo.mAid;
            if (!PreferenceUtils.getBoolean(context, key, false)) {
                PreferenceUtils.putBoolean(context, key, IntentUtils.shouldKeepActivated(context, cardInfo));
            }
        }
    }
}
