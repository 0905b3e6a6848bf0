/*
 * Wraps the car-key backend calls used for digital key sharing, mailboxes, sessions, key lists and
 * CCC secure-element actions. Most methods build one request, run it synchronously through the
 * shared RequestManager and turn IO failures into a null result or a response carrying an error
 * code. The mailbox create, update, delete and query calls make at most two attempts, pausing two
 * seconds after a failure. The CCC methods instead go through the inherited account-based
 * executeRequest path, send Base64-encoded protobuf payloads, and convert ApiException or parse
 * failures into AccountException.
 */
package app.carkey;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.tsmclient.entity.evreza.CarKeyList;
import com.miui.dalmedor.entity.evreza.CertificateInfo;
import com.miui.tsmclient.entity.evreza.NotificationTokenInfo;
import com.miui.dalmedor.entity.evreza.ProductList;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.seitsm.BaseTsmApi;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.LogUtil;
import com.dalmedor.smartcard.Coder;

import auth.Account2;

import card.api.ApiException;
import card.api.ApiRequest;

import response.BaseResponse;

import evreza.request.ActivateKeyRequest;
import evreza.request.CancelSessionRequest;
import evreza.request.CarKeyProductsRequest;
import evreza.request.CertificateRequest;
import evreza.request.CreateMailboxRequest;
import evreza.request.DeleteMailboxRequest;
import evreza.request.DeleteShareInvitationRequest;
import evreza.request.GenerateSessionRequest;
import evreza.request.GetMailboxConfigurationRequest;
import evreza.request.GetNotificationTokenRequest;
import evreza.request.KeyTrackingRequest;
import evreza.request.PatchMailboxRequest;
import evreza.request.PolicyRequest;
import evreza.request.PostMailboxRequest;
import evreza.request.PutMailboxRequest;
import evreza.request.RedeemSessionRequest;
import evreza.request.ReportTrackResultRequest;
import evreza.request.TerminateShareKeyRequest;
import evreza.request.UpdateShareInvitationRequest;

import evreza.response.CertificatesResponse;
import evreza.response.CreateMailboxResponse;
import evreza.response.KeyTrackingResponse;
import evreza.response.MailboxConfigResponse;
import evreza.response.MailboxIdentifier;
import evreza.response.NotificationTokenResponse;
import evreza.response.PolicyInfoResponse;
import evreza.response.ProductInfoResponse;
import evreza.response.QueryMailboxResponse;
import evreza.response.SessionResponse;
import evreza.response.UpdateMailboxResponse;

import tsmapi.AccountException;

import network.RequestManager;
import network.RpcResult;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import request.GsonRequest;

import tsm.request.CarKeyListRequest;

public class EvreZaRemoteApi extends BaseTsmApi {
    /**
     * Returns the server's redeem response, or null if the request throws IOException; callers
     * must handle null.
     */
    public BaseResponse redeemSession(Context ctx, String keyId, String vehicleId, String accessToken) {
        BaseResponse redeemSessionResponse = null;
        try {
            RedeemSessionRequest request = new RedeemSessionRequest(keyId, vehicleId, accessToken);

            redeemSessionResponse = RequestManager.getInstance(ctx).execute(request).getData();
        } catch (IOException e) {
            LogUtil.e("redeemSession IOException, " + e);
        }
        return redeemSessionResponse;
    }

    /**
     * The code is read from the RpcResult without unwrapping its data, so even a failed call
     * yields a response object; only an exception thrown while building or running the request
     * yields null.
     */
    public BaseResponse relinquishMailbox(Context context, String mailboxId, String vehicleId) {
        BaseResponse res = null;
        // A fresh random id is created for each call and sent with the patch request.
        String requestId = UUID.randomUUID().toString();
        try {
            PatchMailboxRequest request = new PatchMailboxRequest(mailboxId, vehicleId, requestId);
            RpcResult result = RequestManager.getInstance(context).execute(request);
            res = new BaseResponse();
            res.setErrorCode(result.getErrorCode());
        } catch (Exception e) {
            LogUtil.e("occurs an exception for relinquishMailbox");
        }
        return res;
    }

