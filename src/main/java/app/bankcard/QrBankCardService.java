/*
 * Gives BaseCardHandler a UciTransport as its operation, and every method here calls that
 * transport for QR bank card queries, tokens, enrollment, OTP checks, payments and card removal.
 * Only delete and sync do any work of their own. delete adds the card's reference id to the
 * parameters, and sync converts the raw card-list response into card info objects before returning
 * it.
 */
package app.bankcard;

import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.InAppTransData;
import com.miui.dalmedor.entity.QrBankCardInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.seitsm.TsmRpcModels;

import app.tsm.operation.BaseCardHandler;

/**
 * Handler for QR bank cards. Apart from delete and sync, each method passes its
 * arguments straight to UciTransport.
 */
public class QrBankCardService extends BaseCardHandler<UciTransport, QrBankCardInfo> {

    public ServiceResult queryQrCardList(Context context) {
        return operation.queryQrCardList(context);
    }

    public ServiceResult transferWithCard(Context context, CardInfo card, InAppTransData transData) {
        return operation.transferWithCard(context, card, transData);
    }

    public ServiceResult queryAppletInfo(Context context, Bundle params) {
        return operation.queryAppletInfo(context, params);
    }

    /**
     * Returns a new transport on each call; the other methods reach it only through the operation
     * field.
     */
    @Override
    protected UciTransport createOperation() {
        return new UciTransport();
    }

    public ServiceResult verifyCardOtp(Context context, String cardReferenceId, Bundle params) {
        return operation.verifyCardOtp(context, cardReferenceId, params);
    }

    @Override
    public ServiceResult delete(Context context, QrBankCardInfo card, Bundle params) {
        // A null bundle is replaced so the reference id can always be added. A bundle passed in is
        // changed in place and keeps the caller's other keys.
        if (params == null) {
            params = new Bundle();
        }
        params.putString("card_reference_id", card.mVCReferenceId);
        return operation.operateCard(context, params);
    }

    public ServiceResult checkAppletStatus(Context context, Bundle params) {
        return operation.checkAppletStatus(context, params);
    }

    public String getTransToken(Context context, QrBankCardInfo card, InAppTransData transData) {
        return operation.getTransToken(context, card, transData);
    }

    @Override
    public ServiceResult sync(Context context, QrBankCardInfo card, Bundle extras) {
        // The card and extras arguments are not used; the whole QR card list is queried instead.
        ServiceResult result = operation.queryBankCardListForQr(context);
        // Only code 0 triggers the conversion, and with any other code the result is returned
        // exactly as the transport gave it.
        if (result.code == 0) {
            Object[] objArr = result.data;
            // The first data element is overwritten in place, replacing the
            // BankCardListForQrResponse with the converted card info list. Callers of sync
            // therefore get converted cards, not the raw response.
            objArr[0] = UciTransport.convertCardInfoList(((TsmRpcModels.BankCardListForQrResponse)objArr[0]).getCardInfoListList());
        }
        return result;
    }

    public ServiceResult syncCardInfo(Context context, CardInfo card, Bundle params) {
        return operation.syncCardInfo(context, card, params);
    }

    public ServiceResult queryCardStatus(Context context, Bundle params) {
        return operation.queryCardStatus(context, params);
    }

    public ServiceResult applyTokenForCard(Context context, CardInfo card, String applyChannel, Bundle params) {
        return operation.applyTokenForCard(context, card, applyChannel, params);
    }

    public ServiceResult enrollCard(Context context, CardInfo card, Bundle params) {
        return operation.enrollCard(context, card, params);
    }
}
