package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 21008.
 */
public class Error21008Exception extends EvreZaException {
    public Error21008Exception() {
        super(21008);
    }
}