    /**
     * The response starts out non-null, so callers always get an object back; on IOException its
     * error code is set to 12.
     */
    public BaseResponse reportTrackResult(Context ctx, String statusData, int trackResult, String keyId) {
        BaseResponse baseResponse = new BaseResponse();
        try {
            ReportTrackResultRequest request = new ReportTrackResultRequest(statusData, trackResult, keyId);
            baseResponse = RequestManager.getInstance(ctx).execute(request).getData();
        } catch (IOException e) {
            LogUtil.e("occurs an exception for reportTrackResult", e);
            baseResponse.setErrorCode(12);
        }
        return baseResponse;
    }

    /**
     * The builder is built and its params are filled in before execution. On success the typed
     * data replaces the placeholder response; otherwise the placeholder carries the result's error
     * code.
     */
    public KeyTrackingResponse sendKeyTracking(Context ctx, KeyTrackingRequest.KeyTrackingBuilder builder) {
        LogUtil.d("sendKeyTracking");
        KeyTrackingResponse keyTrackingResponse = new KeyTrackingResponse();
        try {
            KeyTrackingRequest request = builder.build();
            request.putParams();
            RpcResult result = RequestManager.getInstance(ctx).execute(request);
            if (result.hasResult()) {
                keyTrackingResponse = (KeyTrackingResponse) result.getData();
            } else {
                keyTrackingResponse.setErrorCode(result.getErrorCode());
            }
            LogUtil.i("sendKeyTracking responseInfo " + keyTrackingResponse);
        } catch (SocketTimeoutException e) {
            keyTrackingResponse.setErrorCode(2);
        } catch (ConnectException e2) {
            keyTrackingResponse.setErrorCode(2);
        } catch (UnknownHostException e3) {
            keyTrackingResponse.setErrorCode(2);
        } catch (IOException e4) {
            LogUtil.e("occurs an exception for sendKeyTracking", e4);
            keyTrackingResponse.setErrorCode(12);
        }
        return keyTrackingResponse;
    }

    /**
     * Describes the device and its secure element in protobuf messages, Base64-encodes the
     * start-action info into the "req" parameter, and decodes the Base64 protobuf reply. Both API
     * errors and unparsable replies are rethrown as AccountException, the latter with code 16.
     */
    public TsmRpcModels.TsmStartActionResponse startCCCAction(Context ctx, CarKeyCardInfo info,
                                                     TsmRpcModels.ActionName actionName, String nodeId, String aid) throws AccountException {
        Account2 account = getAccount(ctx);
        String cplc = getCplc(info);
        String deviceId = DeviceUtils.getHashedDeviceId(ctx, null);
        TsmRpcModels.DeviceInfo deviceInfo = TsmRpcModels.DeviceInfo.newBuilder()
                .setDeviceModel(IntentUtils.getDeviceModel(info))
                .setLang(Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry())
                .setMiuiSystemVersion(IntentUtils.getMiuiSystemVersion())
                .setHyperOSVersion(IntentUtils.getHyperOSVersion())
                .setRomType(IntentUtils.getRomType())
                .setMiuiRomType(IntentUtils.getMiuiRomType(null))
                .setDalmedorVersionCode(IntentUtils.getVersionCode(ctx))
                .build();
        // An empty or missing CPLC becomes an empty byte string rather than being hex-decoded.
        TsmRpcModels.SeInfo.Builder builder = TsmRpcModels.SeInfo.newBuilder()
                .setCplc(TextUtils.isEmpty(cplc) ? ByteString.copyFrom(new byte[]{}) : ByteString.copyFrom(Coder.hexStringToBytes(cplc)))
                .setDeviceType(IntentUtils.getDeviceModel(info))
                .setDeviceId(deviceId)
                .setActionSource(TsmRpcModels.ActionSource.APP_CLIENT)
                .setDeviceInfo(deviceInfo);
        TsmRpcModels.SeInfo seInfo = builder.build();
        TsmRpcModels.TsmStartActionInfo startActionInfo = TsmRpcModels.TsmStartActionInfo.newBuilder()
                .setSeInfo(seInfo)
                .setActionName(actionName)
                .setParams(aid)
                .build();
        ApiRequest.RequestBuilder requestBuilder = ApiRequest.RequestBuilder.create(
                        account, "api/%s/ccc/se/startAction",
                        ApiRequest.ResponseFormat.protobuf).addParam(
                        "userId", account.getUserId()).addParam(
                        "req", Coder.encodeBase64Coder(startActionInfo.toByteArray()));
        // The vehicle OEM id parameter is sent only when nodeId is non-empty.
        if (!TextUtils.isEmpty(nodeId))
            requestBuilder.addParam("vehicleOEMId", nodeId);
        try {
            String response = executeRequest(ctx, account, requestBuilder.build());
            return TsmRpcModels.TsmStartActionResponse.parseFrom(Coder.decodeBase64ToByteArray(response));
        } catch (ApiException e) {
            LogUtil.e("startCCCAction failed, code: " + e.mErrorCode + ", msg: "+ e.mErrorMsg, e);
            throw new AccountException(e.mErrorCode, e.mErrorMsg);
        } catch (InvalidProtocolBufferException e) {
            LogUtil.e("startCCCAction failed", e);
            throw new AccountException(16);
        }
    }

