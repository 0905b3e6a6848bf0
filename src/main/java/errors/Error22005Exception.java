package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 22005.
 */
public class Error22005Exception extends EvreZaException {
    public Error22005Exception() {
        super(22005);
    }
}
