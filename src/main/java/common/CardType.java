package common;

/** The kinds of card a partner app asks the wallet service about by name (getCardsQuantity). */
public enum CardType {
    BANK,
    TRAFFIC
}
