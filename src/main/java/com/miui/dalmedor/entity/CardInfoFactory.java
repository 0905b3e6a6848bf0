package com.miui.dalmedor.entity;

import com.miui.tsmclient.entity.BLECarKeyInfo;

import org.json.JSONObject;

/**
 * Makes the card object for a card type: each kind of card has its own class, and every type not
 * named here is a transit card.
 */
public class CardInfoFactory {
    private CardInfoFactory() {
    }

    /** A new card of this type, filled from the JSON object when one is given. */
    public static CardInfo makeCardInfo(String cardType, JSONObject json) {
        CardInfo cardInfo;
        if (cardType == null || "DUMMY".equals(cardType) || "VSIM".equals(cardType)) {
            cardInfo = new CardInfo(cardType == null ? "DUMMY" : cardType);
        } else if ("BANKCARD".equals(cardType)) {
            cardInfo = new BankCardInfo();
        } else if ("QRBANKCARD".equals(cardType)) {
            cardInfo = new QrBankCardInfo();
        } else if (cardType.startsWith("MIFARE")) {
            cardInfo = new MifareCardInfo(cardType);
        } else if ("EID".equals(cardType)) {
            cardInfo = new EidCardInfo();
        } else if ("DCEPCARD".equals(cardType)) {
            cardInfo = new DCEPCardInfo(cardType);
        } else if ("EVREZA".equals(cardType)) {
            cardInfo = new CarKeyCardInfo();
        } else if ("ICCOADIGITALKEY".equals(cardType)) {
            cardInfo = new ICCOACarKeyCardInfo();
        } else if ("TRADITIONALCARKEYCARD".equals(cardType)) {
            cardInfo = new ProprietaryCarKeyCardInfo();
        } else if ("BLECAR".equals(cardType)) {
            cardInfo = new BLECarKeyInfo();
        } else {
            cardInfo = new PayableCardInfo(cardType);
        }
        if (json != null) {
            cardInfo.parse(json);
        }
        return cardInfo;
    }
}
