package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 14.
 */
public class Error14Exception extends EvreZaException {
    public Error14Exception() {
        super(14);
    }
}
