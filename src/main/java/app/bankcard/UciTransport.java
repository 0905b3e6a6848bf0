package app.bankcard;

import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.InAppTransData;
import com.miui.dalmedor.entity.QrBankCardInfo;
import com.miui.dalmedor.util.Logger;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.seitsm.TsmRpcClient;
import com.miui.tsmclient.seitsm.TsmRpcModels;

import java.util.ArrayList;
import java.util.List;

import app.tsm.operation.ErrorCodeMapper;
import tsmapi.AccountException;

/**
 * The UnionPay QR bank-card calls for phones that pay by QR code rather than NFC: adding a card,
 * the card number's issuer, the holder's identity, the SMS code, the account's cards, QR codes and
 * their transactions, in-app payments. Each call answers a ServiceResult whose data[0] is the
 * server's reply on success; otherwise the server's code (mapped by ErrorCodeMapper) and message.
 */
public class UciTransport {
    /** The wallet status of a phone without NFC: bank cards are used by QR code only. */
    private static final int STATUS_QR_ONLY = 6;

    private final TsmRpcClient client = new TsmRpcClient();
    private final BankCardOperation bankCardOperation = new BankCardOperation();

    private interface Call<T> {
        T send() throws AccountException;
    }

    private interface Outcome<T> {
        int result(T reply);
    }

    private interface Description<T> {
        String of(T reply);
    }

    private static <T> ServiceResult run(String name, Call<T> call, Outcome<T> outcome, Description<T> description) {
        try {
            T reply = call.send();
            int code = ErrorCodeMapper.mapErrorCode(outcome.result(reply));
            return code == 0 ? new ServiceResult(0, description.of(reply), reply)
                    : new ServiceResult(code, description.of(reply));
        } catch (AccountException e) {
            Logger.e("QR bank card call " + name + " failed: " + e.getErrorCode() + " " + e.getMessage());
            return new ServiceResult(e.getErrorCode(), e.getMessage());
        }
    }

    private static ServiceResult common(String name, Call<TsmRpcModels.CommonResponse> call) {
        return run(name, call, TsmRpcModels.CommonResponse::getResult, TsmRpcModels.CommonResponse::getErrorDesc);
    }

    /** The identity the account's holder verified (an IdentityResponse). */
    public ServiceResult queryQrCardList(Context context) {
        return run("queryIdentity", () -> client.queryIdentity(context),
                TsmRpcModels.IdentityResponse::getResult, TsmRpcModels.IdentityResponse::getErrorDesc);
    }

    /**
     * Has the server sign an in-app payment with the QR card; on success data[0] is the
     * transaction data (the card it is paid with recorded) and data[1] the server's signing reply.
     */
    public ServiceResult transferWithCard(Context context, CardInfo card, InAppTransData data) {
        data.fillPayCardInfo((QrBankCardInfo) card);
        ServiceResult result = run("inappTransNoNfc", () -> client.requestInappTransNoNFC(context, (QrBankCardInfo) card, data),
                TsmRpcModels.TransDataForNonNFCResponse::getResult,
                TsmRpcModels.TransDataForNonNFCResponse::getErrorDesc);
        return result.isSuccess() ? new ServiceResult(result.code, result.message, data, result.data[0]) : result;
    }

    /** Sends the SMS code for the card the bundle names. */
    public ServiceResult queryAppletInfo(Context context, Bundle params) {
        return common("sendVerificationCode", () -> client.requestVerificationCodeForQR(context, params));
    }

    /** Adds the card the scanned code names (an AddCardForQrResponse). */
    public ServiceResult verifyCardOtp(Context context, String qrCode, Bundle params) {
        return run("addCard", () -> client.addCardForQr(context, qrCode, params),
                TsmRpcModels.AddCardForQrResponse::getResult, TsmRpcModels.AddCardForQrResponse::getErrorDesc);
    }

    /** Deletes the card whose reference id the bundle holds ("card_reference_id"). */
    public ServiceResult operateCard(Context context, Bundle params) {
        return common("deleteCard", () -> client.deleteQrBankCard(context, params));
    }

    /** Saves the holder's identity the bundle holds. */
    public ServiceResult checkAppletStatus(Context context, Bundle params) {
        return common("bindIdentity", () -> client.bindIdentityInfo(context, params));
    }

