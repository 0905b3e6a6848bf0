package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 22007.
 */
public class Error22007Exception extends EvreZaException {
    public Error22007Exception() {
        super(22007);
    }
}
