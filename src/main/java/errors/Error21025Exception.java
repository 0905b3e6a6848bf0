package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 21025.
 */
public class Error21025Exception extends EvreZaException {
    public Error21025Exception() {
        super(21025);
    }
}
