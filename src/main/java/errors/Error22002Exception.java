package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 22002.
 */
public class Error22002Exception extends EvreZaException {
    public Error22002Exception() {
        super(22002);
    }
}
