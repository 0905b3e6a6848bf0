/*
 * Kinds of card operation: issuing a card or recharging it.
 */
package card.api;

public enum CardOperation {
    ISSUE,
    RECHARGE
}
