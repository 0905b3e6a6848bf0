package card.api;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.miui.dalmedor.entity.CardGroupType;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.DeductInfo;
import com.miui.dalmedor.entity.OrderDetailInfo;
import com.miui.dalmedor.entity.RefundAuthorizationInfo;
import com.miui.dalmedor.entity.RefundChannelInfo;
import com.miui.dalmedor.entity.RefundInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.dalmedor.util.LocationHelper;
import com.miui.dalmedor.util.Logger;
import com.miui.tsmclient.model.ServiceResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import auth.Account2;
import endpoint.AuthEndpoint;

/**
 * The client of the TSM server's card APIs for the signed-in account: card products and the
 * user's cards, orders and their refunds, the refund channels of a returned card, automatic
 * recharge (deduct) contracts, payment strings, SMS codes and the uploads of trade records.
 *
 * Each call is one request to its path on the account-authenticated host, signed for the account
 * (BaseService). A reply whose errCode is not 200 is an ApiException with that code, message and
 * errInfo; no valid account is ApiException ERROR_GET_ACCOUNT, a network failure ERROR_NETWORK, a
 * failure to read the secure element's CPLC ERROR_IO (ERROR_INTERRUPTED when interrupted), an
 * unreadable reply 16. The calls that return a ServiceResult throw nothing: the
 * code and message are in the result (0 on success).
 */
public class CardService extends BaseService {
    private static final Gson GSON = new Gson();

    @Override
    protected void initClient() {
        this.endpoint = new AuthEndpoint();
    }

    // ---- card products and the user's cards ----

    /**
     * The card products of the group the server offers on this device: a JSON array of products,
     * each with its cardType (empty when it offers none). The server groups them by the phone's
     * last known position, when there is one.
     */
    public JSONArray queryCards(Context context, CardGroupType groupType) throws ApiException {
        return queryCards(context, groupType, null);
    }

    /**
     * The card products of the group as offered in the city with this id (at the phone's last
     * known position when it is null).
     */
    public JSONArray queryCards(Context context, CardGroupType groupType, String cityId) throws ApiException {
        Location location = cityId == null ? LocationHelper.getInstance(context).getLastLocation() : null;
        return toArray(call(context, "api/%s/spcard/v2/queryCardProduct",
                "cplc", cplcOf(null),
                "cardGroupId", groupType == null ? null : String.valueOf(groupType.getId()),
                "cityId", cityId,
                "la", location == null ? null : String.valueOf(location.getLatitude()),
                "lo", location == null ? null : String.valueOf(location.getLongitude())));
    }

    /** Same as queryCards. */
    public JSONArray queryCardProduct(Context context, CardGroupType groupType) throws ApiException {
        return queryCards(context, groupType);
    }

    /**
     * The latest versions of the app and its companion apps: data[0] is the JSON text of a list
     * of {packageName, versionCode, versionName}.
     */
    public ServiceResult queryCards(Context context) {
        try {
            Object data = call(context, "api/%s/appVersion/query");
            return new ServiceResult(0, "", toArray(data).toString());
        } catch (ApiException e) {
            return failure("queryCards", e);
        }
    }

    /**
     * The cards the server knows on this secure element: a JSON array of cards, each with its
     * cardType.
     */
    public JSONArray getCardsJson(Context context) throws ApiException {
        return toArray(call(context, "api/%s/spcard/queryCards", "cplc", cplcOf(null)));
    }

    /**
     * The account's transit cards on every device (read as AccountTransitCardInfo).
     */
    public JSONArray queryTransitCards(Context context) throws ApiException {
        return toArray(call(context, "api/%s/afterSale/query/byUserAndCplc", "cplc", cplcOf(null)));
    }

    /** Same as queryTransitCards. */
    public JSONArray queryAccountTransitCards(Context context) throws ApiException {
        return queryTransitCards(context);
    }

