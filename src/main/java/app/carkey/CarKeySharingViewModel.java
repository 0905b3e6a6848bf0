/*
 * Serves CarKeyShareApi for ICCOA car keys. Each public entry point runs blocking work on an Rx
 * background scheduler, delivers the ServiceResult to a LiveData on the main thread, and registers
 * the subscription through addSubscription. Sharing validates the capabilities in the bundle, runs
 * a server access check, works out the allowed capabilities from the product list, then blocks on
 * a latch while TsmApiClient confirms the share. On success it updates the stored card and returns
 * the key data. Other paths load a card from the local CardInfoManager, refreshing the ICCOA car
 * key group on a cache miss, and merge a shared key list with invitation status from the server.
 */
package app.carkey;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import app.net.response.ShareInvitationsResponse;
import app.net.response.SharedKeysResponse;
import app.remote.ByteUtils;

import callback.LoggingObserver;

import com.miui.dalmedor.evreza.iccoa2.api.EvreZaData;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardGroupType;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;
import com.miui.dalmedor.entity.NfcConfigsResponse;
import com.miui.dalmedor.entity.evreza.AccessControlResponseInfo;
import com.miui.dalmedor.entity.evreza.ProductList;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.model.SubscriptionModel;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.LogUtil;

import evreza.iccoa.ResultCallback;
import evreza.iccoa.TsmApiClient;

import evreza.request.CarKeyProductsRequest;

import network.RequestManager;

import rx.Observable;

import network.RequestException;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

import tsm.request.CarKeyAccessCheckRequest;
import tsm.request.CarKeySentInvitationRequest;
import tsm.request.IccoaSharedCarKeyListRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享车钥匙
 *
 * 对接 ICCOA 流程。
 */
