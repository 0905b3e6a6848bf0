/*
 * Declares a binder interface of four handlers, each taking a map and returning a string, plus a
 * Stub that serves them in the service process. onTransact checks the interface token for user
 * call codes. It reads the map from the parcel with the Stub's class loader, calls the matching
 * handler, then writes a no-exception header and the string result. The descriptor query is
 * answered directly, and codes outside 1 to 4 go to Binder's default handling.
 */
package openservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

// Each method is bound to the binder transaction code of the same ordinal.
public interface MiSeOpenService extends IInterface {
    String handleFirstRequest(Map paramMap)
            throws RemoteException;

    String handleSecondRequest(Map paramMap)
            throws RemoteException;

    String handleThirdRequest(Map paramMap)
            throws RemoteException;

    String handleFourthRequest(Map paramMap)
            throws RemoteException;

    static abstract class Stub extends Binder
            implements MiSeOpenService {
        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object directly to
            // callers in the same process.
            attachInterface(this, "com.miui.dalmedor.open.IMiSeOpenService");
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
            // SecurityException.
            if ((code >= IBinder.FIRST_CALL_TRANSACTION) && (code <= IBinder.LAST_CALL_TRANSACTION))
                data.enforceInterface("com.miui.dalmedor.open.IMiSeOpenService");
            String _result;
            switch (code) {
                // The descriptor query lies outside the user call range, so it is answered without
                // a token check.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.miui.dalmedor.open.IMiSeOpenService");
                    return true;
                case 1:
                    // FIRST_CALL_TRANSACTION is 1, so codes 1 to 4 are the first four user calls;
                    // an exception from a handler leaves onTransact before any reply is written.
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
                default:
                    // Codes with no handler fall back to Binder, which serves its own system codes
                    // and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
