package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 21018.
 */
public class Error21018Exception extends EvreZaException {
    public Error21018Exception() {
        super(21018);
    }
}
