package start;

import android.app.Activity;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.widget.ImageView;

import com.miui.dalmedor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A card held to the phone: the tag comes to the read screen, the card is read and its details
 * show in their labelled rows, its logo through the app's image loader.
 */
@RunWith(StartRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = ReadCardDetailsTest.HeldCard.class)
public class ReadCardDetailsTest {
    private final StartHost host = new StartHost();

    /**
     * A card on ISO-DEP: it answers each command with the answer of the first command start that
     * matches, else 6A82; once lost, it is taken away before its first answer.
     */
    @Implements(IsoDep.class)
    public static class HeldCard extends ShadowIsoDep {
        static Map<String, String> answers = new LinkedHashMap<>();
        static boolean lost;

        @Implementation
        protected byte[] transceive(byte[] c) throws IOException {
            if (lost) {
                lost = false;
                throw new TagLostException();
            }
            StringBuilder apdu = new StringBuilder();
            for (byte x : c) {
                apdu.append(String.format("%02X", x));
            }
            String answer = "6A82";
            for (Map.Entry<String, String> e : answers.entrySet()) {
                if (apdu.toString().startsWith(e.getKey())) {
                    answer = e.getValue();
                    break;
                }
            }
            byte[] b = new byte[answer.length() / 2];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) Integer.parseInt(answer.substring(2 * i, 2 * i + 2), 16);
            }
            return b;
        }
    }

    /** A city transit card: its purse applet, file 15, the balance and one record. */
    private static Map<String, String> transitCard() {
        Map<String, String> card = new LinkedHashMap<>();
        card.put("00A404000A535A542E57414C4C4554", "9000");
        card.put("00B09500", "4000000000000000" + "01" + "01" + "0000" + "00000000003101234567" + "20200101" + "20301231" + "9000");
        card.put("805C0002", "000004D2" + "9000");
        card.put("00B201", "0007" + "000000" + "00000064" + "06" + "000000000001" + "20240501" + "083000" + "9000");
        return card;
    }

    /**
     * A bank card's application: its log entry (SFI 11, one record), the records to read (SFI 1,
     * record 1: the number), the log format (date, time, amount, type) and one payment.
     */
    private static Map<String, String> bankCard(String aid, String pan, String amount) {
        Map<String, String> card = new LinkedHashMap<>();
        card.put("00A4040008" + aid, "6F148408" + aid + "A508BF0C059F4D020B01" + "9000");
        card.put("80A8", "770A82021800940408010100" + "9000");
        card.put("00B2010C", "700A5A08" + pan + "9000");
        card.put("80CA9F4F", "9F4F0A9A039F21039F02069C01" + "9000");
        card.put("00B2015C", "240501" + "083000" + amount + "00" + "9000");
        return card;
    }

    private void hold(Map<String, String> card) {
        HeldCard.answers = card;
        host.holdCard(Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {3}, new Bundle[] {new Bundle()}, 0L));
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void heldTransitCardShowsItsDetails() throws Exception {
        host.boot();
        hold(transitCard());
        host.waitFor("深圳通");
        List<String> texts = host.visibleTexts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("深圳通", "卡号", "3101234567", "余额", "12.34",
                "有效期", "2020/01/01 - 2030/12/31", "交易记录")));
        assertFalse(texts.contains("消费"));
        assertTrue(host.top().findViewById(R.id.balance_layout).getHeight() > 0);
        assertFalse(host.top().findViewById(R.id.add_button).isShown());
    }

    /**
     * Bank cards of two banks, the first taken away too soon once and held again: each shows its
     * bank's name and logo, its labelled rows and the entries to add cards, and its records in yuan.
     */
    @Test
    public void heldBankCardsShowTheirBankAndRecords() throws Exception {
        host.boot();
        HeldCard.lost = true;
        hold(bankCard("A000000333010101", "6222021234567890", "000000003580"));
        host.waitFor("读卡失败，请不要移动卡片");
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("读卡失败，请不要移动卡片"));
        hold(bankCard("A000000333010101", "6222021234567890", "000000003580"));
        seeBankCard("中国工商银行", "借记卡", "尾号 7890", "35.80元");
        hold(bankCard("A000000333010102", "6225880012345678", "000018652007"));
        seeBankCard("招商银行", "信用卡", "尾号 5678", "186520.07元");
    }

    private void seeBankCard(String bank, String type, String tail, String amount) {
        Activity details = host.waitFor(bank);
        ImageView logo = details.findViewById(R.id.bank_logo);
        for (int i = 0; i < 30 && logo.getDrawable() == null; i++) {
            host.pump();
        }
        List<String> texts = host.visibleTexts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(bank, "卡号", tail, "卡类型", type, "交易记录",
                "添加门卡", "添加银行卡", "添加交通卡", "添加车钥匙", "添加此卡")));
        assertFalse(texts.toString(), texts.contains("消费") || details.findViewById(R.id.bind).isShown());
        assertTrue(logo.getDrawable() != null && details.findViewById(R.id.pay_record_layout).findViewById(R.id.right_arrow).isShown());
        host.tap("交易记录");
        host.waitFor(amount);
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(Arrays.asList("商户", amount, "消费", "2024/05/01 08:30:00")));
        host.top().onBackPressed();
        host.pump();
    }

    /** A door (MIFARE Classic) card gets its own screen with its labelled number and the button to simulate it. */
    @Test
    public void heldDoorCardShowsItsNumber() throws Exception {
        host.boot();
        host.holdCard(Tag.createMockTag(new byte[] {0x0A, 0x1B, 0x2C, 0x3D}, new int[] {8}, new Bundle[] {new Bundle()}, 0L));
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(Arrays.asList("卡号", "0A1B2C3D", "模拟门卡")));
    }
}
