package start;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.entrance.EntranceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Entries by id: the manifest's entry_id meta-data maps each id to its Activity; an unknown id or a
 * link outside the allowed hosts gives no route.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EntranceRoutingTest {
    private static Intent link(String id) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.nextpay.com?id=" + id));
    }

    private EntranceManager manager() {
        return EntranceManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void anEntryIdMapsToItsActivity() {
        assertEquals("com.miui.dalmedor.ui.CardListActivity", manager().parseIntent(link("CardListEntry"), null).getEntryId());
        assertEquals("com.miui.dalmedor.ui.MifareCardListActivity", manager().parseIntent(link("MifareListEntry"), null).getEntryId());
        assertEquals("com.miui.dalmedor.ui.RechargeActivity", manager().parseIntent(link("RechargeEntry"), null).getEntryId());
    }

    @Test
    public void anUnknownEntryHasNoRoute() {
        assertNull(manager().parseIntent(link("NoSuchEntry"), null));
        assertNull(manager().parseIntent(new Intent(Intent.ACTION_VIEW), null));
        assertNull(manager().parseIntent(link("CardListEntry"), new String[]{"https://other.example"}));
    }
}
