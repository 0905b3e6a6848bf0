/*
 * Declares a binder interface of ten handlers, each taking a map and returning a string, plus a
 * Stub that serves them in the service process. A client sends the interface token and a map under
 * a code from 1 to 10. onTransact checks the token for user call codes, reads the map with the
 * Stub's class loader and calls the matching handler. The reply is a no-exception header followed
 * by the handler's string. The descriptor query is answered directly, and every other code goes to
 * Binder's default handling.
 */
package openservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

// Each method is bound to the binder transaction code of the same ordinal.
public interface MiTransitOpenService extends IInterface {
    /**
     * Served for code 1; the string it returns is written to the reply as is, including null.
     */
    String handleFirstRequest(Map paramMap)
            throws RemoteException;

    String handleSecondRequest(Map paramMap)
            throws RemoteException;

    String handleThirdRequest(Map paramMap)
            throws RemoteException;

    String handleFourthRequest(Map paramMap)
            throws RemoteException;

    String handleFifthRequest(Map paramMap)
            throws RemoteException;

    String handleSixthRequest(Map paramMap)
            throws RemoteException;

    String handleSeventhRequest(Map paramMap)
            throws RemoteException;

    String handleEighthRequest(Map paramMap)
            throws RemoteException;

    String handleNinthRequest(Map paramMap)
            throws RemoteException;

    /**
     * Served for code 10, the highest code this interface answers.
     */
    String handleTenthRequest(Map paramMap)
            throws RemoteException;

    static abstract class Stub extends Binder
            implements MiTransitOpenService {
        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object directly to
            // callers in the same process, with no parcels involved.
            attachInterface(this, "com.miui.dalmedor.open.IMiTransitOpenService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // This is the user call range. Those calls must carry
            // this descriptor as their interface token, or enforceInterface throws
            // SecurityException and the handler never runs.
            if ((code >= IBinder.FIRST_CALL_TRANSACTION) && (code <= IBinder.LAST_CALL_TRANSACTION))
                data.enforceInterface("com.miui.dalmedor.open.IMiTransitOpenService");
            // Holds the handler's return value until it is written to the reply.
            String _result;
            switch (code) {
                // The descriptor query lies outside the user call range, so it is answered without
                // a token check.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.miui.dalmedor.open.IMiTransitOpenService");
                    return true;
                case 1:
                    // readHashMap rebuilds the caller's map from the parcel and resolves value
                    // classes through the Stub's class loader; an exception from the handler
                    // leaves onTransact before any reply is written.
                    _result = handleFirstRequest(data.readHashMap(getClass().getClassLoader()));
                    // The header goes before the string, in the order a standard binder proxy
                    // reads the reply.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                case 2:
                    _result = handleSecondRequest(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                case 3:
                    _result = handleThirdRequest(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                case 4:
                    _result = handleFourthRequest(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                case 5:
                    _result = handleFifthRequest(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                case 6:
                    _result = handleSixthRequest(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                case 7:
                    _result = handleSeventhRequest(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                case 8:
                    _result = handleEighthRequest(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                case 9:
                    _result = handleNinthRequest(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                case 10:
                    // Codes 11 and up within the user range pass the token check but have no case
                    // here, so they reach the default branch.
                    _result = handleTenthRequest(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                default:
                    // Codes with no handler fall back to Binder, which serves its own system codes
                    // and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
