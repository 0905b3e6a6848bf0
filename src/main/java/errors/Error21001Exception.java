package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 21001.
 */
public class Error21001Exception extends EvreZaException {
    public Error21001Exception() {
        super(21001);
    }
}
