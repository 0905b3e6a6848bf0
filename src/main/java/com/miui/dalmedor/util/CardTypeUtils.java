package com.miui.dalmedor.util;

/**
 * The car-key function, status and aid tables under the name part of the callers use; they are
 * {@link TsmErrorMessages}.
 */
public final class CardTypeUtils extends TsmErrorMessages {
    private CardTypeUtils() {
    }

    /** Whether the function is one whose actions don't update the execution status. */
    public static boolean checkFunction(int functionId) {
        return isSpecialCardType(functionId);
    }

    /** Whether the action is one that doesn't update the execution status of such a function. */
    public static boolean checkAction(int actionId) {
        return isSupportedStatus(actionId);
    }
}
