/*
 * Wraps the door card network requests and NFC tag parsing. Asynchronous calls go through
 * RequestManager.submit with a ResultCallback. Three kinds of request keep their last instance in
 * a field, so a new call of that kind cancels the previous one and onDestroy cancels all three.
 * The synchronous balance, recharge-URL and trade-log queries use send: an IOException becomes
 * ApiException code 2, a null body becomes code 16, and a body without data becomes the server's
 * own error code and description.
 */
package com.miui.tsmclient.model;

import com.miui.dalmedor.model.CardModel;
import com.miui.dalmedor.model.ErrorMessages;
import android.content.Context;
import android.nfc.Tag;
import android.text.TextUtils;

import card.api.ApiException;
import app.evreza.response.CalTaskResponse;
import app.evreza.response.CollectionConfigResponse;
import app.evreza.response.SectorKeyListResponse;
import door.request.CalTaskAccessRequest;
import door.request.CollectDataConfigRequest;
import door.request.SectorKeyRequest;
import network.RequestManager;
import network.ResultCallback;
import network.RpcResult;
import response.BaseResponse;
import tsm.request.BlankCardOverwrittenRequest;
import tsm.request.CampusCardBalanceRequest;
import tsm.request.CheckServiceAccessRequest;
import tsm.request.DoorCardProductDetailRequest;
import tsm.request.RechargeUrlRequest;
import tsm.request.TradeLogUrlRequest;
import app.net.response.BalanceResponse;
import app.net.response.PageUrlResponse;
import app.net.response.ServiceUrlResponse;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.CardGroupType;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CheckMifareIssuedResponse;
import com.miui.dalmedor.entity.DoorCardProductResponseInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.MifareTag;
import com.miui.dalmedor.entity.SectorKey;
import com.miui.dalmedor.entity.doorcardv3.CalTaskData;
import com.miui.dalmedor.entity.doorcardv3.CollectionDataConfig;

import java.io.IOException;
import java.util.List;

public class DoorCardManager extends CardModel {
    /**
     * The last request of each kind, kept so it can be cancelled when replaced or on destroy.
     */
    private DoorCardProductDetailRequest productRequest;
    private CheckServiceAccessRequest issueRequest;
    private BlankCardOverwrittenRequest cardRequest;

    public static DoorCardManager create(Context context) {
        DoorCardManager mgr = new DoorCardManager();
        // The context is attached before the manager is returned; methods without a context
        // parameter read it through getContext.
        mgr.attach(context, null);
        return mgr;
    }

    public void queryDoorCardList(String templateId,
            ResultCallback<BaseResponse> callback) {
        RequestManager mgr = RequestManager.getInstance(getContext());
        // The previous list request is cancelled before the new one is submitted, so only the
        // latest callback stays pending.
        mgr.cancel(cardRequest);
        mgr.submit(cardRequest =
                new BlankCardOverwrittenRequest(templateId, callback));
    }

    public MifareTag parseMifareTag(Tag tag, int era) throws IOException,
            ApiException {
        // The tag and era are handed straight to MifareTag; the overload below takes a key list
        // instead of an era.
        return MifareTag.parseTag(tag, era);
    }

    public MifareTag parseMifareTagWithKeys(Tag tag, List<SectorKey> keys)
            throws IOException {
        return MifareTag.parseTag(tag, keys);
    }

    public void submitMifareInfo(Context context, String templateId,
            MifareCardInfo info, ResultCallback<SectorKeyListResponse> cb) {
        RequestManager mgr = RequestManager.getInstance(context);
        // This request is not kept in a field, so neither a later call nor onDestroy cancels it.
        mgr.submit(new SectorKeyRequest(templateId, info, cb));
    }

    public Integer queryBalance(Context context, String templateId)
            throws ApiException {
        BalanceResponse response;
        try {
            // A network failure becomes code 2 with a localized network error message; the
            // IOException itself is not attached.
            RpcResult result = RequestManager.getInstance(context).send(
                    new CampusCardBalanceRequest(templateId));
            response = (BalanceResponse) result.getData();
        } catch (IOException e) {
            throw new ApiException(2,
                    context.getString(
                            R.string.door_card_detail_network_error));
        }
        // A missing body is code 16. A body without data carries the server's error code and
        // description instead.
        if (response == null) {
            throw new ApiException(16,
                    context.getString(
                            R.string.door_card_detail_query_balance_error));
        }
        BalanceResponse.BalanceData data = response.getData();
        if (data == null) {
            throw new ApiException(response.getErrorCode(),
                    response.getErrorDesc());
        }
        return data.getBalance();
    }

