package com.miui.dalmedor.model;

import android.text.TextUtils;

import com.miui.tsmclient.model.ProprietaryCardController;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.bankcard.BankCardService;
import app.bankcard.QrBankCardService;
import app.carkey.CarKeyCardProvider;
import app.carkey.CarKeyCardService;
import app.tsm.operation.BaseCardHandler;
import app.tsm.operation.CardSessionHandler;
import eid.EidCardProcessor;

/**
 * Finds the handler that carries out the card operations for a card type: bank cards, QR bank
 * cards, the car keys (CCC, ICCOA, proprietary) and eID each have their own; every other card
 * (transit, door, ...) goes through the TSM card session. One handler per type is kept.
 */
public final class CardProcessorRegistry {
    private static final String DEFAULT_TYPE = "";
    private static final Map<String, BaseCardHandler> HANDLERS = new ConcurrentHashMap<>();

    private CardProcessorRegistry() {
    }

    public static BaseCardHandler getProcessor(String cardType) {
        String type = cardType == null ? DEFAULT_TYPE : cardType;
        return HANDLERS.computeIfAbsent(type, CardProcessorRegistry::create);
    }

    public static BaseCardHandler get(String cardType) {
        return getProcessor(cardType);
    }

    public static BaseCardHandler getOperations(String cardType) {
        return getProcessor(cardType);
    }

    private static BaseCardHandler create(String cardType) {
        if (TextUtils.isEmpty(cardType)) {
            return new CardSessionHandler();
        }
        switch (cardType) {
            case "BANKCARD":
                return new BankCardService();
            case "QRBANKCARD":
                return new QrBankCardService();
            case "EVREZA":
                return new CarKeyCardProvider();
            case "ICCOADIGITALKEY":
                return new CarKeyCardService();
            case "TRADITIONALCARKEYCARD":
                return new ProprietaryCardController();
            case "EID":
                return new EidCardProcessor();
            default:
                return new CardSessionHandler();
        }
    }
}
