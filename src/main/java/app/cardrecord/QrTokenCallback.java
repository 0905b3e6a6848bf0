/*
 * Receives the result of the QR token id lookup started by TradingRecordManager. On failure it
 * reports only the stored card records. On success it queries the UnionPay service for the QR
 * token's transactions and passes this object to QrRecordQueryCallback, which reads its fields.
 */
package app.cardrecord;

import android.content.Context;

import com.miui.dalmedor.entity.QRTokenIdResponse;
import com.miui.dalmedor.util.Logger;

import network.ResultCallback;

import app.bankcard2.UnionPayTsmManager;

class QrTokenCallback implements ResultCallback<QRTokenIdResponse> {
    final Context context;
    final TradingRecordManager.TradingRecordCallback callback;
    final String tokenId;
    final TradingRecordManager manager;

    QrTokenCallback(TradingRecordManager manager, Context context, TradingRecordManager.TradingRecordCallback callback, String tokenId) {
        this.manager = manager;
        this.context = context;
        this.callback = callback;
        this.tokenId = tokenId;
    }

    @Override
    public void onFailed(int errorCode, String message, QRTokenIdResponse result) {
        Logger.debug("get QR token id failed, " + errorCode + message);
        // An empty QR token makes queryRecords skip the QR lookup and merge card records only.
        manager.queryRecords(callback, context, tokenId, "");
    }

    @Override
    public void onSuccess(QRTokenIdResponse response) {
        UnionPayTsmManager unionPayTsmManager = UnionPayTsmManager.getInstance(context);
        unionPayTsmManager.queryTransactionDetails(response.getQRTokenId(), new QrRecordQueryCallback(this, response));
    }
}
