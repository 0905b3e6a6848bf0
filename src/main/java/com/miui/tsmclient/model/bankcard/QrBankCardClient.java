/*
 * Bridges QR bank card requests from callers to the inherited mSeiTsmAuthManager and folds each
 * reply into a BaseResponse. Most request methods share one shape: start from a failure code, read
 * the result and error text from the reply if one came back, return the reply (or one field of it)
 * on result 0, and otherwise fall through to a code-plus-description response. fillFromTsm is a
 * static helper that turns card list entries into QrBankCardInfo objects. requestInAppPay writes
 * signing data back into the caller's InAppTransData.
 */
package com.miui.tsmclient.model.bankcard;

import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.InAppTransData;
import com.miui.dalmedor.entity.QrBankCardInfo;
import com.miui.dalmedor.model.BaseResponse;
import com.miui.tsmclient.model.mitsm.MiTSMCardClient;
import com.miui.tsmclient.model.mitsm.MiTsmErrorCode;
import tsmapi.AccountException;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the auth manager's QR bank card calls in BaseResponse. A null reply, a non-zero result or
 * a AccountException all come back as an error response; only AccountException is caught, so
 * other exceptions reach the caller.
 */
public class QrBankCardClient extends MiTSMCardClient {

    public BaseResponse issue(Context context, String qrCode, Bundle bundle){
        // Stays -1 when the manager returns null, so a missing reply still yields a non-zero code.
        int resultCode = -1;
        String errorDesc = "";
        try {
            TsmRpcModels.AddCardForQrResponse addCardForQrResponse = mSeiTsmAuthManager.addCardForQr(context, qrCode, bundle);
            if (addCardForQrResponse != null) {
                // Unlike the other request methods here, the raw result is compared with 0 without
                // first passing through MiTsmErrorCode.format.
                resultCode = addCardForQrResponse.getResult();
                errorDesc = addCardForQrResponse.getErrorDesc();
            }
            LogUtils.d("issue qrBankCard resultCode: " + resultCode);
            if (resultCode == 0) {
                // On success the whole AddCardForQrResponse becomes the response data and
                // errorDesc is dropped.
                return new BaseResponse(0, addCardForQrResponse);
            }
        } catch (AccountException e) {
            // The exception's own code and message replace the defaults, so the caller gets the
            // same code-plus-description shape as for a non-zero reply.
            resultCode = e.getErrorCode();
            errorDesc = e.getMessage();
            LogUtils.e("issue qrBankCard failed with an tsmapi exception.", e);
        }
        return new BaseResponse(resultCode, errorDesc);
    }

    public BaseResponse queryPan(Context context, Bundle bundle){
        int resultCode = -1;
        String errorDesc = "";
        try {
            TsmRpcModels.QueryPanForQrResponse response = mSeiTsmAuthManager.queryPanForQr(context, bundle);
            if (response != null) {
                // The reply's result passes through MiTsmErrorCode.format before the 0 check, so
                // success depends on the formatted value, not the raw one.
                resultCode = MiTsmErrorCode.format(response.getResult());
                errorDesc = response.getErrorDesc();
            }
            LogUtils.d("queryPanForQr resultCode: " + resultCode);
            if (resultCode == 0) {
                return new BaseResponse(0, response);
            }
        } catch (AccountException e) {
            resultCode = e.getErrorCode();
            errorDesc = e.getMessage();
            LogUtils.e("queryPanForQr failed with an tsmapi exception.", e);
        }
        return new BaseResponse(resultCode, errorDesc);
    }

    public BaseResponse queryIdentity(Context context){
        int resultCode = -1;
        String errorDesc = "";
        try {
            TsmRpcModels.IdentityResponse identityResponse = mSeiTsmAuthManager.queryIdentity(context);
            if (identityResponse != null) {
                resultCode = MiTsmErrorCode.format(identityResponse.getResult());
                errorDesc = identityResponse.getErrorDesc();
            }
            LogUtils.d("queryIdentity resultCode: " + resultCode);
            if (resultCode==0) {
                LogUtils.v("queryIdentity resultCode: " + resultCode);
                return new BaseResponse(0, identityResponse);
            }

        } catch (AccountException e) {
            resultCode = e.getErrorCode();
            errorDesc = e.getMessage();
            LogUtils.e("queryIdentity failed with an tsmapi exception.", e);
        }
        return new BaseResponse(resultCode, errorDesc);
    }

