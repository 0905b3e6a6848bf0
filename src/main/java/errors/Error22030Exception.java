package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 22030.
 */
public class Error22030Exception extends EvreZaException {
    public Error22030Exception() {
        super(22030);
    }
}
