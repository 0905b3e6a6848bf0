package start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestThreads.onWorker;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.PreferenceUtils;

import java.util.concurrent.ExecutionException;

import stubs.backend.State;
import stubs.se.SecureElement;

/** A transit card as the phone holds it: a purse applet on the element, issued to it as the backend knows. */
final class TransitPurse {
    static final String BJT_AID = "9156000014010001";
    static final String SPTC_AID = "A00000000386980701";

    private TransitPurse() {
    }

    /**
     * The backend offers BJT in Beijing and SPTC in Shanghai; the phone is in Beijing and its card
     * list's notice was confirmed on an earlier visit. Answers the element's CPLC, read once the
     * app's start no longer holds the element open.
     */
    static String setUpPhone(StartHost host, Application app) throws Exception {
        State backend = host.getBackend().getState();
        backend.addCity(new State.City("110000", "010", "北京", "beijing", 39.90, 116.40));
        backend.addCity(new State.City("310000", "021", "上海", "shanghai", 31.23, 121.47));
        backend.addProduct("BJT", "北京一卡通", BJT_AID, "110000", 0, 1000, 2000, 5000);
        backend.addProduct("SPTC", "上海交通卡", SPTC_AID, "310000", 2000, 3000, 5000);
        String cplc = null;
        for (int i = 0; cplc == null; i++) {
            try {
                cplc = onWorker(() -> new CardInfo("DUMMY").getTerminal().getCPLC());
            } catch (ExecutionException busy) {
                host.pump();
                if (i > 20) {
                    throw busy;
                }
            }
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        Location beijing = new Location(LocationManager.GPS_PROVIDER);
        beijing.setLatitude(39.91);
        beijing.setLongitude(116.39);
        beijing.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(beijing);
        PreferenceUtils.putBoolean(app, "key_trans_card_list_notice", true);
        return cplc;
    }

    /** The purse: number, validity 2024 to 2040, balance in fen, a ride and a recharge in file 18. */
    static void install(State backend, String cplc, String cardType, String aid, String number, int balance) {
        SecureElement element = SecureElement.get(SecureElement.READER_ESE1);
        element.putResponse(aid, "00B09500", "0000000000000000" + "0101" + "0000"
                + String.format("%20s", number).replace(' ', '0') + "20240101" + "20401231" + "9000");
        element.putResponse(aid, "805C0002", String.format("%08X", balance) + "9000");
        element.putResponse(aid, "00B201C4", "0002" + "000000" + "000000C8" + "06" + "000000000001" + "20250301" + "081500" + "9000");
        element.putResponse(aid, "00B202C4", "0001" + "000000" + "00001388" + "02" + "000000000002" + "20250228" + "193000" + "9000");
        backend.addIssued(cplc, "TRANSIT", cardType, "ISSUE", aid);
    }

    /** The launcher, consent agreed: the card list, once read (its title shows with 加载中 until then, later on a busy machine). */
    static Activity startApp(StartHost host, Application app) {
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        host.answerConsent(true);
        host.shows("选择要开通的卡");
        host.await(() -> !host.visibleTexts().contains("加载中"));
        return host.top();
    }

    /** From the card list, the card's recharge page with its protocol agreed. */
    static void openRecharge(StartHost host, String card) {
        host.tap(card);
        assertTrue(host.shows("充值"));
        host.tap("充值");
        host.answerOutside(Activity.RESULT_OK, null);
    }

    /** An app of another maker is on the phone. */
    static void installApp(Application app, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Follows the app until the backend holds the card as issued to the phone (at most 90 turns); whether it does. */
    static boolean issued(StartHost host, State backend, String cplc, String cardType) {
        for (int i = 0; i <= 90; i++) {
            for (State.IssuedCard card : backend.getIssued(cplc, "TRANSIT")) {
                if (card.cardId.equals(cardType)) {
                    return true;
                }
            }
            host.pump();
        }
        return false;
    }

    /** BJT with 23.45 and SPTC with 8.00. */
    static void installBoth(State backend, String cplc) {
        install(backend, cplc, "BJT", BJT_AID, "10000000000123", 2345);
        install(backend, cplc, "SPTC", SPTC_AID, "31000000000456", 800);
    }
}
