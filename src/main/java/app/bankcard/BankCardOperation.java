package app.bankcard;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmedor.smartcard.Coder;
import com.google.gson.Gson;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.BindBankCardToken2;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ErrorInfo;
import com.miui.dalmedor.entity.InAppTransData;
import com.miui.dalmedor.util.Logger;
import com.miui.tsmclient.entity.ApplyTokenCollection;
import com.miui.tsmclient.entity.BankInfo;
import com.miui.tsmclient.entity.BankInfoResponse;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.seitsm.BaseTsmApi;
import com.miui.tsmclient.seitsm.TsmRpcModels;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import app.tsm.operation.CardSessionHandler;
import app.tsm.operation.ErrorCodeMapper;
import common.ProgressCallback;
import tsmapi.AccountException;

/**
 * The bank-card calls of the TSM server for cards bound on this phone's secure element: the card
 * number's issuer, payment tokens, enrolment with UnionPay, the SMS code, the pay applet, the
 * cards of the account and in-app payments. Every call answers a ServiceResult: on success code 0
 * with the server's reply in data[0]; otherwise the server's code (mapped by ErrorCodeMapper) and
 * message with an ErrorInfo built from the message in data[0]. The parse methods turn a reply
 * into the app's own objects. The pay applet's steps (prepare, personal data, delete) run the
 * server's session for the card on the element, as the transit cards' operations do.
 */
public class BankCardOperation extends BaseTsmApi {
    private static final String PATH = "api/%s/se/bankCard/";
    /** The wallet status of a phone whose bank cards are bound on its secure element (NFC). */
    private static final int STATUS_NFC = 2;

    private final CardSessionHandler sessions = new CardSessionHandler();

    /** Deletes the bound card (its virtual card) from the phone: its applet on the element, then the card. */
    public ServiceResult performCardAction(Context context, BankCardInfo card, Bundle bundle) {
        ServiceResult result = applet(sessions.delete(context, card, null));
        return result.isSuccess()
                ? common(context, "delete", bundle, "vcReferenceId", card.mVCReferenceId, "aid", card.mAid) : result;
    }

    /** The bank cards bound to this phone, as the server keeps them. */
    public ServiceResult queryCardsFromServer(Context context) {
        return queryCards(context, null);
    }

    /** The issuer and kind of the card number in the bundle (a QueryPanResponse). */
    public ServiceResult fetchCardData(Context context, CardInfo card, Bundle bundle) {
        return send(context, "queryPan", TsmRpcModels.QueryPanResponse.parser(),
                TsmRpcModels.QueryPanResponse::getResult, TsmRpcModels.QueryPanResponse::getErrorDesc, bundle);
    }

    /** Applies for a payment token for one card (an ApplyTokenResponse). */
    public ServiceResult applyToken(Context context, Bundle bundle) {
        return send(context, "applyToken", TsmRpcModels.ApplyTokenResponse.parser(),
                TsmRpcModels.ApplyTokenResponse::getResult, TsmRpcModels.ApplyTokenResponse::getErrorDesc, bundle);
    }

    /** Applies for payment tokens for the account's quick-bind cards (a BatchApplyTokenResponse). */
    public ServiceResult batchApplyToken(Context context, Bundle bundle) {
        return send(context, "batchApplyToken", TsmRpcModels.BatchApplyTokenResponse.parser(),
                TsmRpcModels.BatchApplyTokenResponse::getResult, TsmRpcModels.BatchApplyTokenResponse::getErrorDesc,
                bundle);
    }

    /** The banks a card can be bound from in one step (a QueryBankListResponse). */
    public ServiceResult queryBankList(Context context) {
        return send(context, "bankList", TsmRpcModels.QueryBankListResponse.parser(),
                TsmRpcModels.QueryBankListResponse::getResult, TsmRpcModels.QueryBankListResponse::getErrorDesc, null);
    }

    /** The account's cards that can be bound at once (a QueryBankCardInfoResponse). */
    public ServiceResult queryBankCardInfoList(Context context) {
        return send(context, "quickBindList", TsmRpcModels.QueryBankCardInfoResponse.parser(),
                TsmRpcModels.QueryBankCardInfoResponse::getResult, TsmRpcModels.QueryBankCardInfoResponse::getErrorDesc,
                null);
    }

    /** The bound cards, or only the one with this AID when aid is given (a QueryBankCardInfoResponse). */
    public ServiceResult queryCards(Context context, String aid) {
        return send(context, "list", TsmRpcModels.QueryBankCardInfoResponse.parser(),
                TsmRpcModels.QueryBankCardInfoResponse::getResult, TsmRpcModels.QueryBankCardInfoResponse::getErrorDesc,
                null, "aid", aid);
    }

