package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service could not be bound.
 */
public class ServiceBindException extends EvreZaException {
    public ServiceBindException() {
    }
}
