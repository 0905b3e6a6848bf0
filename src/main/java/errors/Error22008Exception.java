package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 22008.
 */
public class Error22008Exception extends EvreZaException {
    public Error22008Exception() {
        super(22008);
    }
}
