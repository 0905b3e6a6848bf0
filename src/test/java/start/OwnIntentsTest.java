package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import com.miui.dalmedor.util.NextPayLinkUtils;

/**
 * Each action and link that the app's own code sends to its own package (as the code writes it,
 * with setPackage) resolves to the one declared component that takes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OwnIntentsTest {
    private static final String A = "com.miui.dalmedor.action.";
    private static final String MAIN = "com.miui.tsmclient.ui.MainActivity";

    /** How it is sent (activity, service, broadcast), the action or VIEW link, who takes it. */
    private static final String[][] SENT = {
            {"activity", A + "CTA", "com.miui.dalmedor.ui.privacy.PrivacyDialogActivity"},
            {"activity", A + "CLEAN_SE", "com.miui.tsmclient.ui.clean.CleanSeCardActivity"},
            {"activity", A + "PAY_TOOL", "com.miui.dalmedor.ui.pay.DranoNexActivity"},
            {"activity", A + "REQUEST_PIN", "com.miui.dalmedor.ui.inapp.InAppActivity"},
            {"activity", A + "REQUEST_INAPP_TRANSACTION", "com.miui.dalmedor.ui.inapp.InAppActivity"},
            {"activity", A + "NOTIFY_PAY_RESULT", "com.miui.dalmedor.ui.inapp.InAppActivity"},
            {"activity", "com.miui.intent.action.DOUBLE_CLICK", "com.miui.dalmedor.ui.quick.DoubleClickActivity"},
            {"activity", "dalmedor://card?type=0&action=issue_mifare", MAIN},
            {"activity", "dalmedor://card?type=BANKCARD&action=mipay_list", MAIN},
            {"activity", "https://wallet.example?action=issue&type=BANKCARD", MAIN},
            {"activity", "https://dalmedor.miui.com?action=recharge&type=SZT", MAIN},
            {"service", "com.miui.tsmclientsdk.action.SE_INTERACTION_SERVICE", "com.miui.tsmclient.service.SEInteractionService"},
            {"service", "com.miui.dalmedor.evreza.ccc.api.action.DKF_SERVICE", "com.miui.dalmedor.service.DKFService"},
            {"service", A + "AUTO_RECHARGE", "com.miui.dalmedor.service.AutoRechargeService"},
            {"service", A + "WAKE_UP_DAEMON", "com.miui.dalmedor.service.DaemonService"},
            {"service", A + "SWIPE_CARD_CONFIG", "com.miui.dalmedor.service.FetchConfigService"},
            {"service", A + "SET_DOUBLE_PRESS_POWER", "com.miui.tsmclient.service.PublicTsmFeatureService"},
            {"service", A + "PUSH_TRANSACTION", "com.miui.tsmclient.service.PushTasksExecuteService"},
            {"service", A + "Quick_Swiping_Card_Reset", "com.miui.dalmedor.service.QuickSwipingCardByTimeService"},
            {"service", "com.miui.action.NFC_ADAPTER_STATE_CHANGED", "com.miui.tsmclient.service.NfcStateService"},
            {"service", "com.miui.tsmclient.action.ACTION_UPLOAD_HCI_INFO", "com.miui.tsmclient.analytics.UploadIxroFenService"},
            {"service", "com.miui.dalmedor.START_ORDER_TASK", "com.miui.dalmedor.service.RechargeBackgroundService"},
            {"broadcast", A + "TRAVEL_BROADCAST", "com.miui.dalmedor.TravelNotificationReceiver"},
            {"broadcast", "com.xiaomi.mms.nearby.CAR_DATA_STATE_CHANGED", "com.miui.dalmedor.broadcast.BLECarKeyEventBroadcast"},
    };

    @Test
    public void eachIntentTheCodeSendsToItsOwnPackageResolves() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        List<String> wrong = new ArrayList<>();
        for (String[] sent : SENT) {
            Intent intent = sent[1].contains("://")
                    ? new Intent(Intent.ACTION_VIEW, Uri.parse(sent[1])) : new Intent(sent[1]);
            intent.setPackage("com.miui.dalmedor");
            List<ResolveInfo> found = sent[0].equals("activity") ? pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    : sent[0].equals("service") ? pm.queryIntentServices(intent, 0) : pm.queryBroadcastReceivers(intent, 0);
            List<String> names = new ArrayList<>();
            for (ResolveInfo info : found) {
                names.add(info.activityInfo != null ? info.activityInfo.name : info.serviceInfo.name);
            }
            if (!names.equals(List.of(sent[2]))) {
                wrong.add(sent[1] + " -> " + names);
            }
        }
        assertEquals("[]", wrong.toString());
    }

    @Test
    public void theDoublePressCardIntentStartsItsService() {
        Application app = RuntimeEnvironment.getApplication();
        NextPayLinkUtils.sendDoublePressPowerIntent(app, null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.miui.dalmedor.action.SET_DOUBLE_PRESS_POWER", started == null ? null : started.getAction());
    }
}
