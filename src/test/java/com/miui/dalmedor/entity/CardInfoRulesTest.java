package com.miui.dalmedor.entity;

import android.app.Application;
import android.os.Parcel;

import com.miui.tsmclient.entity.BLECarKeyInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * How a card is made from its type and kept: the factory picks the card's class by type (any other
 * type is a payable transit card), and a card's JSON and parcel give the same card back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardInfoRulesTest {

    @Test
    public void theTypeChoosesTheCardsKind() {
        assertSame(BankCardInfo.class, CardInfoFactory.makeCardInfo("BANKCARD", null).getClass());
        assertSame(QrBankCardInfo.class, CardInfoFactory.makeCardInfo("QRBANKCARD", null).getClass());
        assertSame(EidCardInfo.class, CardInfoFactory.makeCardInfo("EID", null).getClass());
        assertSame(DCEPCardInfo.class, CardInfoFactory.makeCardInfo("DCEPCARD", null).getClass());
        assertSame(CarKeyCardInfo.class, CardInfoFactory.makeCardInfo("EVREZA", null).getClass());
        assertSame(ICCOACarKeyCardInfo.class, CardInfoFactory.makeCardInfo("ICCOADIGITALKEY", null).getClass());
        assertSame(ProprietaryCarKeyCardInfo.class, CardInfoFactory.makeCardInfo("TRADITIONALCARKEYCARD", null).getClass());
        assertSame(BLECarKeyInfo.class, CardInfoFactory.makeCardInfo("BLECAR", null).getClass());
        CardInfo door = CardInfoFactory.makeCardInfo("MIFARE_ENTRANCE", null);
        assertSame(MifareCardInfo.class, door.getClass());
        assertEquals("MIFARE_ENTRANCE", door.mCardType);
        // A transit card type the server described; without its description, a type no one
        // knows (not a supported transit card) gives no card.
        CardInfo transit = CardInfoFactory.makeCardInfo("BJT", new JSONObject());
        assertSame(PayableCardInfo.class, transit.getClass());
        assertNull(CardInfoFactory.makeCardInfo("NOSUCHCARD", null));
        assertEquals("BJT", transit.mCardType);
        assertEquals("DUMMY", CardInfoFactory.makeCardInfo(null, null).mCardType);
    }

    private static CardInfo transitCard() throws Exception {
        JSONObject server = new JSONObject()
                .put("cardType", "BJT").put("aid", "9156000014010001").put("displayName", "北京一卡通")
                .put("faceNo", "10007510012345678").put("balance", 1250).put("hasIssue", true)
                .put("keepActivated", true).put("extra", new JSONObject().put("balanceCard", true));
        return CardInfoFactory.makeCardInfo("BJT", server);
    }

    @Test
    public void aCardReadsItsServerJson() throws Exception {
        CardInfo card = transitCard();
        assertEquals("9156000014010001", card.mAid);
        assertEquals("北京一卡通", card.mCardName);
        assertEquals("10007510012345678", card.mCardNo);
        assertEquals(1250, card.mCardBalance);
        assertTrue(card.mHasIssue);
        assertTrue(card.isKeepActivated());
        assertEquals(new JSONObject().put("balanceCard", true).toString(), card.getExtra());
    }

    @Test
    public void aCardsJsonGivesTheSameCardBack() throws Exception {
        CardInfo card = transitCard();
        CardInfo back = CardInfoFactory.makeCardInfo(card.mCardType, card.serialize());
        assertSame(card.getClass(), back.getClass());
        assertEquals(card.serialize().toString(), back.serialize().toString());
        assertEquals("9156000014010001", back.mAid);
        assertEquals(1250, back.mCardBalance);
        assertFalse(back.isSecure());
    }

    @Test
    public void aCardsParcelGivesTheSameCardBack() throws Exception {
        CardInfo card = transitCard();
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(card, 0);
        parcel.setDataPosition(0);
        CardInfo back = parcel.readParcelable(CardInfo.class.getClassLoader());
        parcel.recycle();
        assertSame(PayableCardInfo.class, back.getClass());
        assertEquals(card.serialize().toString(), back.serialize().toString());
    }
}
