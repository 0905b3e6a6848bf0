package network;

/**
 * The server refused the request for this account (HTTP 403).
 */
public class AccessDeniedException extends Exception {
    public AccessDeniedException(String message) {
        super(message);
    }

    public AccessDeniedException(String message, Throwable cause) {
        super(message, cause);
    }
}
