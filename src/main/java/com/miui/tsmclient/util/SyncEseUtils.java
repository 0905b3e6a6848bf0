/*
 * Runs a card-only eSE sync through MiTSMCardClient. When the sync reports success with work done,
 * it refreshes the cached bank, Mifare and eID cards and removes daemon records for cards that are
 * gone. Exceptions are logged and not rethrown, and an interruption restores the thread's
 * interrupt flag.
 */
package com.miui.tsmclient.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.EidCardInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.model.BaseResponse;
import com.miui.tsmclient.model.mitsm.MiTSMCardClient;
import tsmapi.AccountException;
import com.miui.dalmedor.service.DaemonService;

import java.io.IOException;
import java.util.List;
import com.miui.dalmedor.util.LogUtils;

public class SyncEseUtils {

    private SyncEseUtils() {
    }

    public static void deleteSync(Context context, CardInfo deleteCard) {
        if (deleteCard == null) {
            // A null card is replaced by a "DUMMY" card so the session and sync calls still
            // receive one.
            deleteCard = new CardInfo("DUMMY");
        }
        MiTSMCardClient cardClient = new MiTSMCardClient();
        Bundle extra = new Bundle();
        extra.putBoolean("only_sync_card", true);
        try {
            BaseResponse response = cardClient.syncEse(context, deleteCard,
                    cardClient.getSession(context, deleteCard, null), extra);
            // A failed response, or one whose message is "no_apdu", ends here without touching the
            // cache.
            if (!response.isSuccess() || TextUtils.equals(response.mMsg, "no_apdu")) {
                return;
            }
            LogUtils.d("sync successfully");
            // Refresh the cached cards and drop daemon records of cards that no longer exist
            List<CardInfo> mifareCards = CardInfoManager.getInstance(context).getMifareCards(null);
            List<CardInfo> eidCards = CardInfoManager.getInstance(context).getEidCards(null);
            // The Mifare and eID lists are read and merged before the updates below, then handed
            // to the daemon cleanup.
            mifareCards.addAll(eidCards);
            CardInfoManager.getInstance(context).updateCards(new BankCardInfo());
            CardInfoManager.getInstance(context).updateCards(new MifareCardInfo());
            CardInfoManager.getInstance(context).updateCards(new EidCardInfo());
            DaemonService.clearNotExistedCardRecord(context, mifareCards);
        } catch (IOException e) {
            LogUtils.e("sync failed with an io exception.", e);
        } catch (AccountException e) {
            LogUtils.e("sync failed with an tsmapi exception.", e);
        } catch (InterruptedException e) {
            LogUtils.e("sync is interrupted.", e);
            // The interrupt flag is set again because catching InterruptedException clears it.
            Thread.currentThread().interrupt();
        }
    }
}
