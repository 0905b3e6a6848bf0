package com.miui.dalmedor.entity;

import android.content.Context;

import com.miui.dalmedor.util.AppEnvironment;
import com.miui.tsmclient.entity.BLECarKeyInfo;

import org.json.JSONObject;

/**
 * Makes the card object for a card type: each kind of card has its own class, and the other types
 * are transit cards. Without JSON, a transit card is a copy of the one the card cache holds, else
 * it takes the AID and name of its type's configuration (CardConfigManager); a type that is
 * neither named here, cached nor configured is unknown: there is no card for it.
 */
public class CardInfoFactory {
    private CardInfoFactory() {
    }

    /** A new card of this type, filled from the JSON object when one is given; null for an unknown type. */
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
            Context context = AppEnvironment.getContext();
            CardInfo known = json != null || context == null ? null
                    : CardInfoManager.getInstance(context).getTransCard(cardType);
            CardConfigManager.CardConfig config = json != null || known != null ? null
                    : CardConfigManager.getInstance().getSupportedTransCardMap(true).get(cardType);
            if (json == null && known == null && config == null) {
                return null;
            }
            cardInfo = new PayableCardInfo(cardType);
            if (known != null) {
                json = known.serialize();
            } else if (config != null) {
                cardInfo.mAid = config.getCardAid();
                cardInfo.mCardName = config.getCardName();
            }
        }
        if (json != null) {
            cardInfo.parse(json);
        }
        return cardInfo;
    }
}
