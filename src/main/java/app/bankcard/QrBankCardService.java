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
 * Handler for QR bank cards. Apart from operateCard and updateCards, each method passes its
 * arguments straight to UciTransport.
 */
public class QrBankCardService extends BaseCardHandler<UciTransport, QrBankCardInfo> {

    public ServiceResult queryQrCardList(Context context) {
        return transport.queryQrCardList(context);
    }

    public ServiceResult transferWithCard(Context context, CardInfo card, InAppTransData transData) {
        return transport.transferWithCard(context, card, transData);
    }

    public ServiceResult queryAppletInfo(Context context, Bundle params) {
        return transport.queryAppletInfo(context, params);
    }

    @Override
    protected UciTransport createTransport() {
        return new UciTransport();
    }

    public ServiceResult verifyCardOtp(Context context, String cardReferenceId, Bundle params) {
        return transport.verifyCardOtp(context, cardReferenceId, params);
    }

    @Override
    public ServiceResult operateCard(Context context, QrBankCardInfo card, Bundle params) {
        // A null params is replaced by a new Bundle. A caller's bundle is changed in place and
        // gains "card_reference_id".
        if (params == null) {
            params = new Bundle();
        }
        params.putString("card_reference_id", card.mVCReferenceId);
        return transport.operateCard(context, params);
    }

    public ServiceResult checkAppletStatus(Context context, Bundle params) {
        return transport.checkAppletStatus(context, params);
    }

    public String getTransToken(Context context, QrBankCardInfo card, InAppTransData transData) {
        return transport.getTransToken(context, card, transData);
    }

    @Override
    public ServiceResult updateCards(Context context, QrBankCardInfo card) {
        ServiceResult result = transport.queryBankCardListForQr(context);
        // Only when code is 0 is the first data element replaced, from the raw list response to
        // the converted card list. Any other code returns the data untouched.
        if (result.code == 0) {
            Object[] objArr = result.data;
            objArr[0] = UciTransport.convertCardInfoList(((TsmRpcModels.BankCardListForQrResponse)objArr[0]).getCardInfoListList());
        }
        return result;
    }

    public ServiceResult syncCardInfo(Context context, CardInfo card, Bundle params) {
        return transport.syncCardInfo(context, card, params);
    }

    public ServiceResult queryCardStatus(Context context, Bundle params) {
        return transport.queryCardStatus(context, params);
    }

    public ServiceResult applyTokenForCard(Context context, CardInfo card, String applyChannel, Bundle params) {
        return transport.applyTokenForCard(context, card, applyChannel, params);
    }

    public ServiceResult enrollCard(Context context, CardInfo card, Bundle params) {
        return transport.enrollCard(context, card, params);
    }
}
