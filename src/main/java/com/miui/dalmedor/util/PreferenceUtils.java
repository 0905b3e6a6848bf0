package com.miui.dalmedor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.RfCardCacheData;

/**
 * The app's settings store: the default shared preferences of the package, read and written under
 * the keys the callers pass.
 */
public class PreferenceUtils {
    /** Hash of the signed-in account, to tell an account change. */
    public static final String ACCOUNT_HASH_KEY = "key_account_hash";
    /**
     * The transit card that an automatic recharge is for: set when the card is entered or the
     * order is created, read and removed by the recharge.
     */
    public static final String CARD_AID_BEFORE_AUTO_RECHARGE = "key_card_aid_before_auto_recharge";
    public static final String CARD_AID_BEFORE_PAYMENT = CARD_AID_BEFORE_AUTO_RECHARGE;
    public static final String KEY_TRANS_CARD_AID = CARD_AID_BEFORE_AUTO_RECHARGE;
    public static final String PREF_KEY = CARD_AID_BEFORE_AUTO_RECHARGE;
    /** Prefix, followed by a card's aid, of its keep-activated flag. */
    public static final String KEEP_ACTIVATED_PREFIX = "key_keep_activated_";
    public static final String KEEP_ACTIVATED_KEY_PREFIX = KEEP_ACTIVATED_PREFIX;
    public static final String KEY_PREFIX_KEEP_ACTIVATED = KEEP_ACTIVATED_PREFIX;
    /** Prefix, followed by a card's aid, of what is kept of that card for the RF field. */
    public static final String KEY_RF_CARD_PREFIX = "key_rf_card_";
    public static final String KEY_BANK_CARD_TIP = "key_bank_card_tip";
    public static final String KEY_QR_VIEW_EXPANDED = "key_qr_view_expanded";
    public static final String KEY_HARDWARE_WALLET_SUPPORTED = "key_hardware_wallet_supported";
    /** Set once the cards are cached. */
    public static final String KEY_CACHE_FIRST = "key_cards_cached";
    /** Set once the transit cards are cached. */
    public static final String KEY_CACHE_SECOND = "key_trans_cached";

    static final String KEY_PRIVACY_STATUS_DONE = "key_privacy_status_done";
    static final String KEY_CLOUD_CACHED = "key_cloud_cached";
    static final String KEY_LAST_TRANSIT_CARD = "key_last_transit_card";
    static final String KEY_INTELLIGENT_TRANSIT_CARD_AID = "key_rf_intelligent_transit_card_aid";
    static final String KEY_DOUBLE_CLICK_HOME = "key_switch_double_click_home";
    static final String KEY_SE_CLEANED = "key_se_cleaned";
    /** The card the RF field selects (portrait / landscape), as its cache string. */
    static final String KEY_RF_DEFAULT_CARD = "key_rf_default_card_aid";
    static final String KEY_RF_LANDSCAPE_DEFAULT_CARD = "key_rf_landscape_default_card_aid";