    /** The card the phone pays with by default. */
    public ServiceResult queryDefaultCard(Context context) {
        return common(context, "defaultCard", null);
    }

    /** Prepares the pay applet on the secure element for the card. */
    public ServiceResult queryCardDetails(Context context, CardInfo card, Bundle bundle) {
        ServiceResult result = common(context, "preparePayApplet", bundle, "aid", card == null ? null : card.mAid,
                "issuerId", card instanceof BankCardInfo ? ((BankCardInfo) card).mIssuerId : null);
        return result.isSuccess() ? applet(sessions.install(context, card, null)) : result;
    }

    /** The first page of card binding: banks offered and quick-bind cards (a BankCardFirstPageResponse). */
    public ServiceResult queryBankCardFirstPage(Context context) {
        return send(context, "firstPage", TsmRpcModels.BankCardFirstPageResponse.parser(),
                TsmRpcModels.BankCardFirstPageResponse::getResult, TsmRpcModels.BankCardFirstPageResponse::getErrorDesc,
                null);
    }

    /**
     * More about the bound card (an UpCardMoreInfoResponse): the phone number its bank has and the
     * masked card number. data[0] holds a reply on failure too (an empty one when none came).
     */
    public ServiceResult queryCardStatus(Context context, CardInfo card) {
        ServiceResult result = send(context, "moreInfo", TsmRpcModels.UpCardMoreInfoResponse.parser(),
                TsmRpcModels.UpCardMoreInfoResponse::getResult, TsmRpcModels.UpCardMoreInfoResponse::getErrorDesc,
                null, "vcReferenceId", referenceOf(card), "issuerId",
                card instanceof BankCardInfo ? ((BankCardInfo) card).mIssuerId : null);
        return result.isSuccess() ? result
                : new ServiceResult(result.code, result.message, TsmRpcModels.UpCardMoreInfoResponse.getDefaultInstance());
    }

    /** Enrols the card with UnionPay, which makes its virtual card (a VirtualCardInfoResponse). */
    public ServiceResult queryCardState(Context context, CardInfo card, Bundle bundle) {
        return send(context, "enroll", TsmRpcModels.VirtualCardInfoResponse.parser(),
                TsmRpcModels.VirtualCardInfoResponse::getResult, TsmRpcModels.VirtualCardInfoResponse::getErrorDesc,
                bundle, "issuerId", card instanceof BankCardInfo ? ((BankCardInfo) card).mIssuerId : null);
    }

    /** Sends the SMS code for the virtual card with this reference id. */
    public ServiceResult sendCardRequest(Context context, CardInfo card, String vcReferenceId, Bundle bundle) {
        return common(context, "sendOtp", bundle, "vcReferenceId", vcReferenceId);
    }

    /** Checks the SMS code the user typed for the virtual card with this reference id. */
    public ServiceResult sendCardRequestWithParams(Context context, CardInfo card, String vcReferenceId, String code) {
        return common(context, "verifyOtp", null, "vcReferenceId", vcReferenceId, "otp", code);
    }

    /** Tells the server how the in-app payment ended (resultCode 0 is paid). */
    public ServiceResult startTransaction(Context context, int resultCode, InAppTransData data) {
        return common(context, "inAppPayResult", data == null ? null : data.toBundle(),
                "resultCode", String.valueOf(resultCode));
    }

    /**
     * Asks the server to sign an in-app payment with the card; on success data[0] is the
     * transaction data (the card it is paid with recorded) and data[1] the server's signing reply.
     */
    public ServiceResult startInAppTrans(Context context, CardInfo card, InAppTransData data) {
        if (data != null && card instanceof BankCardInfo) {
            data.fillPayCardInfo((BankCardInfo) card);
        }
        ServiceResult result = send(context, "inAppPay", TsmRpcModels.TransDataForNonNFCResponse.parser(),
                TsmRpcModels.TransDataForNonNFCResponse::getResult,
                TsmRpcModels.TransDataForNonNFCResponse::getErrorDesc,
                data == null ? null : data.toBundle(), "vcReferenceId", referenceOf(card));
        return result.isSuccess() ? new ServiceResult(result.code, result.message, data, result.data[0]) : result;
    }

    /** Writes the card holder's personal data into the card's applet. */
    public ServiceResult handleCardRequest(Context context, CardInfo card, Bundle bundle) {
        ServiceResult result = common(context, "pullPersonData", bundle, "vcReferenceId", referenceOf(card));
        return result.isSuccess() ? applet(sessions.install(context, card, null)) : result;
    }

