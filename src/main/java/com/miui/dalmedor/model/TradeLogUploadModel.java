/*
 * Uploads a card's trade logs through CardService at most once per 24 hours unless enough new
 * entries have built up, keeping per-card-type state in preferences: the last upload time and the
 * last trade id seen. The card is first refreshed through CardInfoManager, then its logs are
 * wrapped in CardTradeInfo and sent as a string.
 */
package com.miui.dalmedor.model;

import com.miui.tsmclient.model.ServiceResult;
import android.content.Context;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.CardTradeInfo;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;
import com.dalmedor.smartcard.model.TradeLog;

import card.api.CardService;

public class TradeLogUploadModel extends CardModel {

    /**
     * Attaches the new model to the given context before returning it, so getContext works in
     * uploadTradeLogs.
     */
    public static TradeLogUploadModel create(Context context) {
        TradeLogUploadModel model = new TradeLogUploadModel();
        model.attach(context, null);
        return model;
    }
    public void uploadTradeLogs(CardInfo cardInfo) {
        CardInfoManager.getInstance(getContext()).update(cardInfo, null);

        CardTradeInfo cardTradeInfo = new CardTradeInfo(cardInfo);
        if (cardTradeInfo.getTradeLogs() == null) {
            Logger.debug("upload trade logs failed, trade logs is null");
            return;
        }
        //超过24小时上传
        long lastUploadTime = PreferenceUtils.getLong(getContext(), String.format("key_%1$s_last_upload_trade_logs_time",
                cardInfo.mCardType), 0);
        // Both keys are per card type; missing values read as 0, so a first run treats every trade
        // id above 0 as new and the last upload as long past.
        int lastEndID = PreferenceUtils.getInt(getContext(), String.format("key__%1$s_last_upload_trade_logs_end_id",
                cardInfo.mCardType), 0);
        long nowMills = System.currentTimeMillis();
        int endIndex = 0;
        // Scans from the end of the list for an entry of type 1 with an id above lastEndID;
        // endIndex becomes its position plus one, e.g. a match at index 8 of 10 logs gives 9, and
        // stays 0 when nothing matches.
        for (int i = cardTradeInfo.getTradeLogs().size() - 1; i >= 0; i--) {
            TradeLog log = cardTradeInfo.getTradeLogs().get(i);

            if (log.getTradeType() == 1 && log.getTradeID() > lastEndID) {
                endIndex = i + 1;
                lastEndID = log.getTradeID();
                break;
            }
        }
        // Skips the upload while endIndex is below 8 and no more than 86,400,000 ms (24 hours)
        // have passed; e.g. endIndex 9 uploads at once, while endIndex 3 waits until a day after
        // the last upload.
        if (endIndex < 8 && nowMills <= lastUploadTime + 24 * 60 * 60 * 1000) {
            return;
        }

        CardService cardService = new CardService();
        ServiceResult result = cardService.uploadTradeLogs(getContext(), cardTradeInfo.toString());
        // Stored time and id advance only on code 0, so a null or failed result leaves the old
        // values for the next call.
        if (result != null && result.code == 0) {
            PreferenceUtils.putLong(getContext(), String.format("key_%1$s_last_upload_trade_logs_time",
                    cardInfo.mCardType), nowMills);
            PreferenceUtils.putInt(getContext(), String.format("key__%1$s_last_upload_trade_logs_end_id",
                    cardInfo.mCardType), lastEndID);
        }
    }
}
