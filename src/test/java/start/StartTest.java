package start;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import stubs.device.ConsentDeclareActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The program starts: the manifest's Application is created on a provisioned phone, the launcher
 * asks a fresh device for consent, and once the user agrees the card list entry opens.
 */
@RunWith(StartRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {
    private StartHost host;

    @Before
    public void boot() throws Exception {
        host = new StartHost();
        host.boot();
    }

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    @Test
    public void freshDeviceAsksForConsent() {
        assertEquals(StartHost.APP, RuntimeEnvironment.getApplication().getClass().getName());
        Activity top = host.launch(launcher());
        assertTrue("consent page expected, got " + top, top instanceof ConsentDeclareActivity);
        boolean privacyScreen = false;
        for (Activity a : host.activities()) {
            privacyScreen |= a.getClass().getName().equals("com.miui.dalmedor.ui.privacy.PrivacyDialogActivity");
        }
        assertTrue("the consent screen runs under " + host.activities(), privacyScreen);
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("同意"));
    }

    @Test
    public void afterConsentTheCardListOpens() {
        host.launch(launcher());
        Activity top = host.answerConsent(true);
        assertNotNull(top);
        assertEquals("com.miui.dalmedor.ui.CardListActivity", top.getClass().getName());
        assertNotNull("the card list shows its layout", top.findViewById(android.R.id.content));
        assertTrue(((android.view.ViewGroup) top.findViewById(android.R.id.content)).getChildCount() > 0);
    }
}
