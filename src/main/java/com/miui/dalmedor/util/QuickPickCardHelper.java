package com.miui.dalmedor.util;

import android.content.Context;
import android.text.TextUtils;

import app.card.select.SelectCardPreferenceUtil;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.service.DaemonService;

/**
 * Helper class for quick pick card related operations
 */
public class QuickPickCardHelper {

    /**
     * Enable quick pick card for the given card if not enabled yet
     *
     * @param context  the context
     * @param cardInfo the card to enable quick pick card for
     * @return true if successfully enabled, false if it's already enabled or card is not eligible
     */
    public static boolean enableQuickPickCard(Context context, CardInfo cardInfo) {
        // Skip if card is secure or kept activated
        if (cardInfo.isSecure() || cardInfo.isKeepActivated()) {
            return false;
        }

        // Skip if smart pick card is enabled
        if (SelectCardPreferenceUtil.isSmartPickCardEnabled(context)) {
            return false;
        }

        // Only proceed when the switch is on and no quick card aid is stored yet
        if (!PreferenceUtils.getBoolean(context, "key_switch_quick_pick_card", true)
                || !TextUtils.isEmpty(PreferenceUtils.getString(context, "key_rf_intelligent_quick_card_aid", null))) {
            return false;
        }

        // Enable quick pick card for this card
        PreferenceUtils.putBoolean(context, "key_switch_quick_pick_card", true);
        // The aid is stored as is. A null or empty aid leaves the slot counted as free for the
        // next card.
        PreferenceUtils.putString(context, "key_rf_intelligent_quick_card_aid", cardInfo.mAid);
        DaemonService.updateCardInfo(context, cardInfo, false);

        return true;
    }
}