    /**
     * Reports a task's outcome as "SUCCESS" or "FAILED" against the configured serverUrl host and
     * parses the reply as a BaseResponse with Gson.
     */
    public BaseResponse submitTaskResult(Context ctx, String taskId, boolean isSuccess) throws AccountException {
        Account2 account = getAccount(ctx);
        // A missing or invalid account returns null without sending anything, so null does not
        // mean a server failure.
        if (account == null || !account.isValid()) {
            LogUtil.e("failed to submitTaskResult, account info is null or invalid");
            return null;
        }
        ApiRequest request = ApiRequest.RequestBuilder.createWithHost(
                account, serverUrl, "api/%s/ccc/task/result/report",
                ApiRequest.ResponseFormat.protobuf).addParam(
                "userId", account.getUserId()).addParam(
                "taskId", taskId).addParam(
                "result", isSuccess ? "SUCCESS" : "FAILED").build();
        try {
            String response = executeRequest(ctx, account, request);
            return new Gson().fromJson(response, BaseResponse.class);
        } catch (ApiException e) {
            LogUtil.e("submit task failed, code: " + e.mErrorCode + ", msg: "+ e.mErrorMsg, e);
            throw new AccountException(e.mErrorCode, e.mErrorMsg);
        }
    }

    /**
     * shareKeys is a JSON array of key ids, and one terminate request is sent per id with the same
     * OEM id and key material.
     */
    public BaseResponse terminateRemoteEvreZa(Context ctx, String oemId, String shareKeys,
                                                  String keyDataVersion, String ephemeralPubKeyDigest,
                                                  String issuerEasToken, String ephemeralPublicKey) {
        BaseResponse res = null;
        try {
            // un-serialize List
            Type listType = new TypeToken<List<String>>() {
            }.getType();
            List<String> shareKeyList = new Gson().fromJson(shareKeys, listType);
            // Only the last response is kept. An empty list returns null, and an IOException stops
            // the loop, so later ids are skipped and the last earlier response (or null) is
            // returned.
            for (String keyId : shareKeyList) {
                TerminateShareKeyRequest shareKeyRequest = new TerminateShareKeyRequest(
                        oemId, keyId, keyDataVersion, ephemeralPubKeyDigest, issuerEasToken, ephemeralPublicKey);
                res = RequestManager.getInstance(ctx).execute(shareKeyRequest).getData();
            }
        } catch (IOException e) {
            LogUtil.e("terminateRemoteEvreZa IOException, " + e);
        }
        return res;
    }

