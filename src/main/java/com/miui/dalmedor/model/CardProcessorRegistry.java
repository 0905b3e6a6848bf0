package com.miui.dalmedor.model;

import android.text.TextUtils;

import com.miui.dalmedor.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the handler that carries out the card operations for a card type: bank cards, QR bank
 * cards, the car keys (CCC, ICCOA, proprietary, BLE) and eID each have their own; every other card
 * (transit, door, ...) goes through the TSM card session. One handler per type is kept.
 *
 * The handlers are named by class and made on first use, so this registry (and the card cache
 * that asks it) does not depend on every card kind's code: a type whose handler is not part of
 * the program gets none (null), which CardInfoManager reports as ERROR_NO_PROCESSOR.
 */
public final class CardProcessorRegistry {
    private static final String DEFAULT_TYPE = "";
    private static final String SESSION_HANDLER = "app.tsm.operation.CardSessionHandler";
    private static final Map<String, String> HANDLER_CLASSES = new HashMap<>();
    private static final Map<String, CardOperations> HANDLERS = new ConcurrentHashMap<>();

    static {
        HANDLER_CLASSES.put("BANKCARD", "app.bankcard.BankCardService");
        HANDLER_CLASSES.put("QRBANKCARD", "app.bankcard.QrBankCardService");
        HANDLER_CLASSES.put("EVREZA", "app.carkey.CarKeyCardProvider");
        HANDLER_CLASSES.put("ICCOADIGITALKEY", "app.carkey.CarKeyCardService");
        HANDLER_CLASSES.put("BLECAR", "app.carkey2.BleCarKeyService");
        HANDLER_CLASSES.put("TRADITIONALCARKEYCARD", "com.miui.tsmclient.model.ProprietaryCardController");
        HANDLER_CLASSES.put("EID", "eid.EidCardProcessor");
    }

    private CardProcessorRegistry() {
    }

    /** The handler for the card type, or null when its card kind has none in this program. */
    public static CardOperations getProcessor(String cardType) {
        String type = cardType == null ? DEFAULT_TYPE : cardType;
        CardOperations handler = HANDLERS.get(type);
        if (handler == null) {
            handler = create(type);
            if (handler != null) {
                CardOperations previous = HANDLERS.putIfAbsent(type, handler);
                handler = previous == null ? handler : previous;
            }
        }
        return handler;
    }

    public static CardOperations get(String cardType) {
        return getProcessor(cardType);
    }

    public static CardOperations getOperations(String cardType) {
        return getProcessor(cardType);
    }

    private static CardOperations create(String cardType) {
        String className = TextUtils.isEmpty(cardType) ? SESSION_HANDLER
                : HANDLER_CLASSES.getOrDefault(cardType, SESSION_HANDLER);
        try {
            return Class.forName(className).asSubclass(CardOperations.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            Logger.w("CardProcessorRegistry: no handler for " + cardType, e);
            return null;
        }
    }
}
