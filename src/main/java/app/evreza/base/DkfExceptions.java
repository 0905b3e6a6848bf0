/*
 * Maps integer error codes to Throwable objects that are handed to ResultCallback.onError. The
 * codes come from the remote service or from the local binding and task code. Each call builds a
 * new instance and returns it rather than throwing it.
 */
package app.evreza.base;

import android.os.RemoteException;

import com.miui.dalmedor.evreza.ccc.api.EvreZaException;

import errors.Error14Exception;
import errors.Error20001Exception;
import errors.Error20003Exception;
import errors.Error20004Exception;
import errors.Error21001Exception;
import errors.Error21004Exception;
import errors.Error21006Exception;
import errors.Error21007Exception;
import errors.Error21008Exception;
import errors.Error21009Exception;
import errors.Error21010Exception;
import errors.Error21011Exception;
import errors.Error21012Exception;
import errors.Error21013Exception;
import errors.Error21018Exception;
import errors.Error21021Exception;
import errors.Error21022Exception;
import errors.Error21025Exception;
import errors.Error21026Exception;
import errors.Error22001Exception;
import errors.Error22002Exception;
import errors.Error22003Exception;
import errors.Error22004Exception;
import errors.Error22005Exception;
import errors.Error22006Exception;
import errors.Error22007Exception;
import errors.Error22008Exception;
import errors.Error22009Exception;
import errors.Error22010Exception;
import errors.Error22030Exception;
import errors.Error22031Exception;
import errors.Error22036Exception;
import errors.ServiceBindException;
import errors.StatusCodeException;

public class DkfExceptions {

    /**
     * Codes without a case, including -1 from DkfTask.run, fall back to a EvreZaException that
     * carries the code.
     */
    public static Throwable toException(int errorCode) {
        // Several codes can share one exception type, and two codes keep their value inside a
        // StatusCodeException. Any value not listed, such as 21005 or 0, reaches the fallback at
        // the end.
        switch (errorCode) {
            // DkfServiceConnection.bind returns 9001 when bindService fails, so a failed bind
            // reaches callers as ServiceBindException.
            case 3:
            case 9001:
            case 20002: {
                return new ServiceBindException();
            }
            // DkfTask.run reports 4 when a remote call throws, and DkfServiceConnection reports it
            // on disconnect, so both cases appear to callers as RemoteException.
            case 4: {
                return new RemoteException();
            }
            // DkfServiceConnection.bind returns 11 when its wait for the connection is
            // interrupted.
            case 11: {
                return new InterruptedException();
            }
            case 14: {
                return new Error14Exception();
            }
            // 20 and 20003 both map to Error20003Exception; there is no separate type for 20.
            case 20:
            case 20003: {
                return new Error20003Exception();
            }
            case 21001: {
                return new Error21001Exception();
            }
            case 21004: {
                return new Error21004Exception();
            }
            case 22036: {
                return new Error22036Exception();
            }
            // 21017, like 21014 below, has no dedicated class, so it is wrapped in
            // StatusCodeException together with its code and callers can still tell the two apart.
            case 21017: {
                return new StatusCodeException(21017);
            }
            case 21018: {
                return new Error21018Exception();
            }
            case 21021: {
                return new Error21021Exception();
            }
            case 21022: {
                return new Error21022Exception();
            }
            case 21025: {
                return new Error21025Exception();
            }
            case 21026: {
                return new Error21026Exception();
            }
            case 22030: {
                return new Error22030Exception();
            }
            case 22031: {
                return new Error22031Exception();
            }
            case 20001: {
                return new Error20001Exception();
            }
            case 20004: {
                return new Error20004Exception();
            }
            case 21006: {
                return new Error21006Exception();
            }
            case 21007: {
                return new Error21007Exception();
            }
            case 21008: {
                return new Error21008Exception();
            }
            case 21009: {
                return new Error21009Exception();
            }
            case 21010: {
                return new Error21010Exception();
            }
            case 21011: {
                return new Error21011Exception();
            }
            case 21012: {
                return new Error21012Exception();
            }
            case 21013: {
                return new Error21013Exception();
            }
            case 21014: {
                return new StatusCodeException(21014);
            }
            case 22001: {
                return new Error22001Exception();
            }
            case 22002: {
                return new Error22002Exception();
            }
            case 22003: {
                return new Error22003Exception();
            }
            case 22004: {
                return new Error22004Exception();
            }
            case 22005: {
                return new Error22005Exception();
            }
            case 22006: {
                return new Error22006Exception();
            }
            case 22007: {
                return new Error22007Exception();
            }
            case 22008: {
                return new Error22008Exception();
            }
            case 22009: {
                return new Error22009Exception();
            }
            case 22010: {
                return new Error22010Exception();
            }
        }

        return new EvreZaException(errorCode);
    }
}