    /**
     * Parses the mailbox id and notification token once, then sends up to two PUT requests that
     * share one request id.
     */
    public UpdateMailboxResponse updateMailbox(Context context, String friendlyName, String mailboxId,
                                             String fingerprint, String notificationToken) {
        RpcResult result = null;
        UpdateMailboxResponse updateResponse = null;
        String requestId = UUID.randomUUID().toString();
        try {
            // retry once after 2s if the request fails
            MailboxIdentifier mailboxIdentifier = MailboxIdentifier.parse(mailboxId);
            NotificationTokenInfo tokenInfo = NotificationTokenInfo.fromJson(notificationToken);
            // Example: the first failure sets retry to 1, and since 1 >= 1 the loop runs again;
            // after the second attempt retry is 2 and the loop ends, so at most two requests are
            // sent.
            int retry = 0;
            boolean retryFlag = true;
            do {
                PutMailboxRequest request = new PutMailboxRequest(
                        friendlyName, fingerprint, mailboxIdentifier, requestId,
                        tokenInfo.getNotificationToken());
                result = RequestManager.getInstance(context).execute(request);
                if (result.isSuccess()) {
                    retryFlag = false;
                } else {
                    retryFlag = true;
                    Thread.sleep(2000L);
                }
                retry++;
            } while (retryFlag && 1 >= retry);
            // After both attempts fail, a fresh response carrying the last error code is returned
            // instead of the result's data.
            if (!result.isSuccess()) {
                UpdateMailboxResponse response = new UpdateMailboxResponse();
                response.setErrorCode(result.getErrorCode());
                return response;
            }
            updateResponse = (UpdateMailboxResponse) result.getData();
            updateResponse.setErrorCode(result.getErrorCode());
        } catch (Exception e) {
            LogUtil.e("occurs an exception for updateMailbox", e);
        }
        // Whenever a result exists, the returned value comes from result.peek() rather than
        // updateResponse; updateResponse is returned only if no request ever completed.
        return result != null ? (UpdateMailboxResponse) result.peek() : updateResponse;
    }

    /**
     * On IOException this returns a new response with code 2, so the caller never receives null.
     */
    public BaseResponse updateShareInvitation(Context context, String oemId, String keyId, String sessionToken, int permission) {
        BaseResponse baseResponse;
        try {
            UpdateShareInvitationRequest request = new UpdateShareInvitationRequest(oemId, keyId, sessionToken, permission);
            baseResponse = RequestManager.getInstance(context).execute(request).getData();
        } catch (IOException e) {
            LogUtil.e("updateShareInvitation IOException, " + e);
            baseResponse = new BaseResponse();
            baseResponse.setErrorCode(2);
        }
        return baseResponse;
    }

    /**
     * Returns null when activation throws IOException.
     */
    public BaseResponse activateEvreZa(Context ctx, String keyId) {
        BaseResponse res = null;
        try {
            ActivateKeyRequest request = new ActivateKeyRequest(keyId);
            res = RequestManager.getInstance(ctx).execute(request).getData();
        } catch (IOException e) {
            LogUtil.e("activateEvreZa IOException, " + e);
        }
        return res;
    }

    /**
     * Returns null when the cancel request throws IOException.
     */
    public BaseResponse cancelSession(Context ctx, String keyId) {
        BaseResponse cancelSessionResponse = null;
        try {
            CancelSessionRequest request = new CancelSessionRequest(keyId);
            cancelSessionResponse = RequestManager.getInstance(ctx).execute(request).getData();
        } catch (IOException e) {
            LogUtil.e("cancelSession IOException, " + e);
        }
        return cancelSessionResponse;
    }

    /**
     * Sends up to two create requests with the same arguments, pausing 2000 ms after a failed
     * attempt; the notification token string is JSON that is parsed once before the loop.
     */
    public CreateMailboxResponse createMailbox(Context ctx, String friendlyName,
                                               String mailboxId, String notificationToken, String deviceId,
                                               String vehicleId, String deviceSpecificKey, int protocolVersion,
                                               String protocolSpecificData, String deviceSpecificProtocolVersion,
                                               String wallet_csn) {
        RpcResult result = null;
        CreateMailboxResponse createResponse = null;
        try {
            MailboxIdentifier mailboxIdentifier = MailboxIdentifier.parse(mailboxId);
            NotificationTokenInfo tokenInfo = NotificationTokenInfo.fromJson(notificationToken);
            int retry = 0;
            boolean retryFlag = true;
            do {
                CreateMailboxRequest request = new CreateMailboxRequest(
                        friendlyName, mailboxIdentifier, tokenInfo.getNotificationToken(),
                        deviceId, vehicleId, deviceSpecificKey, protocolVersion, protocolSpecificData,
                        deviceSpecificProtocolVersion, wallet_csn);
                result = RequestManager.getInstance(ctx).execute(request);
                if (result.isSuccess()) {
                    retryFlag = false;
                } else {
                    retryFlag = true;
                    Thread.sleep(2000);
                }
                retry++;
            } while (retryFlag && 1 >= retry);
            if (!result.isSuccess()) {
                CreateMailboxResponse response = new CreateMailboxResponse();
                response.setErrorCode(result.getErrorCode());
                return response;
            }
            createResponse = (CreateMailboxResponse) result.getData();
            createResponse.setErrorCode(result.getErrorCode());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("createMailbox Exception, " + e);
        }
        // Null means no request completed, for example because parsing the mailbox id or token
        // threw; otherwise the value from result.peek() is returned.
        if (result == null) {
            return null;
        }
        return (CreateMailboxResponse) result.peek();
    }