    public BaseResponse bindIdentityInfo(Context context, Bundle bundle){
        int resultCode = -1;
        String errorDesc = "";
        try {
            TsmRpcModels.CommonResponse response = mSeiTsmAuthManager.bindIdentityInfo(context, bundle);
            if (response != null) {
                resultCode = MiTsmErrorCode.format(response.getResult());
                errorDesc = response.getErrorDesc();
            }
            LogUtils.d("bindIdentityInfo resultCode: " + resultCode);
            if (resultCode == 0) {
                return new BaseResponse(0, response);
            }
        } catch (AccountException e) {
            resultCode = e.getErrorCode();
            errorDesc = e.getMessage();
            LogUtils.e("bindIdentityInfo failed with an tsmapi exception.", e);
        }
        return new BaseResponse(resultCode, errorDesc);
    }

    public BaseResponse requestVerificationCode(Context context, Bundle bundle) {
        int resultCode = -1;
        String errorDesc = "";
        try {
            TsmRpcModels.CommonResponse response = mSeiTsmAuthManager.requestVerificationCodeForQR(context, bundle);
            if (response != null) {
                resultCode = MiTsmErrorCode.format(response.getResult());
                errorDesc = response.getErrorDesc();
            }
            LogUtils.d("requestVerificationCode result: " + resultCode);
            if (resultCode == 0) {
                // A null reply leaves -1, so reaching this return means the reply was non-null.
                return new BaseResponse(resultCode, response);
            }
        } catch (AccountException e) {
            resultCode = e.getErrorCode();
            errorDesc = e.getMessage();
            LogUtils.e("requestVerificationCode failed with an tsmapi exception.", e);
        }
        return new BaseResponse(resultCode, errorDesc);
    }

    public BaseResponse queryBankCardList(Context context){
        int resultCode = -1;
        String errorDesc = "";
        try {
            TsmRpcModels.BankCardListForQrResponse response = mSeiTsmAuthManager.getBankCardListForQR(context);
            if (response != null) {
                resultCode = MiTsmErrorCode.format(response.getResult());
                errorDesc = response.getErrorDesc();
            }
            LogUtils.d("queryQrBankCardList result: " + resultCode);
            if (resultCode == 0) {
                // The reply is passed as the data item; QrBankCardOperation.updateCardInfo casts
                // mDatas[0] back to BankCardListForQrResponse, so the type passed here must stay
                // BankCardListForQrResponse.
                return new BaseResponse(resultCode, response);
            }

        } catch (AccountException e) {
            resultCode = e.getErrorCode();
            errorDesc = e.getMessage();
            LogUtils.e("queryQrBankCardList failed with an tsmapi exception.", e);
        }
        return new BaseResponse(resultCode, errorDesc);
    }

    public BaseResponse deleteCards(Context context, Bundle bundle) {
        // Starts at -2 rather than -1, so a null reply from deleteQrBankCard is reported as -2.
        int resultCode = -2;
        String errorDesc = "";
        try {
            TsmRpcModels.CommonResponse response = mSeiTsmAuthManager.deleteQrBankCard(context, bundle);
            if (response != null) {
                resultCode = MiTsmErrorCode.format(response.getResult());
                errorDesc = response.getErrorDesc();
            }
            LogUtils.d("deleteQrBankCards result: " + resultCode);
        } catch (AccountException e) {
            resultCode = e.getErrorCode();
            errorDesc = e.getMessage();
            LogUtils.e("failed to delete qr bank card", e);
        }
        // There is no separate success branch: a formatted result of 0 returns BaseResponse(0,
        // errorDesc), carrying the reply's description but not the reply itself.
        return new BaseResponse(resultCode, errorDesc);
    }

    public BaseResponse getUpQrCode(Context context, String cardRef) {
        int resultCode = -1;
        String errorDesc = "";
        try {
            TsmRpcModels.UpQrCodeResponse upQrCodeResponse = mSeiTsmAuthManager.getUpQrCode(context, cardRef);
            if (upQrCodeResponse != null) {
                resultCode = MiTsmErrorCode.format(upQrCodeResponse.getResult());
                errorDesc = upQrCodeResponse.getErrorDesc();
            }
            LogUtils.d("getUpQrCode result: " + resultCode);
            if (resultCode == 0) {
                // Only the QR number is returned alongside errorDesc; the rest of UpQrCodeResponse
                // is discarded. A result of 0 here implies the reply was non-null, because a null
                // reply leaves -1, so getQrNo cannot be called on null.
                return new BaseResponse(0, errorDesc, upQrCodeResponse.getQrNo());
            }
        } catch (AccountException e) {
            resultCode = e.getErrorCode();
            errorDesc = e.getMessage();
            LogUtils.e("failed to get qr code", e);
        }
        return new BaseResponse(resultCode, errorDesc);
    }

