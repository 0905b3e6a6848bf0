package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 22004.
 */
public class Error22004Exception extends EvreZaException {
    public Error22004Exception() {
        super(22004);
    }
}
