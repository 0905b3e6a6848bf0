package network;

import java.io.IOException;

/**
 * The server answered with an HTTP status other than 2xx, so the request has no reply to parse.
 */
public class RequestException extends IOException {
    private final int statusCode;

    public RequestException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
