/*
 * Calls the ICCOA v2 server endpoints used during a key action. startAction asks the server to
 * begin an action and returns its first APDU command and session id. processSeResponse then sends
 * the secure element's answers for that session and gets back the next command. Both serialize a
 * protobuf message, send it as Base64 in the req parameter with the account's user id through
 * executeRequest, and parse the Base64 protobuf reply. API and parse failures are rethrown as
 * AccountException. reportKeyStatusActivate separately submits a key status report through
 * RequestManager.
 */
package app.carkey;

import android.content.Context;

import card.api.ApiException;
import card.api.ApiRequest;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.Logger;
import com.dalmedor.smartcard.Coder;

import network.RequestManager;

import evreza.request.ActivateKeyRequest;

import response.BaseResponse;

import tsmapi.AccountException;

import network.RequestException;

import auth.Account2;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class IccoaApduClient extends EvreZaRemoteApi {

    public TsmRpcModels.TsmAPDUCommand processSeResponse(Context context, TsmRpcModels.TsmSessionInfo sessionInfo, List<TsmRpcModels.SeAPDUResponseItem> seApduResponses) throws AccountException {
        // A null session fails with AccountException code 1 before any request is built.
        Account2 account = getAccount(context);
        if (sessionInfo == null) {
            Logger.warn("failed to process se response, session info is null");
            throw new AccountException(1);
        } else {
            // The session id ties these answers to the session opened by startAction, and all
            // items go in one message in list order.
            TsmRpcModels.SeAPDUResponse seApduResponse = TsmRpcModels.SeAPDUResponse.newBuilder().setSessionId(sessionInfo.getSessionId()).addAllResponse(seApduResponses).build();
            ApiRequest request = ApiRequest.RequestBuilder.create(account, "api/%s/iccoa/v2/se/processSeResponse", ApiRequest.ResponseFormat.protobuf).addParam("userId", account.getUserId()).addParam("req", Coder.encodeBase64Coder(seApduResponse.toByteArray())).build();

            try {
                String response = this.executeRequest(context, account, request);
                // The reply is Base64 of a serialized TsmAPDUCommand; a body that does not parse
                // surfaces as AccountException 16.
                return TsmRpcModels.TsmAPDUCommand.parseFrom(Coder.decodeBase64ToByteArray(response));
            } catch (ApiException e) {
                Logger.logException("processICCOASeResponse failed, code: " + e.mErrorCode + ", msg: " + e.mErrorMsg, e);
                // The API error code and message are carried unchanged into the AccountException.
                throw new AccountException(e.mErrorCode, e.mErrorMsg);
            } catch (InvalidProtocolBufferException ex) {
                Logger.logException("processICCOASeResponse failed", ex);
                throw new AccountException(16);
            }
        }
    }

    public BaseResponse reportKeyStatusActivate(Context context, String keyId, String keyState) {
        // Starts as an empty response so that both catch branches have an object to stamp an error
        // code on.
        BaseResponse response = new BaseResponse();

        try {
            ActivateKeyRequest request = new ActivateKeyRequest(keyId, keyState);
            RequestManager apiProvider = RequestManager.getInstance(context);
            // On a normal return the server response replaces the empty one, including any error
            // state it carries.
            response = apiProvider.submit(request).getResponse();
        } catch (RequestException e) {
            Logger.logException("reportKeyStatusActivate InternalIOException, ", e);
            // A RequestException maps to 14, and any other IOException to 2.
            response.setErrorCode(14);
        } catch (IOException e) {
            Logger.logException("reportKeyStatusActivate IOException, ", e);
            response.setErrorCode(2);
        }

        return response;
    }

    public TsmRpcModels.TsmStartActionResponse startAction(Context context, CardInfo cardInfo, TsmRpcModels.ActionName actionName, String actionData) throws ApiException, AccountException {
        Account2 account = getAccount(context);
        // The card's CPLC hex string is turned into bytes for SeInfo, and the device id sent is
        // the hashed one.
        String cplc = this.getCplc(cardInfo);
        String DeviceID = DeviceUtils.getHashedDeviceId(context, null);
        // Language is sent as language_country; for example, an English US locale gives en_US.
        TsmRpcModels.DeviceInfo deviceInfo = TsmRpcModels.DeviceInfo.newBuilder().setDeviceModel(IntentUtils.getDeviceModel(cardInfo)).setLang(Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry()).setMiuiSystemVersion(IntentUtils.getMiuiSystemVersion()).setMiuiRomType(IntentUtils.getMiuiRomType(null)).setDalmedorVersionCode(IntentUtils.getAppVersionCode(context)).build();
        TsmRpcModels.SeInfo seInfo = TsmRpcModels.SeInfo.newBuilder().setCplc(ByteString.copyFrom(Coder.hexStringToBytes(cplc))).setDeviceType(IntentUtils.getDeviceModel(cardInfo)).setDeviceId(DeviceID).setActionSource(TsmRpcModels.ActionSource.APP_CLIENT).setDeviceInfo(deviceInfo).build();
        // actionData is passed through unchanged as the params string of the start request.
        TsmRpcModels.TsmStartActionInfo startActionInfo = TsmRpcModels.TsmStartActionInfo.newBuilder().setSeInfo(seInfo).setActionName(actionName).setParams(actionData).build();
        ApiRequest request = ApiRequest.RequestBuilder.create(account, "api/%s/iccoa/v2/se/startAction", ApiRequest.ResponseFormat.protobuf).addParam("userId", account.getUserId()).addParam("req", Coder.encodeBase64Coder(startActionInfo.toByteArray())).build();

        try {
            String response = this.executeRequest(context, account, request);
            // The reply is decoded the same way as in processSeResponse, and a bad body again
            // gives AccountException 16.
            return TsmRpcModels.TsmStartActionResponse.parseFrom(Coder.decodeBase64ToByteArray(response));
        } catch (ApiException e) {
            Logger.logException("startICCOAEvreZaAction failed, code: " + e.mErrorCode + ", msg: " + e.mErrorMsg, e);
            throw new AccountException(e.mErrorCode, e.mErrorMsg);
        } catch (InvalidProtocolBufferException ex) {
            Logger.logException("startICCOAEvreZaAction failed", ex);
            throw new AccountException(16);
        }
    }

}
