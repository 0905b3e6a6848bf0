/*
 * Makes a card the default quick card when none has been chosen yet. trySetDefaultQuickCard
 * returns true only after it stores the card's AID in preferences and passes the card to
 * DaemonService.saveRfCard.
 */
package com.miui.tsmclient.util;

import android.content.Context;
import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.service.DaemonService;
import com.miui.dalmedor.util.PrefUtils;

public class DefaultCardUtil {

    private DefaultCardUtil() {
    }

    public static boolean trySetDefaultQuickCard(final Context context, CardInfo cardInfo) {
        // Secure and keep-activated cards are never auto-picked, and intelligent pick mode being
        // on blocks the change.
        if (cardInfo.isSecure() || cardInfo.isKeepActivated()) {
            return false;
        }
        boolean isIntelligentPicked = PrefUtils.getBoolean(context,
                "key_switch_intelligent_pick_card", false);
        if (isIntelligentPicked) {
            return false;
        }
        // Quick pick defaults to true when unset, and "none" is the stored AID meaning no quick
        // card. So with empty preferences, the first eligible card is chosen.
        boolean isQuickPicked = PrefUtils.getBoolean(context,
                "key_switch_quick_pick_card", true);
        String quickAid = PrefUtils
                .getString(context, "key_rf_intelligent_quick_card_aid", "none");
        if (isQuickPicked && TextUtils.equals(quickAid, "none")) {
            // The true value is written explicitly so the default becomes a stored setting.
            PrefUtils.putBoolean(context, "key_switch_quick_pick_card", true);
            PrefUtils.putString(context, "key_rf_intelligent_quick_card_aid",
                    cardInfo.mAid);
            DaemonService.saveRfCard(context, cardInfo, false);
            return true;
        }
        return false;
    }
}
