package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 22003.
 */
public class Error22003Exception extends EvreZaException {
    public Error22003Exception() {
        super(22003);
    }
}
