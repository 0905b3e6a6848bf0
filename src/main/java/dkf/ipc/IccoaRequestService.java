/*
 * Binder interface whose nested stub maps transaction code 1 onto exchangeText, which takes an int
 * and a string and returns a string. Subclasses supply exchangeText, and the constructor binds the
 * stub to its descriptor. Any code other than 1 and the interface query goes to the Binder
 * default.
 */
package dkf.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IccoaRequestService extends IInterface {

    String exchangeText(int i, String str) throws RemoteException;

    public static abstract class IccoaRequestStub extends Binder implements IccoaRequestService {
        public IccoaRequestStub() {
            attachInterface(this, "com.miui.dalmedor.dkf.IICCOA2DKFRequestService");
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // User codes carry an interface token, and a token for another
            // descriptor makes enforceInterface throw.
            if (i >= IBinder.FIRST_CALL_TRANSACTION && i <= IBinder.LAST_CALL_TRANSACTION) {
                parcel.enforceInterface("com.miui.dalmedor.dkf.IICCOA2DKFRequestService");
            }
            if (i == IBinder.INTERFACE_TRANSACTION) {
                parcel2.writeString("com.miui.dalmedor.dkf.IICCOA2DKFRequestService");
                return true;
            } else if (i != 1) {
                return super.onTransact(i, parcel, parcel2, i2);
            } else {
                // readString returns null when the caller wrote a null string, so exchangeText may
                // receive a null str.
                String result = exchangeText(parcel.readInt(), parcel.readString());
                // If exchangeText throws, neither the header nor the result is written and the
                // exception propagates from onTransact.
                parcel2.writeNoException();
                parcel2.writeString(result);
                return true;
            }
        }
    }
}