    protected PreferenceUtils() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static String getStringValue(Context context, String key, String defValue) {
        return getString(context, key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void saveString(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    public static int getInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static void saveInt(Context context, String key, int value) {
        putInt(context, key, value);
    }

    public static long getLong(Context context, String key, long defValue) {
        return getPreferences(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static boolean contains(Context context, String key) {
        return getPreferences(context).contains(key);
    }

    public static boolean hasKey(Context context, String key) {
        return contains(context, key);
    }

    public static void remove(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }

    public static void removeKey(Context context, String key) {
        remove(context, key);
    }

    public static void removeCache(Context context, String key) {
        remove(context, key);
    }

    /**
     * Records that the key is set, as a true flag under it.
     */
    public static void markKey(Context context, String key) {
        putBoolean(context, key, true);
    }

    public static void clear(Context context) {
        getPreferences(context).edit().clear().apply();
    }

    /**
     * Drops the cached transit data: the cached-transit flag and the cached cloud cards.
     */
    public static void clearTransCache(Context context) {
        getPreferences(context).edit().remove(KEY_CACHE_SECOND).remove(KEY_CLOUD_CACHED).apply();
    }

    /**
     * Whether the user has agreed to the privacy statement (set when the consent completes).
     */
    public static boolean isCtaAgreed(Context context) {
        return getBoolean(context, KEY_PRIVACY_STATUS_DONE, false);
    }

    public static boolean isCtaConfirmed(Context context) {
        return isCtaAgreed(context);
    }

    public static boolean isCtaAccepted(Context context) {
        return isCtaAgreed(context);
    }

    public static boolean isPrivacyConfirmed(Context context) {
        return isCtaAgreed(context);
    }

    /**
     * Calls that come without a page of the app are allowed once the user has agreed to the
     * privacy statement.
     */
    public static boolean isAllowed(Context context) {
        return isCtaAgreed(context);
    }

    public static void markSeCleaned(Context context) {
        putLong(context, KEY_SE_CLEANED, System.currentTimeMillis());
    }

    /**
     * The aid of the transit card the user used last.
     */
    public static String getSelectedAid(Context context) {
        return getString(context, KEY_LAST_TRANSIT_CARD, null);
    }

    /**
     * The transit card the user chose for the intelligent card pick.
     */
    public static String getDefaultTransCardAid(Context context) {
        return getString(context, KEY_INTELLIGENT_TRANSIT_CARD_AID, null);
    }

    /**
     * Writes the double-click-home switch to the system setting of the same name, which the
     * system reads.
     */
    public static void syncSettings(Context context) {
        try {
            Settings.System.putInt(context.getContentResolver(), KEY_DOUBLE_CLICK_HOME,
                    getBoolean(context, KEY_DOUBLE_CLICK_HOME, false) ? 1 : 0);
        } catch (SecurityException e) {
            Logger.w("syncSettings failed", e);
        }
    }

    /**
     * Takes the double-click-home switch back from the system setting, after the preferences
     * were cleared.
     */
    public static void resetPreferences(Context context) {
        int value = Settings.System.getInt(context.getContentResolver(), KEY_DOUBLE_CLICK_HOME, 0);
        putBoolean(context, KEY_DOUBLE_CLICK_HOME, value == 1);
    }

    /**
     * The card the RF field selects, for the portrait or the landscape pick; what the store
     * holds for it, an empty cache string when nothing is set.
     */
    public static RfCardCacheData getRfCardCacheData(Context context, boolean landscape) {
        return new RfCardCacheData(getString(context, rfCardKey(landscape), ""));
    }

    public static RfCardCacheData getDefaultCard(Context context, boolean landscape) {
        return getRfCardCacheData(context, landscape);
    }

    public static RfCardCacheData getRfDefaultCard(Context context, boolean landscape) {
        return getRfCardCacheData(context, landscape);
    }

    public static RfCardCacheData getDefaultCardInfo(Context context, boolean landscape) {
        return getRfCardCacheData(context, landscape);
    }

    public static RfCardCacheData getRfCard(Context context, boolean landscape) {
        return getRfCardCacheData(context, landscape);
    }

    public static RfCardCacheData getCurrentRfCard(Context context, boolean landscape) {
        return getRfCardCacheData(context, landscape);
    }

    public static RfCardCacheData getCachedCard(Context context, boolean landscape) {
        return getRfCardCacheData(context, landscape);
    }

    public static RfCardCacheData getQuickCardCacheData(Context context, boolean landscape) {
        return getRfCardCacheData(context, landscape);
    }

    public static RfCardCacheData getSmartSelectConfig(Context context, boolean landscape) {
        return getRfCardCacheData(context, landscape);
    }

    public static CardInfo getQuickCardInfo(Context context, boolean landscape) {
        return getRfCardCacheData(context, landscape).getCardInfo();
    }

    /**
     * Makes the card the one the RF field selects (portrait or landscape pick); null clears it.
     */
    public static void updateCardInfo(Context context, CardInfo cardInfo, boolean landscape, Bundle extras) {
        if (cardInfo == null) {
            remove(context, rfCardKey(landscape));
        } else {
            putString(context, rfCardKey(landscape), new RfCardCacheData(cardInfo).buildCacheStr());
        }
    }

    public static void setQuickCard(Context context, CardInfo cardInfo, boolean landscape) {
        updateCardInfo(context, cardInfo, landscape, null);
    }

    private static String rfCardKey(boolean landscape) {
        return landscape ? KEY_RF_LANDSCAPE_DEFAULT_CARD : KEY_RF_DEFAULT_CARD;
    }

    /** Stores a flag under the key (the form some callers use for it). */
    public static void saveString(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }
}