    /** The outcome of the card's applet session, a failure with its ErrorInfo as this class answers one. */
    private static ServiceResult applet(ServiceResult session) {
        return session.isSuccess() ? session : failure(session.code, session.message);
    }

    /** The wallet status of a phone with NFC: its bank cards are bound on the secure element. */
    public int getStatus(Context context) {
        return STATUS_NFC;
    }

    /**
     * Binds the card another app hands over (its encrypted number in the bundle): enrols it with
     * UnionPay, takes the virtual card the enrolment made (the last bound card of the card's
     * issuer) and writes the holder's data into its applet, reporting progress after each step.
     * On success data[0] is a bundle with the card under "key_card_info" (see buildCardInfo).
     */
    public ServiceResult addCard(Context context, BankCardInfo card, Bundle bundle, ProgressCallback progress) {
        ServiceResult result = queryCardState(context, card, bundle);
        if (!result.isSuccess()) {
            return result;
        }
        report(progress, 30);
        result = queryCards(context, null);
        if (!result.isSuccess()) {
            return result;
        }
        BankCardInfo made = null;
        for (BankCardInfo bound : parseBankCardInfoList(
                ((TsmRpcModels.QueryBankCardInfoResponse) result.data[0]).getBankCardInfoListList())) {
            if (TextUtils.equals(bound.mIssuerId, card.mIssuerId)) {
                made = bound;
            }
        }
        if (made == null) {
            return failure(-2, "no card was bound");
        }
        card.mVCReferenceId = made.mVCReferenceId;
        card.mPanLastDigits = made.mPanLastDigits;
        report(progress, 60);
        result = handleCardRequest(context, card, null);
        if (!result.isSuccess()) {
            return result;
        }
        report(progress, 100);
        Bundle info = new Bundle();
        info.putString("key_card_info", buildCardInfo(card));
        return new ServiceResult(0, result.message, info);
    }

    /** The card as JSON for another app: its AID, virtual card reference, last digits, type and issuer. */
    public String buildCardInfo(BankCardInfo card) {
        JSONObject json = new JSONObject();
        try {
            json.put("aid", card.mAid);
            json.put("vcReferenceId", card.mVCReferenceId);
            json.put("panLastDigits", card.mPanLastDigits);
            json.put("cardType", card.mBankCardType);
            json.put("issuerId", card.mIssuerId);
        } catch (JSONException e) {
            Logger.e("card info not built: " + e);
        }
        return json.toString();
    }

    private static void report(ProgressCallback progress, int percent) {
        if (progress != null) {
            progress.onProgress(percent);
        }
    }

    public static ApplyTokenCollection parseApplyTokenResponse(TsmRpcModels.ApplyTokenResponse response) {
        return tokens(response.getEncryptedData(), response.getEncryptedDataListList(), response.getTokenProdType(),
                response.getTrId(), response.getUserId(), response.getNeedEnhance());
    }

    public static ApplyTokenCollection parseBatchApplyTokenResponse(TsmRpcModels.BatchApplyTokenResponse response) {
        return tokens(response.getEncryptedData(), response.getEncryptedDataListList(), response.getTokenProdType(),
                response.getTrId(), response.getUserId(), response.getNeedEnhance());
    }

    public static BankInfoResponse parseBankListResponse(TsmRpcModels.QueryBankListResponse response) {
        BankInfoResponse bankInfoResponse = new BankInfoResponse();
        bankInfoResponse.setBankInfoList(banks(response.getBanksList()));
        bankInfoResponse.setSupportProtocol(response.getProtocolSupported());
        return bankInfoResponse;
    }

    public static List<BankCardInfo> parseBankCardInfoList(List<TsmRpcModels.QrCardInfo> cards) {
        List<BankCardInfo> list = new ArrayList<>();
        for (TsmRpcModels.QrCardInfo card : cards) {
            list.add(bankCard(card));
        }
        return list;
    }

    public static BindBankCardToken2 parseFirstPageResponse(TsmRpcModels.BankCardFirstPageResponse response) {
        BindBankCardToken2 token = new BindBankCardToken2();
        token.setFreeBankCardTotal(response.getFreeBankCardTotal());
        token.setRecommendedBankCardList(banks(response.getRecommendedBanksList()));
        token.setQuickBankCardList(parseBankCardInfoList(response.getQuickBankCardsList()));
        token.setWholeActivityLabel(response.getWholeActivityLabel());
        token.setWholeActivityLabelExplain(response.getWholeActivityLabelExplain());
        token.setDisplayedProtocol(response.getDisplayedProtocol());
        return token;
    }

