package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 22006.
 */
public class Error22006Exception extends EvreZaException {
    public Error22006Exception() {
        super(22006);
    }
}
