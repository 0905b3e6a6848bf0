package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 22009.
 */
public class Error22009Exception extends EvreZaException {
    public Error22009Exception() {
        super(22009);
    }
}
