/*
 * Binder interface with a single call, exchangeData, which takes an int and a byte array and
 * returns a byte array. A service subclasses the nested stub and implements exchangeData. The
 * stub's onTransact unpacks transaction code 1 into that call and writes the reply. It also
 * answers descriptor queries itself and hands every other code to the Binder default.
 */
package dkf.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DkfRequestService extends IInterface {

    byte[] exchangeData(int i, byte[] bArr) throws RemoteException;

    public static abstract class DkfRequestStub extends Binder implements DkfRequestService {
        public DkfRequestStub() {
            // Binding this object to the descriptor lets queryLocalInterface return it directly to
            // callers in the same process.
            attachInterface(this, "com.miui.dalmedor.dkf.IDKFRequestService");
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
                parcel.enforceInterface("com.miui.dalmedor.dkf.IDKFRequestService");
            }
            if (i == IBinder.INTERFACE_TRANSACTION) {
                parcel2.writeString("com.miui.dalmedor.dkf.IDKFRequestService");
                return true;
            } else if (i != 1) {
                // Any code other than 1 and the interface query goes to the Binder default
                // handling.
                return super.onTransact(i, parcel, parcel2, i2);
            } else {
                // The caller must write the int before the byte array, because they are read in
                // that order.
                byte[] result = exchangeData(parcel.readInt(), parcel.createByteArray());
                // The no-exception header goes before the result, so the calling side reads the
                // status first.
                parcel2.writeNoException();
                parcel2.writeByteArray(result);
                return true;
            }
        }
    }
}
