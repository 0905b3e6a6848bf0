package com.miui.dalmedor.util;

import android.app.Application;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Values the jobs keep in the app's settings and read back under the same name: the card the RF
 * field picks (portrait and landscape apart), the cached transit data the account change drops,
 * the quick-pick card the settings write and the pick helpers read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferenceRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static CardInfo card(String type, String aid) {
        CardInfo card = CardInfoFactory.makeCardInfo(type, new org.json.JSONObject());
        card.mAid = aid;
        return card;
    }

    @Test
    public void theRfPickedCardIsKeptPerOrientation() {
        PreferenceUtils.setQuickCard(app, card("BJT", "A1"), false);
        PreferenceUtils.setQuickCard(app, card("MIFARE_ENTRANCE", "A2"), true);
        assertEquals("A1", PreferenceUtils.getQuickCardInfo(app, false).mAid);
        assertEquals("BJT", PreferenceUtils.getQuickCardInfo(app, false).mCardType);
        assertEquals("A2", PreferenceUtils.getRfCardCacheData(app, true).getAid());
        assertTrue(PreferenceUtils.getQuickCardInfo(app, true).isMiFareCard());
        PreferenceUtils.setQuickCard(app, null, false);
        assertNull(PreferenceUtils.getQuickCardInfo(app, false));
        assertEquals("A2", PreferenceUtils.getQuickCardInfo(app, true).mAid);
    }

    @Test
    public void clearingTheTransitCacheKeepsTheCardCache() {
        PreferenceUtils.putBoolean(app, "key_trans_cached", true);
        PreferenceUtils.putString(app, "key_cloud_cached", "[]");
        PreferenceUtils.putBoolean(app, "key_cards_cached", true);
        PreferenceUtils.clearTransCache(app);
        assertFalse(PreferenceUtils.contains(app, "key_trans_cached"));
        assertFalse(PreferenceUtils.contains(app, "key_cloud_cached"));
        assertTrue(PreferenceUtils.getBoolean(app, PreferenceUtils.KEY_CACHE_FIRST, false));
    }

    @Test
    public void settingsWrittenThroughEitherNameReadBack() {
        PrefUtils.putString(app, "key_rf_intelligent_quick_card_aid", "A3");
        assertEquals("A3", PreferenceUtils.getString(app, "key_rf_intelligent_quick_card_aid", null));
        PreferenceUtils.putString(app, "key_rf_intelligent_transit_card_aid", "A4");
        assertEquals("A4", PreferenceUtils.getDefaultTransCardAid(app));
        PrefUtils.setTravelInfoTip(app, "A1", "tip");
        assertEquals("tip", PrefUtils.getTravelInfoTip(app, "A1"));
        PrefUtils.setTravelInfoTip(app, "A1", null);
        assertNull(PrefUtils.getTravelInfoTip(app, "A1"));
    }
}
