package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 20001.
 */
public class Error20001Exception extends EvreZaException {
    public Error20001Exception() {
        super(20001);
    }
}
