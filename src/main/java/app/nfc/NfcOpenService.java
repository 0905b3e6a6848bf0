/*
 * Defines a Binder interface with one call, getNfcInfo, plus a client-side Stub. asInterface
 * returns the in-process object when the binder's local interface implements this type, and
 * otherwise wraps the binder in Proxy. Proxy marshals the call as transaction code 4 and reads
 * back a string.
 */
package app.nfc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface NfcOpenService extends IInterface {

    String getNfcInfo() throws RemoteException;

    abstract class Stub extends Binder implements NfcOpenService {

        public static NfcOpenService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                // A null binder gives null, not a Proxy.
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.mi.health.nfc.opensdk.IXMWearNfcOpenService");
            if (iInterface != null && iInterface instanceof NfcOpenService) {
                return (NfcOpenService) iInterface;
            }
            return new Proxy(iBinder);
        }

        private static class Proxy implements NfcOpenService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;

            }

            @Override
            public String getNfcInfo() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    // The interface token must match the descriptor the remote side expects, or
                    // the call is rejected there.
                    obtain.writeInterfaceToken("com.mi.health.nfc.opensdk.IXMWearNfcOpenService");
                    remote.transact(4,obtain, obtain2,0);
                    // readException rethrows any exception the remote side wrote into the reply,
                    // before the string is read.
                    obtain2.readException();
                    return obtain2.readString();
                }finally {
                    // Both parcels return to the pool even when transact or readException throws.
                    obtain2.recycle();
                    obtain.recycle();
                }

            }
        }
    }
}
