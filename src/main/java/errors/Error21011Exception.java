package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 21011.
 */
public class Error21011Exception extends EvreZaException {
    public Error21011Exception() {
        super(21011);
    }
}
