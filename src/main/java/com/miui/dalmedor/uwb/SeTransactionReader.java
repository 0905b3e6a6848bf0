package com.miui.dalmedor.uwb;

import android.content.Context;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.util.Logger;
import com.miui.tsmclient.model.ServiceResult;

/**
 * After a gate has been passed with UWB or NFC, reads the station card again from the secure
 * element, so its balance and records show the trip.
 */
public final class SeTransactionReader {
    private static final String TAG = "SeTransactionReader";
    /** The transit card the UWB gates take (the card BLEScanService activates). */
    private static final String UWB_CARD_TYPE = "SZT_MOT";

    private SeTransactionReader() {
    }

    /**
     * Blocks while the card is read; call it off the main thread. Nothing is read when the card is
     * not on this phone.
     */
    public static void readTransactionInfo(Context context) {
        CardInfo cardInfo = CardInfoManager.getInstance(context).getTransCard(UWB_CARD_TYPE);
        if (cardInfo == null) {
            Logger.debug(TAG, "readTransactionInfo no card " + UWB_CARD_TYPE);
            return;
        }
        ServiceResult result = CardInfoManager.getInstance(context).updateCards(cardInfo);
        Logger.debug(TAG, "readTransactionInfo result:" + (result == null ? null : result.code));
    }
}
