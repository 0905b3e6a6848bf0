package errors;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

/**
 * The digital-key service answered with error code 22001.
 */
public class Error22001Exception extends EvreZaException {
    public Error22001Exception() {
        super(22001);
    }
}
