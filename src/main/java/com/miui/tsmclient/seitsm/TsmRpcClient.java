package com.miui.tsmclient.seitsm;

import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.InAppTransData;
import com.miui.dalmedor.entity.QrBankCardInfo;

import java.util.ArrayList;
import java.util.List;

import tsmapi.AccountException;

/**
 * The UnionPay QR bank-card calls of the TSM server that answer in protobuf: adding a card from a
 * scanned code, the card number's issuer, the holder's identity, the QR codes and their
 * transactions. A bundle's entries are sent as parameters as they are.
 */
public class TsmRpcClient extends BaseTsmApi {
    /**
     * The QR token id of the virtual card with this reference id.
     */
    public TsmRpcModels.UpQrTokenIdResponse queryUpQrTokenId(Context context, String vcReferenceId)
            throws AccountException {
        return call(context, "api/%s/se/pb/getUPQrTokenId", null, TsmRpcModels.UpQrTokenIdResponse.parser(),
                "vcRefId", vcReferenceId);
    }

    /** Adds the bank card a scanned QR code names. */
    public TsmRpcModels.AddCardForQrResponse addCardForQr(Context context, String qrCode, Bundle bundle)
            throws AccountException {
        return call(context, "api/%s/unionPayQr/addCard", null, TsmRpcModels.AddCardForQrResponse.parser(),
                params(bundle, "qrCode", qrCode));
    }

    /** The issuer and kind of the card number in the bundle. */
    public TsmRpcModels.QueryPanForQrResponse queryPanForQr(Context context, Bundle bundle) throws AccountException {
        return call(context, "api/%s/unionPayQr/queryPan", null, TsmRpcModels.QueryPanForQrResponse.parser(),
                params(bundle));
    }

    /** The identity the account's holder verified. */
    public TsmRpcModels.IdentityResponse queryIdentity(Context context) throws AccountException {
        return call(context, "api/%s/unionPayQr/queryIdentity", null, TsmRpcModels.IdentityResponse.parser());
    }

    public TsmRpcModels.CommonResponse bindIdentityInfo(Context context, Bundle bundle) throws AccountException {
        return call(context, "api/%s/unionPayQr/bindIdentity", null, TsmRpcModels.CommonResponse.parser(),
                params(bundle));
    }

    /** Sends the card's verification code by SMS. */
    public TsmRpcModels.CommonResponse requestVerificationCodeForQR(Context context, Bundle bundle)
            throws AccountException {
        return call(context, "api/%s/unionPayQr/sendVerificationCode", null, TsmRpcModels.CommonResponse.parser(),
                params(bundle));
    }

    /** The QR bank cards of the account. */
    public TsmRpcModels.BankCardListForQrResponse getBankCardListForQR(Context context) throws AccountException {
        return call(context, "api/%s/unionPayQr/getBankCardList", null, TsmRpcModels.BankCardListForQrResponse.parser());
    }

    public TsmRpcModels.CommonResponse deleteQrBankCard(Context context, Bundle bundle) throws AccountException {
        return call(context, "api/%s/unionPayQr/deleteCard", null, TsmRpcModels.CommonResponse.parser(),
                params(bundle));
    }

    /** A payment QR code for the card (its reference). */
    public TsmRpcModels.UpQrCodeResponse getUpQrCode(Context context, String cardRef) throws AccountException {
        return call(context, "api/%s/se/pb/getUPQrCode", null, TsmRpcModels.UpQrCodeResponse.parser(),
                "cardRef", cardRef);
    }

    /** The state of the transaction paid with the QR code. */
    public TsmRpcModels.UpTransStatusResponse getQrTransStatus(Context context, String qrNo, String qrToken)
            throws AccountException {
        return call(context, "api/%s/se/pb/getUPTransStatus", null, TsmRpcModels.UpTransStatusResponse.parser(),
                "qrNo", qrNo, "qrToken", qrToken);
    }

    /** Signs an in-app payment of the QR card for a phone without NFC. */
    public TsmRpcModels.TransDataForNonNFCResponse requestInappTransNoNFC(Context context, QrBankCardInfo cardInfo,
                                                                          InAppTransData data) throws AccountException {
        return call(context, "api/%s/unionPayQr/inappTransNoNfc", null, TsmRpcModels.TransDataForNonNFCResponse.parser(),
                "vcReferenceId", cardInfo.mVCReferenceId,
                "transactionNo", data.getTransactionNo(),
                "merchantId", data.getMerchantId(),
                "payAmount", String.valueOf(data.getPayAmount()));
    }

    /** The bundle's entries (as text), then the extra name, value pairs. */
    private static String[] params(Bundle bundle, String... extra) {
        List<String> out = new ArrayList<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value != null) {
                    out.add(key);
                    out.add(String.valueOf(value));
                }
            }
        }
        for (String e : extra) {
            out.add(e);
        }
        return out.toArray(new String[0]);
    }
}
