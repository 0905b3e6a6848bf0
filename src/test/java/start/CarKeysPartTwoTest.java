package start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import stubs.backend.AppletUpgradeHandlers;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The car-key jobs of the second part from their starts (rename and delete, BLE keys, keyless
 * approach, the key framework's bridges, server pushes) and the applet upgrade. The backend, key
 * framework and nearby-Bluetooth stand-ins answer.
 */
@RunWith(StartRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CarKeysPartTwoTest {
    private final StartHost host = new StartHost();

    @Before
    public void boot() throws Exception {
        host.boot();
    }

    @After
    public void stop() {
        host.stop();
    }

    private Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private int calls(String path) {
        int n = 0;
        for (BackendServer.Call call : host.getBackend().getReceived()) {
            n += call.path.endsWith(path) ? 1 : 0;
        }
        return n;
    }

    /** The upgrade check the app's service runs for a kind of element. */
    private Activity checkUpgrade(Integer businessType) {
        Intent check = new Intent("com.miui.dalmedor.action.CHECK_APPLET_UPGRADE").setPackage(app().getPackageName());
        if (businessType != null) {
            check.putExtra("extra_business_type", businessType);
        }
        app().startService(check);
        host.pump();
        return host.top();
    }

    @Test
    public void anOfferedAppletUpgradeRunsFromItsBulletin() {
        AppletUpgradeHandlers.offer(host.getBackend().getState(), 1, "A0000003330101",
                "{\"title\":\"支付组件升级\",\"nextBtnText\":\"立即升级\",\"progressBarDesc\":\"正在升级支付组件\"}");
        AppletUpgradeHandlers.offer(host.getBackend().getState(), 2, "A0000006320101",
                "{\"title\":\"门卡组件升级\",\"nextBtnText\":\"立即升级\"}");
        assertNull("no type, no check", checkUpgrade(null));
        assertEquals(0, calls("se/checkUpgrade"));
        assertNull("nothing offered for type 3", checkUpgrade(3));
        Activity bulletin = checkUpgrade(1);
        assertEquals("AppletUpgradeBulletinActivity", bulletin.getClass().getSimpleName());
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("支付组件升级"));
        host.tap("立即升级");
        assertEquals("AppletUpgradeProgressActivity", host.top().getClass().getSimpleName());
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("升级成功"));
        host.tap("已完成");
        assertNull("the upgrade of type 1 is done", checkUpgrade(1));
        checkUpgrade(2);
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("门卡组件升级"));
    }
}