    public CollectionDataConfig queryCommunityConfig(Context context)
            throws IOException, ApiException {
        RequestManager mgr = RequestManager.getInstance(context);
        RpcResult result = mgr.send(new CollectDataConfigRequest());
        // An RPC failure keeps its code and message, falling back to a local community-service
        // message when the message is empty.
        if (!result.isSuccess()) {
            throw new ApiException(result.getError().code,
                    TextUtils.isEmpty(result.getError().message)
                    ? context.getResources()
                            .getString(R.string
                                    .nextpay_door_card_community_system_service_failed)
                    : result.getError().message);
        }
        CollectionConfigResponse res =
                (CollectionConfigResponse) result.getData();
        // Unlike the balance query, a null body here gives code -1 with an empty message, and a
        // body that reports failure is rejected.
        if (res == null || !res.isSuccess()) {
            throw new ApiException(res == null ? -1 : res.getErrorCode(),
                    res == null ? "" : res.getErrorDesc());
        }
        return res.getData();
    }

    public void queryProductInfo(Context context, String productId,
            ResultCallback<DoorCardProductResponseInfo> cb) {
        // Same cancel-then-submit order as the card list query, tracked in productRequest.
        RequestManager.getInstance(context).cancel(productRequest);
        productRequest = new DoorCardProductDetailRequest(productId, cb);
        RequestManager.getInstance(context).submit(productRequest);
    }

    public String queryCardSerial(Context context, String templateId)
            throws ApiException {
        ServiceUrlResponse response;
        try {
            // Returns the URL from a recharge URL request. The error mapping matches queryBalance,
            // except the code 16 message comes from ErrorMessages.
            RpcResult result = RequestManager.getInstance(context).send(
                    new RechargeUrlRequest(templateId));
            response = (ServiceUrlResponse) result.getData();
        } catch (IOException e) {
            throw new ApiException(2,
                    context.getString(
                            R.string.door_card_detail_network_error));
        }
        if (response == null) {
            throw new ApiException(16,
                    ErrorMessages.getErrorMessage(context, 16));
        }
        ServiceUrlResponse.ServiceUrlData data = response.getData();
        if (data == null) {
            throw new ApiException(response.getErrorCode(),
                    response.getErrorDesc());
        }
        return data.getUrl();
    }

    public String queryDoorCardToken(Context context, String templateId)
            throws ApiException {
        PageUrlResponse response;
        try {
            // Returns the URL from a trade log request, with the same error mapping as
            // queryCardSerial.
            RpcResult result = RequestManager.getInstance(context)
                    .send(new TradeLogUrlRequest(templateId));
            response = (PageUrlResponse) result.getData();
        } catch (IOException e) {
            throw new ApiException(2,
                    context.getString(
                            R.string.door_card_detail_network_error));
        }
        if (response == null) {
            throw new ApiException(16,
                    ErrorMessages.getErrorMessage(context, 16));
        }
        PageUrlResponse.PageUrlData data = response.getData();
        if (data == null) {
            throw new ApiException(response.getErrorCode(),
                    response.getErrorDesc());
        }
        return data.getUrl();
    }

    @Override
    public void onDestroy() {
        // All three tracked requests are cancelled before the base class teardown; a kind that was
        // never requested is still null.
        RequestManager.getInstance(getContext()).cancel(productRequest);
        RequestManager.getInstance(getContext()).cancel(issueRequest);
        RequestManager.getInstance(getContext()).cancel(cardRequest);
        super.onDestroy();
    }

    @Override
    public List<CardInfo> getCardsInGroup(CardInfo card) {
        // Groups the base class's cards by type and keeps only the MIFARECARD group, casting
        // through a raw List.
        return (List) groupByType(super.getCardsInGroup(card)).get(CardGroupType.MIFARECARD);
    }

    public CalTaskData queryCalTaskData(Context context)
            throws IOException, ApiException {
        RequestManager mgr = RequestManager.getInstance(context);
        // An IOException propagates to the caller here instead of being mapped; a null or failed
        // response becomes an ApiException, as in queryCommunityConfig.
        CalTaskResponse response = mgr
                .send(new CalTaskAccessRequest()).getData();
        if (response == null || !response.isSuccess()) {
            throw new ApiException(response == null ? -1 : response.getErrorCode(),
                    response == null ? "" : response.getErrorDesc());
        }
        return response.getData();
    }

    public CheckMifareIssuedResponse checkIssued(MifareTag tag)
            throws ApiException {
        // The tag runs the issued check itself, using the attached context.
        return tag.isIssued(getContext());
    }

    public void issueDoorCard(String templateId,
            ResultCallback<BaseResponse> cb) {
        RequestManager.getInstance(getContext()).cancel(issueRequest);
        // Builds an access check with action "issue" and a null first argument; a later call
        // cancels an earlier one that is still pending.
        issueRequest = new CheckServiceAccessRequest(null, "issue", templateId, cb);
        RequestManager.getInstance(getContext()).submit(issueRequest);
    }

    public BaseResponse queryDoorCardInfo(Context context)
            throws IOException {
        // Synchronous and unmapped: an IOException reaches the caller, and any response,
        // successful or not, is returned as is.
        return RequestManager.getInstance(context)
                .send(new CheckServiceAccessRequest("DOORCARD_PRO", null)).getData();
    }
}
