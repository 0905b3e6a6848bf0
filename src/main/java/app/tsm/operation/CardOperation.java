package app.tsm.operation;

/**
 * The card operations a TSM session is opened for. The OUT_ kinds are the same operations started
 * from outside the app (a partner app or the open service) rather than from its own screens.
 */
public class CardOperation {

    private CardOperation() {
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