    private static ApplyTokenCollection tokens(String encryptedData, List<String> encryptedDataList,
                                               String tokenProdType, String trId, String userId, boolean needEnhance) {
        ApplyTokenCollection collection = new ApplyTokenCollection();
        collection.setEncryptedData(encryptedData);
        collection.setEncryptedDataList(new ArrayList<>(encryptedDataList));
        collection.setTokenProdType(tokenProdType);
        collection.setTRId(trId);
        collection.setUserId(userId);
        collection.setNeedEnhance(needEnhance);
        return collection;
    }

    private static List<BankInfo> banks(List<TsmRpcModels.BankItem> items) {
        List<BankInfo> banks = new ArrayList<>();
        for (TsmRpcModels.BankItem item : items) {
            BankInfo bank = new BankInfo();
            bank.setBankName(item.getBankName());
            bank.setLogoURL(item.getLogoUrl());
            bank.setDebitIssuerId(item.getDebitIssuerId());
            bank.setCreditIssuerId(item.getCreditIssuerId());
            bank.setDebitSupported(item.getDebitSupported());
            bank.setCreditSupported(item.getCreditSupported());
            bank.setActivityLabel(item.getActivityLabel());
            bank.setActivityLabelExplain(item.getActivityLabelExplain());
            banks.add(bank);
        }
        return banks;
    }

    private static BankCardInfo bankCard(TsmRpcModels.QrCardInfo card) {
        BankCardInfo info = new BankCardInfo();
        info.mVCReferenceId = card.getCardReferenceId();
        info.mPanLastDigits = card.getLastDigits();
        info.mBankCardType = card.getCardType().getNumber();
        TsmRpcModels.CardIssuerInfo issuer = card.getIssuerInfo();
        info.mIssuerId = issuer.getIssuerId();
        info.mIssuerChannel = issuer.getCardIssueChannel().getNumber();
        info.mBankName = issuer.getBankName();
        info.mBankLogoUrl = issuer.getLogoUrl();
        info.mBankLogoWithNameUrl = issuer.getLogoWithBankNameUrl();
        info.mBankContactNum = issuer.getContactNumber();
        info.mServiceHotline = issuer.getHotline();
        return info;
    }

    private static String referenceOf(CardInfo card) {
        return card instanceof BankCardInfo ? ((BankCardInfo) card).mVCReferenceId : null;
    }

    private ServiceResult common(Context context, String call, Bundle bundle, String... params) {
        return send(context, call, TsmRpcModels.CommonResponse.parser(), TsmRpcModels.CommonResponse::getResult,
                TsmRpcModels.CommonResponse::getErrorDesc, bundle, params);
    }

    /**
     * Sends the call with the bundle's entries and the name, value pairs (a null value is left
     * out) and reads the reply.
     */
    private <T extends MessageLite> ServiceResult send(Context context, String call, Parser<T> parser,
                                                       ToIntFunction<T> result, Function<T, String> desc,
                                                       Bundle bundle, String... params) {
        List<String> args = new ArrayList<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                String value = wireValue(bundle.get(key));
                if (value != null) {
                    args.add(key);
                    args.add(value);
                }
            }
        }
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) {
                args.add(params[i]);
                args.add(params[i + 1]);
            }
        }
        try {
            T reply = call(context, PATH + call, null, parser, args.toArray(new String[0]));
            int code = ErrorCodeMapper.mapErrorCode(result.applyAsInt(reply));
            if (code == 0) {
                return new ServiceResult(0, desc.apply(reply), reply);
            }
            return failure(code, desc.apply(reply));
        } catch (AccountException e) {
            Logger.e("bank card call " + call + " failed: " + e.getErrorCode() + " " + e.getMessage());
            return failure(e.getErrorCode(), e.getMessage());
        }
    }

    /**
     * A bundle value as the server reads it: text, numbers and flags as they are, bytes (a cipher)
     * in hex, enums by name, lists and data objects (risk info) as JSON. A screen's nested bundle
     * or card is not sent: a call names the card by its fields.
     */
    private static String wireValue(Object value) {
        if (value == null || value instanceof Bundle || value instanceof CardInfo) {
            return null;
        } else if (value instanceof byte[]) {
            return Coder.bytesToHexString((byte[]) value);
        } else if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return new Gson().toJson(value);
    }

    private static ServiceResult failure(int code, String message) {
        return new ServiceResult(code, message, errorInfo(message));
    }

    private static ErrorInfo errorInfo(String message) {
        if (TextUtils.isEmpty(message)) {
            return null;
        }
        try {
            return ErrorInfo.fromJson(new JSONObject().put("msg", message).put("type", "TOAST").toString());
        } catch (JSONException e) {
            return null;
        }
    }
}
