package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 21009.
 */
public class Error21009Exception extends EvreZaException {
    public Error21009Exception() {
        super(21009);
    }
}
