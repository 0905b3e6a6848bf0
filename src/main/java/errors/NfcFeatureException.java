package errors;

/**
 * The NFC controller of this device does not offer the feature asked for.
 */
public class NfcFeatureException extends Exception {
    public NfcFeatureException() {
    }

    public NfcFeatureException(String message) {
        super(message);
    }

    public NfcFeatureException(Throwable cause) {
        super(cause);
    }
}
