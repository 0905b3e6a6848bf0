package evreza.response;

/**
 * The relay's answer to a mailbox update: only its code.
 */
public class UpdateMailboxResponse extends RelayResponse {
}
