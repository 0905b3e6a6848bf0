/*
 * Background worker that refreshes every supported transit card type and uploads the balances of
 * issued cards. For each type, it builds a card, refreshes it through CardInfoManager.updateCards,
 * and keeps the card's trade info with trade logs removed if the card is issued. If any card was
 * kept, the whole list is sent as one string in a SaveCardBalanceRequest queued on RequestManager.
 * The request's success or failure is only logged. onStartCommand can move the service to the
 * foreground before the intent is queued.
 */
package com.miui.tsmclient.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.miui.dalmedor.entity.CardConfigManager;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.CardTradeInfo;
import com.miui.dalmedor.util.IntentSendUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NotificationHelper;

import response.BaseResponse;

import network.RequestManager;
import network.ResultCallback;

import java.util.ArrayList;
import java.util.List;

import tsm.request.SaveCardBalanceRequest;

@Deprecated
public class UploadCardsBalanceService extends IntentService {
    public UploadCardsBalanceService() {
        super("UploadCardsBalanceService");
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        // A null intent is logged and ignored, so no card is refreshed.
        if (intent == null) {
            Logger.logInfo("UploadCardsBalanceService onHandleIntent is called, but the intent is null");
            return;
        }
        Logger.logInfo("start upload cards' balance service");
        ArrayList arrayList = new ArrayList();
        for (String str : CardConfigManager.getInstance().getSupportedTransCardTypes()) {
            CardInfo makeCardInfo = CardInfoFactory.makeCardInfo(str, null);
            // updateCards runs on the same object whose mHasIssue is read next, so the issued
            // check uses the card after the refresh.
            CardInfoManager.getInstance(getApplicationContext()).updateCards(makeCardInfo);
            if (makeCardInfo.mHasIssue) {
                arrayList.add(new CardTradeInfo(makeCardInfo).removeTradeLogs());
            } else {
                Logger.logInfo("upload " + str + "'s balance finished, card not issued ");
            }
        }
        // If no card type yields an issued card, no network request is made.
        if (!arrayList.isEmpty()) {
            // ArrayList.toString joins each element's toString in brackets, separated by commas,
            // and that text is the request body passed in.
            RequestManager.getInstance(getApplicationContext()).enqueue(new SaveCardBalanceRequest(arrayList.toString(), new ResultCallback<BaseResponse>() {
                @Override // network.ResultCallback
                public void onSuccess(BaseResponse baseResponse) {
                    Logger.logDebug("upload cards' balance success");
                }

                @Override // network.ResultCallback
                public void onFailed(int i, String str2, BaseResponse baseResponse) {
                    Logger.logWarn("upload cards' balance failed, error code is " + i + ", error msg is " + str2);
                }
            }));
        }
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int i, int i2) {
        if (IntentSendUtils.isForegroundRequest(intent)) {
            // Promotes the service to the foreground with notification id 1001 only when
            // IntentSendUtils marks the intent as a foreground request; the intent is then queued
            // as usual.
            startForeground(1001, NotificationHelper.buildForegroundNotification(getApplicationContext()));
        }
        return super.onStartCommand(intent, i, i2);
    }
}
