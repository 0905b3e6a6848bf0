package start;

import android.content.ComponentName;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import com.miui.dalmedor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowIsoDep;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A transit card held to the phone: the tag comes to the read screen, the card is read and its
 * details (number, balance, validity) show
 * in their labelled rows, its logo through the app's image loader.
 */
@RunWith(StartRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = ReadCardDetailsTest.TransitCard.class)
public class ReadCardDetailsTest {
    private final StartHost host = new StartHost();

    /** A city transit card on ISO-DEP: its purse applet, file 15, the balance and one record. */
    @Implements(IsoDep.class)
    public static class TransitCard extends ShadowIsoDep {
        @Implementation
        protected byte[] transceive(byte[] c) {
            String apdu = bytes(c);
            if (apdu.startsWith("00A40400")) {
                return hex(apdu.contains("535A542E57414C4C4554") ? "9000" : "6A82");
            } else if (apdu.startsWith("00B09500")) {
                return hex("4000000000000000" + "01" + "01" + "0000" + "00000000003101234567" + "20200101" + "20301231" + "9000");
            } else if (apdu.startsWith("805C0002")) {
                return hex("000004D2" + "9000");
            } else if (apdu.startsWith("00B201")) {
                return hex("0007" + "000000" + "00000064" + "06" + "000000000001" + "20240501" + "083000" + "9000");
            }
            return hex("6A83");
        }

        private static String bytes(byte[] b) {
            StringBuilder s = new StringBuilder();
            for (byte x : b) {
                s.append(String.format("%02X", x));
            }
            return s.toString();
        }

        private static byte[] hex(String s) {
            byte[] b = new byte[s.length() / 2];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
            }
            return b;
        }
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void heldTransitCardShowsItsDetails() throws Exception {
        host.boot();
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {3}, new Bundle[] {new Bundle()}, 0L);
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), "com.miui.tsmclient.ui.nfc.NfcReadCardActivity"));
        host.launch(intent);
        List<String> texts = host.visibleTexts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("深圳通", "卡号", "3101234567", "余额", "12.34",
                "有效期", "2020/01/01 - 2030/12/31", "交易记录")));
        assertFalse(texts.contains("消费"));
        assertTrue(host.top().findViewById(R.id.balance_layout).getHeight() > 0);
    }

    /** A door (MIFARE Classic) card gets its own screen with its number. */
    @Test
    public void heldDoorCardShowsItsNumber() throws Exception {
        host.boot();
        Tag tag = Tag.createMockTag(new byte[] {0x0A, 0x1B, 0x2C, 0x3D}, new int[] {8}, new Bundle[] {new Bundle()}, 0L);
        host.launch(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), "com.miui.tsmclient.ui.nfc.NfcReadCardActivity")));
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("0A1B2C3D"));
    }
}