    /**
     * The card moves out of this device that have not finished (of the card, or of every card
     * when it is null).
     */
    public JSONArray queryUncompletedBusiness(Context context, CardInfo cardInfo) throws ApiException {
        return toArray(call(context, "api/%s/returnCard/queryUncompletedMoveOuts",
                "cplc", cplcOf(cardInfo),
                "cardName", cardInfo == null ? null : cardInfo.mCardType));
    }

    /**
     * The card art the server has for the content (CardInfo.getUpdateArtContent), or null.
     */
    public JSONObject queryUpdateArt(Context context, String content) throws ApiException {
        Object data = call(context, "api/%s/cardArt/queryUpdate", "content", content);
        return data instanceof JSONObject ? (JSONObject) data : null;
    }

    // ---- orders ----

    /**
     * Creates an order for the fee of the card; each entry of extras is sent as a parameter.
     * Returns the order (read with OrderInfo.parse), or null when the reply has none.
     */
    public JSONObject createOrder(Context context, int feeId, CardInfo cardInfo, Bundle extras)
            throws ApiException {
        List<String> params = new ArrayList<>();
        add(params, "feeId", String.valueOf(feeId));
        add(params, "cardName", cardInfo == null ? null : cardInfo.mCardType);
        add(params, "aid", cardInfo == null ? null : cardInfo.mAid);
        add(params, "cplc", cplcOf(cardInfo));
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                add(params, key, value == null ? null : String.valueOf(value));
            }
        }
        Object data = call(context, "api/%s/sporder/v2/create", params.toArray(new String[0]));
        return data instanceof JSONObject ? (JSONObject) data : null;
    }

    /**
     * The order with this id, or null when the reply has none.
     */
    public OrderInfo queryByOrderId(Context context, String orderId) throws ApiException {
        Object data = call(context, "api/%s/sporder/queryOrder", "orderId", orderId);
        return data instanceof JSONObject ? new OrderInfo().parse((JSONObject) data) : null;
    }

    /** Same as queryByOrderId. */
    public OrderInfo queryOrder(Context context, String orderId) throws ApiException {
        return queryByOrderId(context, orderId);
    }

    /** Same as queryByOrderId. */
    public OrderInfo queryOrderInfo(Context context, String orderId) throws ApiException {
        return queryByOrderId(context, orderId);
    }

    /** Same as queryByOrderId. */
    public OrderInfo queryOrderInfoByOrderId(Context context, String orderId) throws ApiException {
        return queryByOrderId(context, orderId);
    }

    /**
     * Every order of the account, newest first: a JSON array of orders.
     */
    public JSONArray queryByUserId(Context context) throws ApiException {
        return toArray(call(context, "api/%s/sporder/queryByUserId"));
    }

    /**
     * The detail of the card's order, or null when the reply has none.
     */
    public OrderDetailInfo queryOrderDetail(Context context, CardInfo cardInfo, String orderId)
            throws ApiException {
        Object data = call(context, "api/%s/sporder/queryOrderDetail",
                "orderId", orderId,
                "cardName", cardInfo == null ? null : cardInfo.mCardType);
        return fromJson(data, OrderDetailInfo.class);
    }

    /** Same as queryOrderDetail. */
    public OrderDetailInfo getOrderDetailById(Context context, CardInfo cardInfo, String orderId)
            throws ApiException {
        return queryOrderDetail(context, cardInfo, orderId);
    }

    /**
     * Asks for the order's money back: the server's answer code and the text to show.
     */
    public RefundInfo requestRefund(Context context, String orderId) throws ApiException {
        Object data = call(context, "api/%s/sporder/refund", "orderId", orderId);
        RefundInfo info = new RefundInfo();
        if (data instanceof JSONObject) {
            JSONObject json = (JSONObject) data;
            info.setResponseCode(json.optString("responseCode", null));
            info.setResponseDesc(json.optString("responseDesc", null));
        }
        return info;
    }

    /** Same as requestRefund. */
    public RefundInfo refund(Context context, String orderId) throws ApiException {
        return requestRefund(context, orderId);
    }

    // ---- refund of a returned card ----

    /**
     * The channels the card's balance can be refunded through: data[0] is a
     * List&lt;RefundChannelInfo&gt;.
     */
    public ServiceResult queryRefundChannels(Context context, CardInfo cardInfo) {
        try {
            Object data = call(context, "api/%s/returnCard/queryRefundChannels",
                    "cardName", cardInfo == null ? null : cardInfo.mCardType,
                    "cplc", cplcOf(cardInfo));
            List<RefundChannelInfo> channels = RefundChannelInfo.fromJson(toArray(data).toString());
            return new ServiceResult(0, "", channels == null ? new ArrayList<RefundChannelInfo>() : channels);
        } catch (ApiException e) {
            return failure("queryRefundChannels", e);
        }
    }

    /** Same as queryRefundChannels. */
    public ServiceResult getRefundChannels(Context context, CardInfo cardInfo) {
        return queryRefundChannels(context, cardInfo);
    }

    /** Same as queryRefundChannels. */
    public ServiceResult queryRefundFeeMode(Context context, CardInfo cardInfo) {
        return queryRefundChannels(context, cardInfo);
    }

    /**
     * Hands over the account the card's balance is refunded to (the bundle's entries: a name, pay
     * account and phone, or a channel and its authorization result).
     */
    public ServiceResult getRefundDetail(Context context, CardInfo cardInfo, Bundle bundle) {
        try {
            List<String> params = new ArrayList<>();
            add(params, "cardName", cardInfo == null ? null : cardInfo.mCardType);
            add(params, "cplc", cplcOf(cardInfo));
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    add(params, key, value == null ? null : String.valueOf(value));
                }
            }
            call(context, "api/%s/returnCard/saveRefundAccount", params.toArray(new String[0]));
            return new ServiceResult(0);
        } catch (ApiException e) {
            return failure("getRefundDetail", e);
        }
    }

    /**
     * What the channel's app needs to authorize the refund: data[0] is a RefundAuthorizationInfo.
     */
    public ServiceResult queryRefundAuthorization(Context context, RefundChannelInfo channelInfo,
                                                  CardInfo cardInfo) {
        try {
            Object data = call(context, "api/%s/returnCard/queryAuthorization",
                    "channelName", channelInfo == null ? null : channelInfo.getChannelName(),
                    "cardName", cardInfo == null ? null : cardInfo.mCardType);
            RefundAuthorizationInfo info = fromJson(data, RefundAuthorizationInfo.class);
            return info == null ? new ServiceResult(ErrorMessages.ERROR_SERVICE_UNAVAILABLE, "no authorization info")
                    : new ServiceResult(0, "", info);
        } catch (ApiException e) {
            return failure("queryRefundAuthorization", e);
        }
    }

    /** Same as queryRefundAuthorization. */
    public ServiceResult fetchAuthorization(Context context, RefundChannelInfo channelInfo, CardInfo cardInfo) {
        return queryRefundAuthorization(context, channelInfo, cardInfo);
    }

    /**
     * Binds the channel's authorization (the code its app returned) to the card's refund.
     */
    public ServiceResult bindRefundAuthorization(Context context, CardInfo cardInfo, String authCode,
                                                 String bindType) {
        try {
            call(context, "api/%s/returnCard/bindAuthorization",
                    "cardName", cardInfo == null ? null : cardInfo.mCardType,
                    "authCode", authCode,
                    "channelName", bindType);
            return new ServiceResult(0);
        } catch (ApiException e) {
            return failure("bindRefundAuthorization", e);
        }
    }

    /** Same as bindRefundAuthorization, the channel's name last. */
    public ServiceResult authorize(Context context, CardInfo cardInfo, String authResult, String channelName) {
        return bindRefundAuthorization(context, cardInfo, authResult, channelName);
    }

    // ---- automatic recharge (deduct) ----

    /**
     * The card's automatic recharge contract, or null when the reply has none.
     */
    public DeductInfo queryDeductContract(Context context, CardInfo cardInfo) throws ApiException {
        Object data = call(context, "api/%s/merchantDeduct/queryContract",
                "cardName", cardInfo == null ? null : cardInfo.mCardType,
                "cplc", cplcOf(cardInfo));
        return fromJson(data, DeductInfo.class);
    }

    /** Same as queryDeductContract. */
    public DeductInfo queryDeductService(Context context, CardInfo cardInfo) throws ApiException {
        return queryDeductContract(context, cardInfo);
    }

    /**
     * Whether the contract the user just signed is in force: data[0] is the card's DeductInfo.
     */
    public ServiceResult queryDeductResult(Context context, CardInfo cardInfo, DeductInfo deductInfo) {
        try {
            Object data = call(context, "api/%s/merchantDeduct/queryDeductResult",
                    "cardName", cardInfo == null ? null : cardInfo.mCardType,
                    "deductChannel", deductInfo == null ? null : deductInfo.getDeductChannel());
            DeductInfo info = fromJson(data, DeductInfo.class);
            return info == null ? new ServiceResult(ErrorMessages.ERROR_SERVICE_UNAVAILABLE, "no contract")
                    : new ServiceResult(0, "", info);
        } catch (ApiException e) {
            return failure("queryDeductResult", e);
        }
    }

    /**
     * Orders the contract's fee, paid through the deduct channel.
     */
    public ServiceResult createDeductOrder(Context context, CardInfo cardInfo, DeductInfo deductInfo) {
        try {
            Object data = call(context, "api/%s/merchantDeduct/createOrder",
                    "cardName", cardInfo == null ? null : cardInfo.mCardType,
                    "cplc", cplcOf(cardInfo),
                    "feeId", deductInfo == null ? null : String.valueOf(deductInfo.getFeeId()),
                    "deductChannel", deductInfo == null ? null : deductInfo.getDeductChannel());
            // The order's id is the result's data, which the auto-recharge follows.
            return new ServiceResult(0, (String) null, data instanceof JSONObject ? ((JSONObject) data).optString("orderId") : null);
        } catch (ApiException e) {
            return failure("createDeductOrder", e);
        }
    }

    // ---- payments handed over by the wallet app ----

    /**
     * The pay string the server signed for the payment (of the given pay type).
     */
    public String checkPayString(Context context, String payString, String payType) throws ApiException {
        Object data = call(context, "api/%s/pay/checkPayString", "payString", payString, "payType", payType);
        return data instanceof JSONObject ? ((JSONObject) data).optString("payString", null) : null;
    }

    /**
     * The pay page address with the account's authorization code added.
     */
    public String addUserAuthCode(Context context, String payUrl) throws ApiException {
        Object data = call(context, "api/%s/pay/addUserAuthCode", "payUrl", payUrl);
        return data instanceof JSONObject ? ((JSONObject) data).optString("payUrl", null) : null;
    }

    /**
     * Whether the server knows the order the wallet app was given.
     */
    public boolean verifyOrder(Context context, String order) throws ApiException {
        Object data = call(context, "api/%s/pay/verifyOrder", "order", order);
        return data instanceof JSONObject && ((JSONObject) data).optBoolean("verifyResult", false);
    }

    // ---- SMS codes ----

    /**
     * Sends an SMS code for the card to the phone number.
     */
    public ServiceResult requestSmsCaptcha(Context context, String phone, String cardType, String type) {
        try {
            call(context, "api/%s/spcard/sendSmsCaptcha", "phone", phone, "cardName", cardType, "type", type);
            return new ServiceResult(0);
        } catch (ApiException e) {
            return failure("requestSmsCaptcha", e);
        }
    }

    /** Same as requestSmsCaptcha. */
    public ServiceResult sendSmsCode(Context context, String phone, String cardType, String type) {
        return requestSmsCaptcha(context, phone, cardType, type);
    }

    // ---- uploads ----

    /**
     * Uploads the card's trade logs (a JSON text).
     */
    public ServiceResult uploadTradeLogs(Context context, String tradeLogs) {
        try {
            call(context, "api/%s/transitCard/uploadTradeLogs", "tradeLogs", tradeLogs);
            return new ServiceResult(0);
        } catch (ApiException e) {
            return failure("uploadTradeLogs", e);
        }
    }

    /** Same as uploadTradeLogs. */
    public ServiceResult uploadDefaultTransCardTradeLogs(Context context, String tradeLogs) {
        return uploadTradeLogs(context, tradeLogs);
    }

    /**
     * Uploads the swiping errors the phone saw (a JSON text).
     */
    public ServiceResult uploadSwipeErrorInfo(Context context, String errorInfo) {
        try {
            call(context, "api/%s/swipe/uploadErrorInfo", "errorInfo", errorInfo);
            return new ServiceResult(0);
        } catch (ApiException e) {
            return failure("uploadSwipeErrorInfo", e);
        }
    }

    /**
     * Uploads the card swipes the secure element reported (a JSON list of trade records).
     */
    public ServiceResult uploadTradeInfo(Context context, String tradeInfo) {
        try {
            call(context, "api/%s/op/transitCard/uploadHciTradeInfo", "tradeInfo", tradeInfo);
            return new ServiceResult(0);
        } catch (ApiException e) {
            return failure("uploadTradeInfo", e);
        }
    }

    /** Same as uploadTradeInfo. */
    public ServiceResult uploadSwipeCardHciTradeInfo(Context context, String tradeInfo) {
        return uploadTradeInfo(context, tradeInfo);
    }

    // ---- the exchange ----

    /**
     * Sends params (name, value, name, value...; null values are left out) to the path for the
     * signed-in account and returns the reply's data.
     */
    private Object call(Context context, String path, String... params) throws ApiException {
        Account2 account = accountHelper.getAccount(context, endpoint.getServiceId());
        if (account == null || !account.isValid()) {
            throw new ApiException(ErrorMessages.ERROR_GET_ACCOUNT, "account is missing or invalid");
        }
        ApiRequest.RequestBuilder builder = ApiRequest.RequestBuilder.newBuilder(account, endpoint, path,
                ApiRequest.ResponseFormat.json);
        for (int i = 0; i + 1 < params.length; i += 2) {
            builder.addParam(params[i], params[i + 1]);
        }
        try {
            return executeRequest(context, account, builder.build());
        } catch (IOException e) {
            Logger.error(path + " failed", e);
            throw new ApiException(ErrorMessages.ERROR_NETWORK, ErrorMessages.getErrorMessage(context, ErrorMessages.ERROR_NETWORK));
        }
    }

    /**
     * The CPLC of the card's secure element (of the default one when the card is null).
     */
    private static String cplcOf(CardInfo cardInfo) throws ApiException {
        CardInfo card = cardInfo == null ? new CardInfo("DUMMY") : cardInfo;
        try {
            return card.getTerminal().getCPLC();
        } catch (IOException e) {
            throw new ApiException(ErrorMessages.ERROR_IO, "cannot read the CPLC: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException(ErrorMessages.ERROR_INTERRUPTED, "interrupted while reading the CPLC");
        }
    }

    private static void add(List<String> params, String name, String value) {
        params.add(name);
        params.add(value);
    }

    /** A JSON array reply; no data is an empty array. */
    private static JSONArray toArray(Object data) throws ApiException {
        if (data == null || data == JSONObject.NULL) {
            return new JSONArray();
        }
        if (data instanceof JSONArray) {
            return (JSONArray) data;
        }
        throw new ApiException(BaseService.ERROR_INVALID_RESPONSE, "data is not a list");
    }

    private static <T> T fromJson(Object data, Class<T> type) throws ApiException {
        if (!(data instanceof JSONObject)) {
            return null;
        }
        try {
            return GSON.fromJson(data.toString(), type);
        } catch (JsonParseException e) {
            throw new ApiException(BaseService.ERROR_INVALID_RESPONSE, e.getMessage());
        }
    }

    private static ServiceResult failure(String call, ApiException e) {
        Logger.error(call + " failed, code: " + e.mErrorCode + ", msg: " + e.mErrorMsg, e);
        return new ServiceResult(e.mErrorCode, TextUtils.isEmpty(e.mErrorMsg) ? "" : e.mErrorMsg);
    }
}
