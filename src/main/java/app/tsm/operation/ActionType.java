/*
 * Gives each card action its core operation string and maps card operation types onto these
 * actions.
 */
package app.tsm.operation;

public enum ActionType {
    ISSUE("issue"),
    RECHARGE("recharge"),
    TRANSFER_OUT("transferOut"),
    TRANSFER_IN("transferIn"),
    ISSUE_WITH_RECHARGE("issueWithRecharge"),
    RETURN("return"),
    OTHERS("others"),
    DELETE("delete");

    private String mCoreOperation;

    ActionType(String str) {
        this.mCoreOperation = str;
    }

    /**
     * Paired types (install and out-install, recharge and out-recharge, internal and out return)
     * share one action; ISSUE_WITH_RECHARGE and DELETE are never returned here, and a null type
     * throws NullPointerException.
     */
    public static ActionType getActionType(CardOperation.OperationType operationType) {
        switch (operationType) {
            case INSTALL:
            case OUT_INSTALL:
                return ISSUE;
            case RECHARGE:
            case OUT_RECHARGE:
                return RECHARGE;
            case INTERNAL_RETURN:
            case OUT_RETURN:
                return RETURN;
            case TRANSFER_OUT:
                return TRANSFER_OUT;
            case TRANSFER_IN:
                return TRANSFER_IN;
            default:
                return OTHERS;
        }
    }

    public String getCoreOperation() {
        return this.mCoreOperation;
    }
}
