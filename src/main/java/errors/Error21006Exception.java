package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 21006.
 */
public class Error21006Exception extends EvreZaException {
    public Error21006Exception() {
        super(21006);
    }
}