    /**
     * On the normal path the response holds only the last attempt's error code, not the result
     * data. The same request id is reused for both attempts.
     */
    public BaseResponse deleteMailbox(Context context, String friendlyName, String vehicleId) {
        BaseResponse res = null;
        RpcResult result = null;
        String requestId = UUID.randomUUID().toString();
        try {
            // retry once after 2s if the request fails
            int retry = 0;
            // A success breaks out before the sleep; a failure waits 2 s and counts, so at most
            // two delete requests are sent.
            do {
                DeleteMailboxRequest request = new DeleteMailboxRequest(
                        friendlyName, vehicleId, requestId);
                result = RequestManager.getInstance(context).execute(request);
                if (result.isSuccess())
                    break;
                // sleep 2s
                Thread.sleep(2000L);
                ++retry;
            } while (retry <= 1);
            BaseResponse response = new BaseResponse();
            response.setErrorCode(result.getErrorCode());
            return response;
        } catch (Exception e) {
            LogUtil.e("occurs an exception for deleteMailbox", e);
            // If an exception occurs after a request has completed, the value from result.peek()
            // is returned; otherwise res, which is still null.
            return result == null ? res : (BaseResponse) result.peek();
        }
    }

    /**
     * Like updateShareInvitation, an IOException turns into a non-null response with code 2.
     */
    public BaseResponse deleteShareInvitation(Context context, String oemId, String keyId) {
        BaseResponse baseResponse;
        try {
            DeleteShareInvitationRequest request = new DeleteShareInvitationRequest(oemId, keyId);
            baseResponse = RequestManager.getInstance(context).execute(request).getData();
        } catch (IOException e) {
            LogUtil.e("deleteShareInvitation IOException, " + e);
            baseResponse = new BaseResponse();
            baseResponse.setErrorCode(2);
        }
        return baseResponse;
    }

    /**
     * Returns the typed session response, or null on IOException.
     */
    public SessionResponse generateSession(Context ctx, String keyId) {
        SessionResponse sessionResponse = null;
        try {
            GenerateSessionRequest request = new GenerateSessionRequest(keyId);
            sessionResponse = RequestManager.getInstance(ctx).execute(request).getData();
        } catch (IOException e) {
            LogUtil.e("generateSession IOException, " + e);
        }
        return sessionResponse;
    }

    /**
     * Only the vehicle OEM id is taken from the card info.
     */
    public List<CertificateInfo> getCertificates(Context ctx, CarKeyCardInfo info, String transactionId) {
        try {
            CertificateRequest request = new CertificateRequest(
                    info.getVehicleOEMId(), transactionId);
            CertificatesResponse response = RequestManager.getInstance(ctx).execute(request).getData();
            // Success is read from the request object, not the response; any failure or
            // IOException yields an empty list, never null.
            if (request.isSuccess())
                return response.getCertificates();
        } catch (IOException e) {
            LogUtil.e("occurs an exception for getCertificates", e);
        }
        return Collections.emptyList();
    }

    /**
     * Returns the CCC keys serialized with Gson as a CarKeyList, or null if the request failed or
     * threw.
     */
    public String getDigitalKeysDetail(Context ctx, String vehicleOEMId, String oemId, String type) {
        LogUtil.d("getDigitalKeysDetail");
        String data = null;
        try {
            CarKeyListRequest request0 = new CarKeyListRequest(ctx, type, vehicleOEMId, oemId, null);
            CarKeyListRequest.CarKeyListResponse response = RequestManager.getInstance(ctx).execute(request0).getData();
            CarKeyList carKeyList = new CarKeyList();
            if (request0.isSuccess()) {
                // A response without data still produces JSON, holding an empty list.
                carKeyList.setCarKeyList(response.getData() == null ?
                        Collections.EMPTY_LIST : response.getData().getCccKeys());
                data = new Gson().toJson(carKeyList);
            }
        } catch (IOException e) {
            LogUtil.e("getDigitalKeysDetail IOException" + e);
        }
        return data;
    }