    public BaseResponse getQrTransStatus(Context context, String qrNo, String qrToken) {
        int resultCode = -1;
        String errorDesc = "";
        try {
            TsmRpcModels.UpTransStatusResponse transStatusResponse = mSeiTsmAuthManager.getQrTransStatus(context, qrNo, qrToken);
            if (transStatusResponse != null) {
                resultCode = MiTsmErrorCode.format(transStatusResponse.getResult());
                errorDesc = transStatusResponse.getErrorDesc();
            }
            LogUtils.d("getQrTransStatus result: " + resultCode);
            if (resultCode == 0) {
                // As in getUpQrCode, reaching this line means the reply was non-null, and only the
                // transaction status field is passed back.
                return new BaseResponse(0, errorDesc, transStatusResponse.getTransStatus());
            }
        } catch (AccountException e) {
            resultCode = e.getErrorCode();
            errorDesc = e.getMessage();
            LogUtils.e("failed to get qr code", e);
        }
        return new BaseResponse(resultCode, errorDesc);
    }

    /**
     * Converts each TSM card entry, in list order, into a new QrBankCardInfo, copying card fields
     * first and then issuer fields. An empty input gives an empty list, and a null list throws
     * when the loop starts. Card type and issue channel are stored as their enum numbers rather
     * than as enum objects.
     */
    public static List<QrBankCardInfo> fillFromTsm(List<TsmRpcModels.QrCardInfo> cardInfoList) {
        List<QrBankCardInfo> cardInfos = new ArrayList<QrBankCardInfo>();
        QrBankCardInfo qrBankCardInfo;
        TsmRpcModels.CardIssuerInfo cardIssuerInfo;
        for (TsmRpcModels.QrCardInfo qrCardInfo : cardInfoList) {
            qrBankCardInfo = new QrBankCardInfo();
            /**card info**/
            qrBankCardInfo.mVCReferenceId = qrCardInfo.getCardReferenceId();
            qrBankCardInfo.mPanLastDigits = qrCardInfo.getLastDigits();
            qrBankCardInfo.mBankCardType = qrCardInfo.getCardType().getNumber();
            /**issuer info**/
            cardIssuerInfo = qrCardInfo.getIssuerInfo();
            qrBankCardInfo.mBankName = cardIssuerInfo.getBankName();
            qrBankCardInfo.mIssuerId = cardIssuerInfo.getIssuerId();
            qrBankCardInfo.mIssuerChannel = cardIssuerInfo.getCardIssueChannel().getNumber();
            qrBankCardInfo.mBankLogoUrl = cardIssuerInfo.getLogoUrl();
            qrBankCardInfo.mBankLogoWithNameUrl = cardIssuerInfo.getLogoWithBankNameUrl();
            qrBankCardInfo.mBankContactNum = cardIssuerInfo.getContactNumber();
            qrBankCardInfo.mBgImage = cardIssuerInfo.getBgImage();
            qrBankCardInfo.mServiceHotline = cardIssuerInfo.getHotline();

            cardInfos.add(qrBankCardInfo);

        }
        return cardInfos;
    }

    @Override
    public BaseResponse issue(Context context, CardInfo cardInfo, Bundle extraData) {
        // Returns null for this overload; QrBankCardOperation.addCardRequest calls the QR code
        // overload above instead.
        return null;
    }

    public BaseResponse requestInAppPay(Context context, CardInfo cardInfo, InAppTransData data) {
        int resultCode = -1;
        String errorDesc = "";
        try {
            // The cast requires cardInfo to be a QrBankCardInfo; any other CardInfo subtype throws
            // ClassCastException, which this method does not catch.
            TsmRpcModels.TransDataForNonNFCResponse nfcResponse = mSeiTsmAuthManager.requestInappTransNoNFC(context,(QrBankCardInfo) cardInfo, data);
            if (nfcResponse != null) {
                resultCode = MiTsmErrorCode.format(nfcResponse.getResult());
                if (resultCode == 0) {
                    // On success the signature, key index and QR token are written into the
                    // caller's data object, which is then returned as the response data, so the
                    // caller's instance is changed in place.
                    data.setMiTsmSignedData(nfcResponse.getSign());
                    data.setMiTsmSignKeyIndex(nfcResponse.getKeyIndex());
                    data.setQrToken(nfcResponse.getQrToken());
                    return new BaseResponse(resultCode, data);
                } else {
                    // A non-zero result returns only the code: no errorDesc is attached and the
                    // debug log below is skipped.
                    return new BaseResponse(resultCode);
                }
            }
        } catch (AccountException e) {
            resultCode = e.getErrorCode();
            errorDesc = e.getMessage();
            LogUtils.e("failed to request inapp pay.", e);
        }
        // Reached only after a null reply or a AccountException.
        LogUtils.d("requestInAppPay result: " + resultCode);
        return new BaseResponse(resultCode, errorDesc);
    }

    public int getMipayStatus() {
        // Returns 6 on every call, regardless of card or account state.
        return 6;
    }


}
