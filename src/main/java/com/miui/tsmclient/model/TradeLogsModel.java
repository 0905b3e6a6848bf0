/*
 * Uploads a card's trade logs to the server, but only in batches: it needs enough new trades or a
 * full day since the last successful upload. Two preferences per card type record the last upload
 * time and the highest trade ID sent. Both are written only after the server answers with code 0,
 * so a failed upload is tried again on the next call.
 */
package com.miui.tsmclient.model;

import android.content.Context;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardTradeInfo;
import card.api.CardService;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.PrefUtils;
import com.dalmedor.smartcard.model.TradeLog;

public class TradeLogsModel extends BaseCardModel {
    private static final int TRADE_LOGS_ALERT_VALUE = 8;
    private static final long ONE_DAY_TIME = 86400000;

    public static TradeLogsModel create(Context context) {
        TradeLogsModel model = new TradeLogsModel();
        model.init(context, null);
        return model;
    }

    public void uploadTradeLogs(CardInfo card) {
        updateCard(card);
        CardTradeInfo cardTradeInfo = new CardTradeInfo(card);
        if (cardTradeInfo.getTradeLogs() == null) {
            LogUtils.e("upload trade logs failed, trade logs is null");
            return;
        }
        long lastUploadTime = PrefUtils.getLong(getContext(), String.format("key_%1$s_last_upload_trade_logs_time", card.mCardType), 0);
        int lastUploadLogId = PrefUtils.getInt(getContext(), String.format("key__%1$s_last_upload_trade_logs_end_id", card.mCardType), 0);
        long now = System.currentTimeMillis();
        int newTradeCount = 0;
        int newMaxTradeLogId = lastUploadLogId;
        // Scans from the last log back towards the first and stops at the first type-1 log whose
        // ID is above the stored mark; the count is its index plus one. Example: with ten logs
        // where index 6 is that first match, the count is 7 and that log's ID becomes the new
        // mark. With no match, the count stays 0 and the mark is unchanged.
        for (int i = cardTradeInfo.getTradeLogs().size() - 1; i >= 0; i--) {
            TradeLog tradeLog = cardTradeInfo.getTradeLogs().get(i);
            if (tradeLog.getTradeType() == 1 && tradeLog.getTradeID() > lastUploadLogId) {
                newTradeCount = i + 1;
                newMaxTradeLogId = tradeLog.getTradeID();
                break;
            }
        }

        // Skips the upload when fewer than 8 new trades exist and a day has not passed; with no
        // stored time (default 0), the day check fails and the upload proceeds.
        if (newTradeCount < TRADE_LOGS_ALERT_VALUE
                && now <= lastUploadTime + ONE_DAY_TIME) {
            return;
        }
        ServiceResult response =
                new CardService().uploadDefaultTransCardTradeLogs(getContext(), cardTradeInfo.toString());
        if (response != null && response.code == 0) {
            PrefUtils.putLong(getContext(), String.format("key_%1$s_last_upload_trade_logs_time", card.mCardType), now);
            PrefUtils.putInt(getContext(), String.format("key__%1$s_last_upload_trade_logs_end_id", card.mCardType), newMaxTradeLogId);
        }
    }
}
