package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 21021.
 */
public class Error21021Exception extends EvreZaException {
    public Error21021Exception() {
        super(21021);
    }
}
