/*
 * Binder client interface for an extension service whose single call returns the wallet adapter.
 * Stub.asInterface hands back the local object when the binder lives in this process; otherwise it
 * wraps the binder in a Proxy. The Proxy sends the call as transaction code 31 and turns the
 * returned binder into an INfcWalletAdapter. If the remote side does not handle the transaction
 * and a default implementation has been set, the call goes to that implementation instead.
 */
package nfc;

import android.os.Binder;
import android.os.IInterface;
import android.os.RemoteException;

public interface INfcAdapterStExtensions extends IInterface
{
    INfcWalletAdapter getNfcWalletAdapterInterface() throws RemoteException;


    abstract class Stub extends Binder implements INfcAdapterStExtensions {
        /**
         * A null binder gives a null interface rather than an exception.
         */
        public static INfcAdapterStExtensions asInterface(android.os.IBinder obj) {
            if (obj == null)
                return null;

            android.os.IInterface iin = obj.queryLocalInterface("com.st.android.nfc_extensions.INfcAdapterStExtensions");
            if ((iin != null) && (iin instanceof INfcAdapterStExtensions))
                return (INfcAdapterStExtensions) iin;

            return new INfcAdapterStExtensions.Stub.Proxy(obj);
        }

        /**
         * Gets the default implementation
         *
         * @return The default implementation
         */
        public static INfcAdapterStExtensions getDefaultImpl() {
            return INfcAdapterStExtensions.Stub.Proxy.defaultImpl;
        }

        private static class Proxy implements INfcAdapterStExtensions {
            /**
             * Stays null unless some code assigns it. While it is null, an unhandled transaction
             * falls through to reading the reply.
             */
            public static INfcAdapterStExtensions defaultImpl;
            private android.os.IBinder remote;

            /**
             * Create a new Proxy
             *
             * @param remote The associated remote interface
             */
            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public INfcWalletAdapter getNfcWalletAdapterInterface()
                    throws android.os.RemoteException {
                android.os.Parcel parcel_data = android.os.Parcel.obtain();
                android.os.Parcel parcel_reply = android.os.Parcel.obtain();

                INfcWalletAdapter resultingObject;
                try {
                    parcel_data.writeInterfaceToken("com.st.android.nfc_extensions.INfcAdapterStExtensions");
                    // transact returns false when the remote does not handle the code, and only
                    // then is the fallback considered.
                    if (!remote.transact(31, parcel_data, parcel_reply, 0)
                            && (INfcAdapterStExtensions.Stub.getDefaultImpl() != null)) {
                        return INfcAdapterStExtensions.Stub.getDefaultImpl().getNfcWalletAdapterInterface();
                    }

                    // Rethrows any exception the remote wrote before the result, so a remote
                    // failure surfaces here instead of as a bad binder read.
                    parcel_reply.readException();
                    resultingObject = INfcWalletAdapter.Stub.asInterface(parcel_reply.readStrongBinder());
                } finally {
                    parcel_reply.recycle();
                    parcel_data.recycle();
                }
                return resultingObject;
            }
        }
    }
}