public class CarKeySharingViewModel extends SubscriptionModel
        implements CarKeyShareApi<ICCOACarKeyCardInfo> {

    public CarKeySharingViewModel(Context context) {
        attach(context, null);
    }

    /**
     * 把分享信息存进卡片信息
     *
     * @param keyData {@link EvreZaData}
     */
    private void updateCardAfterSharing(EvreZaData keyData) {
        // The server NFC config fetch is started before the card update, and its result is not
        // used here.
        NfcConfigsResponse.NfcConfigs.fetchNfcConfigFromServer(getContext());

        LogUtil.info("sharing update card " + keyData.toString());
        CardInfoManager cardInfoManager = CardInfoManager.getInstance(getContext());
        // A fresh card object carrying only the vehicle OEM id, as hex of the returned key data,
        // is handed to updateCards.
        CarKeyCardInfo cardInfo = new ICCOACarKeyCardInfo();
        cardInfo.setVehicleOEMId(ByteUtils.toHexString(keyData.getKeyData()));
        cardInfoManager.updateCards(cardInfo);
    }

    /**
     * 分享车钥匙
     */
    private ServiceResult shareEvreZa(String friendlyName, byte[] vehicleOEMId,
                                          String pubKey, String sessionId, String venderId,
                                          List<String> supportedCapabilities, Bundle extraData,
                                          List<String> accessLevels) {
        ServiceResult result = new ServiceResult();
        // The calling thread waits on this latch, which onResult and onError count down after
        // filling the shared result.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        TsmApiClient.getInstance(getContext()).confirmEvreZaSharing(
                friendlyName, vehicleOEMId, pubKey, sessionId, venderId, supportedCapabilities,
                extraData, new ResultCallback<EvreZaData>() {
                    @Override
                    public void notifyError(int errorCode, String errorMessage, String extra) {

                    }

                    @Override
                    public void onResult(EvreZaData evreZaData) {
                        // The stored card is updated before the result is filled. The returned
                        // data then has its key id replaced by the encoded access level list and
                        // its name set to friendlyName.
                        updateCardAfterSharing(evreZaData);

                        evreZaData.setKeyId(ByteUtils.encodeList(accessLevels));

                        result.code = 0;
                        evreZaData.setName(friendlyName);
                        result.setData(evreZaData);

                        countDownLatch.countDown();
                    }

                    @Override
                    public void onError(String string) {
                        LogUtil.debug("confirmEvreZaSharing onError: " + string);

                        // Code 20000 and an empty message remain when the error text is not JSON
                        // or lacks resultCode, because getInt throws before optString runs. For
                        // example, {"resultCode":123,"resultMsg":"x"} gives code 123 and message
                        // "x", while plain text gives 20000 and "".
                        int code = 20000;
                        String message = "";
                        try {
                            JSONObject json = new JSONObject(string);
                            code = json.getInt("resultCode");
                            message = json.optString("resultMsg", "");
                        } catch (JSONException e) {
                            LogUtil.error("parse json for enableEvreZa", e);
                        }

                        result.code = code;
                        result.message = message;
                        countDownLatch.countDown();
                    }
                });

        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            // An interrupted wait returns code 35001.
            result.code = 35001;
        }
        return result;
    }

    /**
     * 处理分享事件
     *
     * @param bundle 分享车钥匙参数
     */
    private ServiceResult startShare(Bundle bundle) {
        ServiceResult result = new ServiceResult();
        String capabilities = bundle.getString(
                "EXTRA_WIRELESS_CAPABILITIES");
        // A missing or empty capability string gives code 20000 before any network call.
        if (capabilities == null || capabilities.isEmpty()) {
            result.code = 20000;
            return result;
        }

        // Splitting "NFC,BLE" gives [NFC, BLE], while "," splits to an empty list and gets code
        // 35007. A signed-out user whose only capability is exactly "NFC" also gets 35007.
        List<String> supportedCapabilities = Arrays.asList(capabilities.split(","));
        if (CollectionUtils.isListEmpty(supportedCapabilities)
                || (!AppEnvironment.checkLoggedIn(getContext())
                && supportedCapabilities.size() == 1
                && supportedCapabilities.contains("NFC"))) {
            result.code = 35007;
            return result;
        }

        String vendorId = bundle.getString("vehicleBrandId");
        byte[] vehicleOEMId = bundle.getByteArray("vehicleID");
        // The controller id joins "ICCOA_V2_", the hex form of the vehicle id and the vendor id
        // with underscores, so a two-byte vehicle id contributes four hex digits.
        String controllerId = "ICCOA_V2_" + ByteUtils.toHexString(vehicleOEMId)
                + "_" + vendorId;

        CarKeyAccessCheckRequest request = new CarKeyAccessCheckRequest(getContext(),
                "CAR_KEY_SHARE", controllerId, null);
        try {
            AccessControlResponseInfo accessControlResponseInfo
                    = RequestManager.getInstance(getContext()).execute(request)
                    .getResult();
            // A successful access check continues the share. A failed one yields a dialog or an
            // error, and a null response gives code 20012.
            if (accessControlResponseInfo != null
                    && accessControlResponseInfo.isSuccess()) {
                List<String> accessLevels = fetchAccessList(vehicleOEMId, vendorId,
                        supportedCapabilities);
                // An empty allowed list, such as a logged-in user whose product list came back
                // empty, gives code 20010.
                if (CollectionUtils.isListEmpty(accessLevels)) {
                    result.code = 20010;
                    return result;
                }

                // Bundle.getInt returns 0 for a missing sourceType, so the extra JSON is then
                // {"sourceType":0}.
                Bundle extraData = new Bundle();
                JSONObject extJSON = new JSONObject();
                extJSON.put("sourceType", bundle.getInt(
                        "sourceType"));
                extraData.putString("extraData",
                        extJSON.toString());

                // Arguments follow shareEvreZa's order: the bundle's sessionID (default "") fills
                // pubKey, and shareID fills sessionId.
                result = shareEvreZa(bundle.getString(
                        "friendlyName"), vehicleOEMId, bundle.getString(
                        "sessionID", ""), bundle.getString(
                        "shareID"), vendorId, supportedCapabilities,
                        extraData, accessLevels);
            } else if (accessControlResponseInfo != null) {
                AccessControlResponseInfo.AccessControlUIInfo accessControlUIInfo
                        = accessControlResponseInfo.getAccessControlUIInfo();
                // Only a response with dialog UI info returns code 35003 with that info as data.
                // Otherwise the server's error description goes out with code 20010.
                if (accessControlUIInfo != null && accessControlUIInfo.isDialog()) {
                    result.code = 35003;
                    result.setData(accessControlUIInfo);
                } else {
                    result.code = 20010;
                    result.message = accessControlResponseInfo.getErrorDesc();
                }
            } else {
                result.code = 20012;
            }
        } catch (RequestException e) {
            result.code = 35008;
        } catch (IOException e) {
            result.code = 20012;
        } catch (JSONException e) {
            result.code = 20000;
        }
        return result;
    }

    /**
     * A logged-in user gets every offered capability when the product list is non-empty, minus
     * "BLE" if the first product does not support BLE trade. For example, [NFC, BLE] with a
     * non-BLE product gives [NFC]. An empty product list gives an empty list. A signed-out user
     * always gets just [BLE], whatever was offered.
     */
    private List<String> fetchAccessList(byte[] vehicleOEMId, String venderId,
                                         List<String> allCapabilities) throws IOException {
        List<String> accessList = new ArrayList<>();
        if (AppEnvironment.checkLoggedIn(getContext())) {
            Map<String, String> params = new HashMap<>();
            params.put("iccoaV2VehicleOEMId",
                    ByteUtils.toHexString(vehicleOEMId));
            params.put("cccVehicleBrandId", venderId);
            CarKeyProductsRequest request = new CarKeyProductsRequest(getContext(),
                    "ICCOA_V2", params, null);
            RequestManager.getInstance(getContext()).execute(request);
            // A failed product request is thrown as IOException, which startShare reports as code
            // 20012.
            if (!request.isSuccess()) {
                throw new IOException();
            }

            List<ProductList.ProductInfo> products
                    = request.getResult().getProductList().getProducts();
            if (!CollectionUtils.isListEmpty(products)) {
                accessList.addAll(allCapabilities);
                if (!products.get(0).isBLETradeSupported()) {
                    accessList.remove("BLE");
                }
            }
        } else {
            accessList.add("BLE");
        }
        return accessList;
    }

    /**
     * 处理 processKeyInvitation
     */
    private ServiceResult shareCardFromBundle(Bundle bundle) throws Exception {
        return startShare(bundle);
    }

    /**
     * 车钥匙首页
     */
    private ServiceResult loadCardInfo(String keyId) throws Exception {
        // A cache hit returns a one-element list. On a miss the ICCOA car key group is refreshed
        // and read again. If the card is still absent the result is code 0 with an empty list,
        // which queryCardInfo turns into code 1. A failed refresh passes its own code and message
        // through.
        CardInfoManager cardInfoManager = CardInfoManager.getInstance(getContext());
        CardInfo cardInfo = cardInfoManager.getCardInfo(keyId);
        ServiceResult result = new ServiceResult();
        if (cardInfo == null) {
            ServiceResult updateResult = cardInfoManager.updateCards(CardGroupType.ICCOACARKEY);
            if (updateResult.isSuccess()) {
                cardInfo = cardInfoManager.getCardInfo(keyId);
                result.code = 0;
                List<CarKeyCardInfo> cardInfos = new ArrayList<>();
                if (cardInfo != null) {
                    cardInfos.add((CarKeyCardInfo) cardInfo);
                }
                result.setData(cardInfos);
            } else {
                result.code = updateResult.code;
                result.message = updateResult.message;
            }
        } else {
            result.code = 0;
            List<CarKeyCardInfo> cardInfos = new ArrayList<>();
            cardInfos.add((CarKeyCardInfo) cardInfo);
            result.setData(cardInfos);
        }
        return result;
    }

    /**
     * 查询车钥匙功能集 详情页面，和分享相关的功能
     */
    private ServiceResult queryFunctionStatusChecked(ICCOACarKeyCardInfo cardInfo, String typeShareOut) throws Exception {
        return fetchCardFunctions(cardInfo, typeShareOut);
    }

    /**
     * 云端查询所有分享状态
     */
    private ServiceResult fetchFunctionStatus(ICCOACarKeyCardInfo cardInfo, String typeShareOut) {
        // Any value other than "ALL", null included, since TextUtils.equals accepts null, queries
        // "LOCAL_WEARABLE_SHARE".
        String type = !TextUtils.equals(typeShareOut, "ALL") ?
                "LOCAL_WEARABLE_SHARE" : "ALL";
        CarKeySentInvitationRequest request = new CarKeySentInvitationRequest(cardInfo, type, null);
        ServiceResult result = new ServiceResult();
        try {
            RequestManager.getInstance(getContext()).execute(request);
            if (request.isSuccess()) {
                result.code = 0;
                ShareInvitationsResponse response = request.getResult();
                result.setData(response.getData());
            } else {
                ShareInvitationsResponse response = request.getResult();
                // A missing response body gives code 2 with an empty message. Otherwise the
                // server's error code and description are used.
                result.code = response == null ? 2
                        : response.getErrorCode();
                result.message = response == null ? "" : response.getErrorDesc();

            }
        } catch (RequestException e) {
            // RequestException maps to 14 and any other IOException to 2, the same mapping
            // fetchCardFunctions uses.
            result.code = 14;
        } catch (IOException e) {
            result.code = 2;
        }
        return result;
    }

    /**
     * 云端查询所有蓝牙分享的车钥匙和 NFC 卡或手表分享的子功能 keys
     */
    private ServiceResult fetchCardFunctions(ICCOACarKeyCardInfo cardInfo, String action) {
        // The shared key list is fetched first. Only if it succeeds is the invitation status
        // fetched with the same action. A status failure discards the key list and returns the
        // status code and message.
        IccoaSharedCarKeyListRequest request = new IccoaSharedCarKeyListRequest(cardInfo, action, null);
        ServiceResult result = new ServiceResult();
        try {
            RequestManager.getInstance(getContext()).execute(request);
            if (request.isSuccess()) {
                // 再查询分享状态并合并到结果
                ServiceResult statusResult = fetchFunctionStatus(cardInfo, action);
                if (statusResult.isSuccess()) {
                    SharedKeysResponse response = request.getResult();

                    List keys = response.getData();
                    if (statusResult.data != null && statusResult.data.length > 0
                            && statusResult.data[0] != null) {
                        // The status list is appended in place to the list returned by
                        // response.getData(), and that merged list becomes data[0].
                        keys.addAll((List) statusResult.data[0]);
                    }

                    result.code = 0;
                    result.setData(keys);
                } else {
                    result.code = statusResult.code;
                    result.message = statusResult.message;
                }
            } else {
                SharedKeysResponse response = request.getResult();
                result.code = response == null ? 2
                        : response.getErrorCode();
                result.message = response == null ? "" : response.getErrorDesc();
            }
        } catch (RequestException e) {
            result.code = 14;
        } catch (IOException e) {
            result.code = 2;
        }
        return result;
    }

    // ////////////////////////////////////////////////////////// 回调 ////////////////////////////////////////////////////////////

    /**
     * 处理分享信息
     */
    @Override
    public void processKeyInvitation(Bundle data, MutableLiveData<ServiceResult> liveData) {
        // The callable runs on the io scheduler and the result is observed on the main thread,
        // where LiveData.setValue must be called.
        addSubscription(Observable.fromCallable(() -> shareCardFromBundle(data))
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new LoggingObserver<ServiceResult>() {
                    @Override
                    public void onNext(ServiceResult result) {
                        liveData.setValue(result);
                    }
                }));
    }


    @Override
    public void releaseServices() {
        release();
    }


    /**
     * 首页获取车钥匙信息
     */
    @Override
    public void queryCardInfo(String keyId, MutableLiveData<ServiceResult> liveData) {
        // Card loading runs on the computation scheduler, unlike the io scheduler used by the
        // other two entry points.
        addSubscription(Observable.fromCallable(() -> loadCardInfo(keyId))
                .subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<ServiceResult>() {
                    @Override
                    public void onNext(ServiceResult responseResult) {
                        ServiceResult result = new ServiceResult();
                        if (responseResult.isSuccess()) {
                            // A success that carries no card, whether data is missing or the list
                            // is empty, is reported as code 1. Otherwise the first card alone
                            // becomes the data.
                            if (responseResult.data == null || responseResult.data.length <= 0) {
                                result.code = 1;
                            } else {
                                List<CarKeyCardInfo> cardInfos = (List<CarKeyCardInfo>) responseResult.data[0];
                                if (CollectionUtils.isListEmpty(cardInfos)) {
                                    result.code = 1;
                                } else {
                                    result.code = 0;
                                    result.setData(cardInfos.get(0));
                                }
                            }
                        } else {
                            result.code = responseResult.code;
                            result.message = responseResult.message;
                        }
                        liveData.setValue(result);
                    }
                }));
    }

    /**
     * 首页、详情页查询车钥匙功能集详情
     *
     * @param queryAction {@link #fetchCardFunctions(ICCOACarKeyCardInfo, String)}
     */
    @Override
    public void queryShares(ICCOACarKeyCardInfo cardInfo, String queryAction, String shareAction, MutableLiveData<ServiceResult> liveData) {
        // queryAction serves as both the shared key list action and the invitation status type.
        addSubscription(Observable.fromCallable(() -> queryFunctionStatusChecked(cardInfo, queryAction))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<ServiceResult>() {
                    @Override
                    public void onNext(ServiceResult result) {
                        liveData.setValue(result);
                    }
                }));
    }


}
