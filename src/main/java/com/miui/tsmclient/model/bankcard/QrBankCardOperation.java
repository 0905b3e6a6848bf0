/*
 * Gives the QR bank card flow its operation-level entry points on top of MiTSMCardOperation, with
 * createCardClient supplying a QrBankCardClient. The inherited mMiTSMCardClient is called as a
 * QrBankCardClient throughout. Most methods pass straight through to it. deleteCard first puts the
 * card reference into the request bundle, and updateCardInfo turns the card list reply into
 * QrBankCardInfo objects.
 */
package com.miui.tsmclient.model.bankcard;

import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.InAppTransData;
import com.miui.dalmedor.entity.QrBankCardInfo;
import com.miui.dalmedor.model.BaseResponse;
import com.miui.tsmclient.model.mitsm.MiTSMCardOperation;
import com.miui.tsmclient.seitsm.TsmRpcModels;

public class QrBankCardOperation extends MiTSMCardOperation<QrBankCardClient, QrBankCardInfo> {

    @Override
    protected QrBankCardClient createCardClient() {
        return new QrBankCardClient();
    }

    public BaseResponse queryPan(Context context, Bundle bundle){
        return mMiTSMCardClient.queryPan(context, bundle);
    }

    public BaseResponse requesetVerifyIdentity(Context context){
        return mMiTSMCardClient.queryIdentity(context);
    }

    public BaseResponse bindIdentityInfo(Context context, Bundle bundle){
        return mMiTSMCardClient.bindIdentityInfo(context, bundle);
    }

    public BaseResponse requestVerificationCode(Context context, Bundle bundle) {
        return mMiTSMCardClient.requestVerificationCode(context, bundle);
    }

    public BaseResponse addCardRequest(Context context, String qrCode, Bundle bundle){
        return mMiTSMCardClient.issue(context, qrCode, bundle);
    }

    @Override
    public BaseResponse deleteCard(Context context, QrBankCardInfo qrBankCardInfo, Bundle bundle) {
        // A null bundle is replaced with a new one; a bundle passed in by the caller is modified
        // in place and keeps the card_reference_id entry afterwards.
        if (bundle == null) {
            bundle = new Bundle();
        }
        // qrBankCardInfo must be non-null, or reading mVCReferenceId throws before any request is
        // sent.
        bundle.putString("card_reference_id", qrBankCardInfo.mVCReferenceId);
        return mMiTSMCardClient.deleteCards(context, bundle);
    }


    @Override
    public BaseResponse updateCardInfo(Context context, QrBankCardInfo qrBankCardInfo) {
        // The qrBankCardInfo argument is not used; the full card list is fetched.
        BaseResponse baseResponse = mMiTSMCardClient.queryBankCardList(context);
        if (baseResponse.mResultCode == 0) {
            TsmRpcModels.BankCardListForQrResponse bankCardListForQrResponse = (TsmRpcModels.BankCardListForQrResponse)baseResponse.mDatas[0];
            // On success the raw reply in mDatas[0] is swapped for a List<QrBankCardInfo>. On
            // failure the response is returned unchanged, so callers must check mResultCode before
            // reading mDatas.
            baseResponse.mDatas[0] = QrBankCardClient.fillFromTsm(bankCardListForQrResponse.getCardInfoListList());
        }
        return baseResponse;
    }

    public BaseResponse requestInappPay(Context context, CardInfo cardInfo, InAppTransData data) {
        return mMiTSMCardClient.requestInAppPay(context, cardInfo, data);
    }

}
