package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 20004.
 */
public class Error20004Exception extends EvreZaException {
    public Error20004Exception() {
        super(20004);
    }
}
