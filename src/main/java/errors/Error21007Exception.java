package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 21007.
 */
public class Error21007Exception extends EvreZaException {
    public Error21007Exception() {
        super(21007);
    }
}