    /** The QR token id of the card, which pays an in-app order; null when the server gives none. */
    public String getTransToken(Context context, QrBankCardInfo card, InAppTransData data) {
        ServiceResult result = run("getUPQrTokenId", () -> client.queryUpQrTokenId(context, card.mVCReferenceId),
                TsmRpcModels.UpQrTokenIdResponse::getResult, TsmRpcModels.UpQrTokenIdResponse::getErrorDesc);
        return result.isSuccess() ? ((TsmRpcModels.UpQrTokenIdResponse) result.data[0]).getQrTokenId() : null;
    }

    /** The account's QR bank cards (a BankCardListForQrResponse). */
    public ServiceResult queryBankCardListForQr(Context context) {
        return run("getBankCardList", () -> client.getBankCardListForQR(context),
                TsmRpcModels.BankCardListForQrResponse::getResult, TsmRpcModels.BankCardListForQrResponse::getErrorDesc);
    }

    /** The app's cards for the server's list, in its order. */
    public static List<QrBankCardInfo> convertCardInfoList(List<TsmRpcModels.QrCardInfo> cards) {
        List<QrBankCardInfo> list = new ArrayList<>();
        for (TsmRpcModels.QrCardInfo card : cards) {
            QrBankCardInfo info = new QrBankCardInfo();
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
            info.mBgImage = issuer.getBgImage();
            info.mServiceHotline = issuer.getHotline();
            list.add(info);
        }
        return list;
    }

    /**
     * The issuer and kind of the card number in the bundle, as a QueryPanResponse (the QR reply
     * carries the same first fields).
     */
    public ServiceResult syncCardInfo(Context context, CardInfo card, Bundle params) {
        ServiceResult result = queryCardStatus(context, params);
        if (result.isSuccess()) {
            try {
                TsmRpcModels.QueryPanResponse pan = TsmRpcModels.QueryPanResponse.parseFrom(
                        ((TsmRpcModels.QueryPanForQrResponse) result.data[0]).toByteString());
                return new ServiceResult(result.code, result.message, pan);
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                return new ServiceResult(ErrorCodeMapper.mapErrorCode(-1), e.getMessage());
            }
        }
        return result;
    }

    /** The issuer and kind of the card number in the bundle (a QueryPanForQrResponse). */
    public ServiceResult queryCardStatus(Context context, Bundle params) {
        return run("queryPan", () -> client.queryPanForQr(context, params),
                TsmRpcModels.QueryPanForQrResponse::getResult, TsmRpcModels.QueryPanForQrResponse::getErrorDesc);
    }

    /** Sends the SMS code for the card with this reference id. */
    public ServiceResult applyTokenForCard(Context context, CardInfo card, String vcReferenceId, Bundle params) {
        Bundle bundle = params == null ? new Bundle() : params;
        bundle.putString("vcReferenceId", vcReferenceId);
        return queryAppletInfo(context, bundle);
    }

    /** Enrols the card with UnionPay (a VirtualCardInfoResponse). */
    public ServiceResult enrollCard(Context context, CardInfo card, Bundle params) {
        return bankCardOperation.queryCardState(context, card, params);
    }

    public int getStatus() {
        return STATUS_QR_ONLY;
    }

    /** The state of the transaction paid with the QR code (an UpTransStatusResponse). */
    public ServiceResult getUpTransStatus(Context context, String vcReferenceId, String qrCode) {
        return run("getUPTransStatus", () -> client.getQrTransStatus(context, qrCode, vcReferenceId),
                TsmRpcModels.UpTransStatusResponse::getResult, TsmRpcModels.UpTransStatusResponse::getErrorDesc);
    }

    /** A payment QR code for the card; data[0] is the code's number. */
    public ServiceResult getUpQrCode(Context context, String vcReferenceId) {
        ServiceResult result = run("getUPQrCode", () -> client.getUpQrCode(context, vcReferenceId),
                TsmRpcModels.UpQrCodeResponse::getResult, TsmRpcModels.UpQrCodeResponse::getErrorDesc);
        return result.isSuccess()
                ? new ServiceResult(result.code, result.message, ((TsmRpcModels.UpQrCodeResponse) result.data[0]).getQrNo())
                : result;
    }
}
