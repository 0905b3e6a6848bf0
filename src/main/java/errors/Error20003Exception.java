package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 20003.
 */
public class Error20003Exception extends EvreZaException {
    public Error20003Exception() {
        super(20003);
    }
}
