package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 22010.
 */
public class Error22010Exception extends EvreZaException {
    public Error22010Exception() {
        super(22010);
    }
}
