package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 22031.
 */
public class Error22031Exception extends EvreZaException {
    public Error22031Exception() {
        super(22031);
    }
}
