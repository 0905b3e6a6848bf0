package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 22036.
 */
public class Error22036Exception extends EvreZaException {
    public Error22036Exception() {
        super(22036);
    }
}