    /**
     * Returns code 0 with the list for the requested type as data. Types "BLE", "CCC" and
     * "ICCOA_V2" pick the matching list; any other type succeeds with no data set.
     */
    public ServiceResult getEvreZaList(Context ctx, Map<String, String> params, String type) {
        ServiceResult res = new ServiceResult(0);
        try {
            CarKeyListRequest request = new CarKeyListRequest(ctx, type, params);
            CarKeyListRequest.CarKeyListResponse response = RequestManager.getInstance(ctx).execute(request).getData();
            if (request.isSuccess()) {
                if (TextUtils.equals(type, "BLE")) {
                    res.setData(response.getData().getBleKeys());
                } else if (TextUtils.equals(type, "CCC")) {
                    res.setData(response.getData().getCccKeys());
                } else if (TextUtils.equals(type, "ICCOA_V2")) {
                    res.setData(response.getData().getIccoaKeys());
                }
            } else {
                // A failed request with no response body gets code 2; otherwise the server's code
                // and description are copied.
                if (response == null) {
                    res.code = 2;
                } else {
                    res.code = response.getErrorCode();
                    res.message = response.getErrorDesc();
                }
            }
        } catch (IOException e) {
            LogUtil.e("IOException when get car key list, ", e);
            res.code = 2;
        }
        return res;
    }

    /**
     * Returns null on IOException.
     */
    public MailboxConfigResponse getMailboxConfiguration(Context context) {
        try {
            // The device model string is passed as the request id.
            String requestId = DeviceUtils.getDeviceModel(null);
            GetMailboxConfigurationRequest request = new GetMailboxConfigurationRequest(requestId);
            return RequestManager.getInstance(context).execute(request).getData();
        } catch (IOException e) {
            LogUtil.e("getMailboxConfiguration IOException, " + e);
            return null;
        }
    }

    /**
     * Returns null on IOException.
     */
    public NotificationTokenResponse getNotificationToken(Context context, String requestId) {
        try {
            GetNotificationTokenRequest request = new GetNotificationTokenRequest(requestId);
            return RequestManager.getInstance(context).execute(request).getData();
        } catch (IOException e) {
            LogUtil.e("occurs an exception for getNotificationToken", e);
            return null;
        }
    }

    /**
     * Returns the policy as JSON only when the request succeeded; failure or IOException returns
     * null.
     */
    public String getPolicyInfo(Context context) {
        try {
            GsonRequest<PolicyInfoResponse> request = new PolicyRequest();
            PolicyInfoResponse response = RequestManager.getInstance(context).execute(request).getData();
            if (request.isSuccess())
                return response.getPolicy().toJson();
        } catch (IOException e) {
            LogUtil.e("occurs an exception for getPolicyInfo", e);
        }
        return null;
    }

    /**
     * Requests the "CCC" product list and re-wraps its products in a ProductList for JSON output;
     * failure or IOException returns null.
     */
    public String getProductInfo(Context context) {
        try {
            GsonRequest<ProductInfoResponse> request = new CarKeyProductsRequest(context, "CCC");
            ProductInfoResponse response = RequestManager.getInstance(context).execute(request).getData();
            if (request.isSuccess()) {
                List<ProductList.ProductInfo> productList = response.getData().getProducts();
                ProductList productList1 = new ProductList();
                productList1.setProducts(productList);
                return productList1.toJson();
            }
        } catch (IOException e) {
            LogUtil.e("occurs an exception for getProductInfo", e);
        }
        return null;
    }

