package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 21012.
 */
public class Error21012Exception extends EvreZaException {
    public Error21012Exception() {
        super(21012);
    }
}
