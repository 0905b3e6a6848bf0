/*
 * Runs after the UnionPay transaction query for a QR token finishes, whether it succeeds or fails.
 * On success it stores any returned records. It always ends by asking the manager for the stored
 * card and QR records merged. It uses the context, callback, card token and manager held by the
 * QrTokenCallback that created it.
 */
package app.cardrecord;

import android.os.Bundle;

import com.miui.tsmclient.entity.BankCardTradingRecord;
import com.miui.dalmedor.entity.QRTokenIdResponse;
import com.miui.dalmedor.util.Logger;

import java.util.List;

import app.bankcard2.UnionPayTsmManager;

class QrRecordQueryCallback implements UnionPayTsmManager.ResultCallback {
    final QRTokenIdResponse response;
    final QrTokenCallback qrTokenCallback;

    QrRecordQueryCallback(QrTokenCallback qrTokenCallback, QRTokenIdResponse response) {
        this.qrTokenCallback = qrTokenCallback;
        this.response = response;
    }

    @Override
    public void onError(String errorCode, String message) {
        // A failed QR query still reports whatever records are already stored for both tokens.
        Logger.debug("get new QR trading record failed, " + errorCode + message);
        qrTokenCallback.manager.queryRecords(qrTokenCallback.callback, qrTokenCallback.context, qrTokenCallback.tokenId, response.getQRTokenId());
    }

    @Override
    public void onResult(Bundle bundle) {
        if (bundle != null) {
            String jsonString = bundle.getString("transactionDetail");
            List<BankCardTradingRecord> transactionRecords = BankCardTradingRecord.fromJsonArray(jsonString);
            // The save is queued on the manager's single-thread executor before the query below,
            // so the merged read sees these records.
            qrTokenCallback.manager.saveRecords(qrTokenCallback.context, transactionRecords, null);
        }
        qrTokenCallback.manager.queryRecords(qrTokenCallback.callback, qrTokenCallback.context, qrTokenCallback.tokenId, response.getQRTokenId());
    }
}