    /**
     * Sends the secure element's APDU responses for a session, encoded as Base64 protobuf, and
     * decodes the next APDU command from the reply.
     */
    public TsmRpcModels.TsmAPDUCommand processCCCSeResponse(Context ctx, TsmRpcModels.TsmSessionInfo sessionInfo,
                                                   List<TsmRpcModels.SeAPDUResponseItem> apduResponse,
                                                   String vehicleOEMId) throws AccountException {
        Account2 account = getAccount(ctx);
        // A null session info fails with code 1 before any request is built.
        if (sessionInfo == null) {
            LogUtil.w("failed to process se response, session info is null");
            throw new AccountException(1);
        }
        TsmRpcModels.SeAPDUResponse protoBuffer = TsmRpcModels.SeAPDUResponse.newBuilder()
                .setSessionId(sessionInfo.getSessionId())
                .addAllResponse(apduResponse).build();
        ApiRequest request = ApiRequest.RequestBuilder.create(
                        account, "api/%s/ccc/se/processSeResponse",
                        ApiRequest.ResponseFormat.protobuf).addParam(
                        "vehicleOEMId", vehicleOEMId).addParam(
                        "userId", account.getUserId()).addParam(
                        "req", Coder.encodeBase64Coder(protoBuffer.toByteArray())).build();
        try {
            String responsePb = executeRequest(ctx, account, request);
            return TsmRpcModels.TsmAPDUCommand.parseFrom(Coder.decodeBase64ToByteArray(responsePb));
        } catch (ApiException apiException) {
            LogUtil.e("processCCCSeResponse failed, code: " + apiException.mErrorCode + ", msg: "+ apiException.mErrorMsg, apiException);
            throw new AccountException(apiException.mErrorCode, apiException.mErrorMsg);
        } catch (InvalidProtocolBufferException protobufException) {
            LogUtil.e("processCCCSeResponse failed", protobufException);
            throw new AccountException(16);
        }
    }

    /**
     * Fetches the CCC task list for the account and the CPLC read from a placeholder card,
     * returning null for a missing or invalid account.
     */
    public JSONObject queryCCCTaskList(Context ctx) throws AccountException, ApiException {
        Account2 account = getAccount(ctx);
        if (account == null || !account.isValid()) {
            LogUtil.e("failed to queryTaskList, account info is null or invalid");
            return null;
        }
        CardInfo cardInfo = new CardInfo("DUMMY");
        String cplc = getCplc(cardInfo);
        ApiRequest request = ApiRequest.RequestBuilder.createWithHost(
                account, serverUrl, "api/%s/ccc/task/list",
                ApiRequest.ResponseFormat.protobuf).addParam(
                "userId", account.getUserId()).addParam(
                "cplc", cplc).build();
        try {
            // The raw response is turned into a string and parsed as JSON.
            Object source = executeRawRequest(ctx, account, request);
            return new JSONObject(source.toString());
        } catch (ApiException apiException) {
            LogUtil.e("queryCCCTaskList failed, code: " + apiException.mErrorCode + ", msg: "+ apiException.mErrorMsg, apiException);
            throw new AccountException(apiException.mErrorCode, apiException.mErrorMsg);
        } catch (JSONException jsonException) {
            LogUtil.e("failed to parse tsm api response", jsonException);
            // Bad JSON becomes ApiException code 16, while request failures become
            // AccountException.
            throw new ApiException(16);
        }
    }

    /**
     * Sends up to two query requests with one shared request id, pausing 2000 ms after a failure;
     * after two failures it returns a new response holding the last error code.
     */
    public QueryMailboxResponse queryMailbox(Context context, String name, String mailboxId) {
        QueryMailboxResponse qMailboxResponse = null;
        RpcResult result = null;
        String requestId = UUID.randomUUID().toString();
        try {
            // retry once after 2s if the request fails
            int retry = 0;
            do {
                PostMailboxRequest request = new PostMailboxRequest(
                        name, mailboxId, requestId);
                result = RequestManager.getInstance(context).execute(request);
                if (result.isSuccess()) {
                    break;
                }
                Thread.sleep(2000);
                ++retry;
            } while (retry <= 1);
            if (!result.isSuccess()) {
                QueryMailboxResponse response = new QueryMailboxResponse();
                response.setErrorCode(result.getErrorCode());
                return response;
            }
            qMailboxResponse = (QueryMailboxResponse) result.getData();
            qMailboxResponse.setErrorCode(result.getErrorCode());
        } catch (Exception e) {
            LogUtil.e("occurs an exception for queryMailbox", e);
        }
        // As in updateMailbox, a completed result is returned through result.peek();
        // qMailboxResponse is returned only when no request completed.
        return result == null ? qMailboxResponse : (QueryMailboxResponse) result.peek();
    }
}
