package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 21022.
 */
public class Error21022Exception extends EvreZaException {
    public Error21022Exception() {
        super(21022);
    }
}
