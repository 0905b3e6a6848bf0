package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 21010.
 */
public class Error21010Exception extends EvreZaException {
    public Error21010Exception() {
        super(21010);
    }
}
