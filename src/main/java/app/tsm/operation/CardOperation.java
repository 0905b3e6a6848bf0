package app.tsm.operation;

import com.miui.dalmedor.entity.CardInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The card operations a TSM session is opened for. The OUT_ kinds are the same operations started
 * from outside the app (a partner app or the open service) rather than from its own screens.
 */
public class CardOperation {
    private static final CardOperation INSTANCE = new CardOperation();

    /** The operation each card (by id) has a session open for, until it is released. */
    private final Map<String, OperationType> held = new ConcurrentHashMap<>();

    private CardOperation() {
    }

    public static CardOperation getInstance() {
        return INSTANCE;
    }

    /** Marks the operation as running on the card; a card runs one operation at a time. */
    public void hold(CardInfo cardInfo, OperationType operationType) {
        if (cardInfo != null && cardInfo.getCardId() != null && operationType != null) {
            held.put(cardInfo.getCardId(), operationType);
        }
    }

    /** Ends the card's operation when it is the one held. */
    public void release(CardInfo cardInfo, OperationType operationType) {
        if (cardInfo != null && cardInfo.getCardId() != null && operationType != null) {
            held.remove(cardInfo.getCardId(), operationType);
        }
    }

    public enum OperationType {
        INSTALL,
        OUT_INSTALL,
        RECHARGE,
        OUT_RECHARGE,
        INTERNAL_RETURN,
        OUT_RETURN,
        TRANSFER_OUT,
        TRANSFER_IN,
        OUT_EXECUTE
    }
}
