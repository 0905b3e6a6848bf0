package com.miui.tsmclient;

import android.app.Application;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.miui.dalmedor.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the app's broadcast receivers do with the broadcasts they take. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void initWork() {
        // The app's WorkManager is set up by the platform's startup provider, which the test host
        // does not run; each test gets a fresh one.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());
    }

    @Test
    public void outsideConsentMarksPrivacyDoneQueuesItsUploadAndTellsNextpay() throws Exception {
        PreferenceUtils.putBoolean(app, "key_cta_cached", true);
        long before = System.currentTimeMillis();
        new CTABroadcastReceiver().onReceive(app, new Intent("com.mipay.action.CTA"));
        assertTrue(PreferenceUtils.isCtaAgreed(app));
        assertTrue(PreferenceUtils.getLong(app, "key_privacy_status", 0L) >= before);
        assertFalse(PreferenceUtils.contains(app, "key_cta_cached"));
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("PUSH_PRIVACY_STATUS_WORKER").get().size());
        Intent forwarded = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.miui.nextpay.action.CTA", forwarded.getAction());
        assertEquals("com.miui.nextpay", forwarded.getPackage());
    }

    @Test
    public void otherActionsLeaveConsentAlone() {
        new CTABroadcastReceiver().onReceive(app, new Intent("com.mipay.action.OTHER"));
        assertFalse(PreferenceUtils.isCtaAgreed(app));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void bootHandsTheQuickSwipingResetToTheAppsService() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.miui.dalmedor.action.Quick_Swiping_Card_Reset", started.getAction());
        assertEquals(app.getPackageName(), started.getPackage());
    }

    @Test
    public void otherBroadcastsStartNothingOnBoot() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        new BootReceiver().onReceive(app, null);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
