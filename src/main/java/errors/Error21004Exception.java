package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 21004.
 */
public class Error21004Exception extends EvreZaException {
    public Error21004Exception() {
        super(21004);
    }
}
