/*
 * Runs a sync session for one card through BusinessTypeHandler. When the session succeeds and
 * actually exchanged APDUs, it refreshes the locally stored bank, Mifare and eID card lists and
 * clears cards that no longer exist. I/O, account and interruption errors are returned as a
 * ServiceResult with code -1 and the exception message instead of being thrown.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.tsm.operation.BusinessTypeHandler;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.EidCardInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.service.DaemonService;

import tsmapi.AccountException;

import java.io.IOException;
import java.util.List;

public class CardSyncUtils {
    public static ServiceResult syncCard(Context context, CardInfo info, Bundle extra) {
        if (info == null) {
            // A null card is replaced by a placeholder CardInfo so that the session still runs.
            info = new CardInfo("DUMMY");
        }

        BusinessTypeHandler business = new BusinessTypeHandler();
        ServiceResult result;
        // Only the default bundle carries only_sync_card=true, and a bundle passed in by the
        // caller is used as it is.
        if (extra == null) {
            extra = new Bundle();
            extra.putBoolean("only_sync_card", true);
        }
        try {
            // The handle from startSyncSession goes straight into executeSyncSession, so the start
            // must finish before execution begins.
            result = business.executeSyncSession(context, info, business.startSyncSession(context, info, null), extra);
            // A failed result, or a success whose message is "no_apdu", returns early and leaves
            // the stored cards untouched.
            if (!result.isSuccess() || TextUtils.equals(result.message, "no_apdu")) {
                return result;
            }
            Logger.info("sync successfully");
            // The old Mifare and eID cards are captured before the three updateCards calls and
            // then handed to clearNotExistedCards.
            List<CardInfo> oldMifareCards = CardInfoManager.getInstance(context).getMifareCards(null);
            oldMifareCards.addAll(CardInfoManager.getInstance(context).getEidCards(null));
            CardInfoManager.getInstance(context).updateCards(new BankCardInfo());
            CardInfoManager.getInstance(context).updateCards(new MifareCardInfo());
            CardInfoManager.getInstance(context).updateCards(new EidCardInfo());
            DaemonService.clearNotExistedCards(context, oldMifareCards);
            return result;
        } catch(IOException e) {
            Logger.error("sync failed with an io exception.", e);
            result = new ServiceResult(-1, e.getMessage());
        } catch(AccountException e) {
            Logger.error("sync failed with an tsmapi exception.",e);
            result = new ServiceResult(-1, e.getMessage());
        } catch (InterruptedException e) {
            Logger.error("sync is interrupted.", e);
            // Restores the thread's interrupt flag, which catching the exception cleared, so that
            // callers further up can still see it.
            Thread.currentThread().interrupt();
            result = new ServiceResult(-1, e.getMessage());
        }
        return result;
    }
}
