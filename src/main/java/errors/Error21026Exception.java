package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 21026.
 */
public class Error21026Exception extends EvreZaException {
    public Error21026Exception() {
        super(21026);
    }
}
