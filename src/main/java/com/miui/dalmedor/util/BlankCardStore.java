/*
 * Keeps a per-card "blank" flag in PreferenceUtils storage, under a key built from the card id.
 * Reads return false, and writes do nothing, when AppEnvironment has no context.
 */
package com.miui.dalmedor.util;

import android.content.Context;

public class BlankCardStore {
    /**
     * The key is the prefix plus the id, so id "42" gives "blank_card_42" and a null id gives
     * "blank_card_null".
     */
    private static String blankCardKey(String cardId) {
        return "blank_card_" + cardId;
    }

    public static boolean isBlankCard(String cardId) {
        Context context = AppEnvironment.getContext();
        if (context == null) return false;
        // Defaults to false, so a card that was never marked, or was cleared, reads as not blank.
        return PreferenceUtils.getBoolean(context, blankCardKey(cardId), false);
    }

    public static void clearBlankCard(String cardId) {
        Context context = AppEnvironment.getContext();
        if (context == null) return;
        PreferenceUtils.remove(context, blankCardKey(cardId));
    }

    public static void markAsBlankCard(String cardId) {
        Context context = AppEnvironment.getContext();
        if (context == null) return;
        PreferenceUtils.putBoolean(context, blankCardKey(cardId), true);
    }
}
