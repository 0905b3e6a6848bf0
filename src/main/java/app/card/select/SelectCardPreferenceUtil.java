/*
 * Reads and writes two boolean preference switches, one for quick card picking and one for smart
 * card picking, logging each write. updateCardSummary uses them to fill a settings row. The quick
 * switch takes priority: when it is on, the row shows the stored quick card's name. Smart mode is
 * shown only when quick is off, the smart switch is on, and either the reader strategy or the
 * geofence is available.
 */
package app.card.select;

import android.content.Context;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;

import miuix.preference.TextPreference;

/**
 * 与非接支付选卡相关的配置文件{@link PreferenceUtils}读写使用封装类
 */
public final class SelectCardPreferenceUtil {

    /**
     * Both switches default to false when never written, so an untouched device reports neither
     * mode.
     */
    public static boolean isSmartPickCardEnabled(Context context) {
        return PreferenceUtils.getBoolean(context, "key_switch_intelligent_pick_card", false);
    }

    public static boolean isQuickPickCardEnabled(Context context) {
        return PreferenceUtils.getBoolean(context, "key_switch_quick_pick_card", false);
    }

    public static void setSmartPickCardEnabled(Context context, boolean enabled) {
        PreferenceUtils.putBoolean(context, "key_switch_intelligent_pick_card", enabled);
        Logger.info(TAG, "smart select card switch is turned " + (enabled ? "on" : "off"));
    }

    public static void setQuickPickCardEnabled(Context context, boolean enabled) {
        PreferenceUtils.putBoolean(context, "key_switch_quick_pick_card", enabled);
        Logger.info(TAG, "quick select card switch is turned " + (enabled ? "on" : "off"));
    }

    // 更新选卡设置项的Summary
    public static void updateCardSummary(TextPreference textPreference) {
        final Context context = textPreference.getContext();
        if (SelectCardPreferenceUtil.isQuickPickCardEnabled(context)) {
            // A missing preference gives a null aid, and the card lookup result decides which
            // branch runs.
            final String aid = PreferenceUtils.getString(context, "key_rf_intelligent_quick_card_aid", null);
            final CardInfo cardInfo = CardInfoManager.getInstance(context).getCardInfo(aid);
            if (cardInfo != null) {
                textPreference.setSummary(R.string.uni_setting_rf_card_summary_quick);
                textPreference.setText(cardInfo.getCardName());
            } else {
                // Blanking both fields keeps a removed or unknown quick card from leaving its old
                // name on the row.
                textPreference.setSummary(null);
                textPreference.setText(null);
            }
        } else if ((SelectCardConfigManager.getInstance().isReaderStrategyAvailable()
                || (SelectCardConfigManager.getInstance().isGeoFenceAvailable(context)))
                && isSmartPickCardEnabled(context)) {
            // Reached only when the quick switch is off; availability is checked before the smart
            // switch.
            textPreference.setSummary(R.string.uni_setting_rf_card_summary_smart);
            textPreference.setText(R.string.uni_setting_rf_card_text_smart);
        } else {
            textPreference.setSummary(null);
            textPreference.setText(null);
        }
    }

    private static final String TAG = "SelectCardPreferenceUtil";
}
