package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 21013.
 */
public class Error21013Exception extends EvreZaException {
    public Error21013Exception() {
        super(21013);
    }
}
