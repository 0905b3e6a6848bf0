package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * A digital-key error code that has no exception of its own.
 */
public class StatusCodeException extends EvreZaException {
    public StatusCodeException(int errorCode) {
        super(errorCode);
    }
}
