package common;

/** What a partner app asks the wallet service to do with a card; it sends the ordinal. */
public enum CardOperation {
    INSTALL,
    DELETE
}
