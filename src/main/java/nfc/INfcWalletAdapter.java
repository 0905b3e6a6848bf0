/*
 * Binder client interface for the wallet service: string requests, a raw RF mode switch, raw RF
 * authentication, raw secure-element byte exchange, and registering or dropping one raw-auth
 * callback. Stub.asInterface returns a same-process implementation directly or wraps the binder in
 * Proxy. Each Proxy method follows the same sequence. It obtains a data and a reply parcel, writes
 * the interface token and then the arguments, and transacts with that method's code from the
 * constants at the end of Stub. If transact returns false and a defaultImpl is set, it forwards
 * the call there. Otherwise it rethrows any remote exception, reads the typed result, and recycles
 * both parcels in finally.
 */
package nfc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INfcWalletAdapter extends IInterface
{
    String processWalletRequest(String request) throws RemoteException;

    boolean rawRfMode(boolean enable) throws RemoteException;

    boolean rawRfAuth(int rfMode) throws RemoteException;

    byte[] rawSeAuth(byte[] payload) throws RemoteException;

    boolean registerRawRfAuthCallback(INfcWalletRawCallback callback) throws RemoteException;

    boolean unregisterRawRfAuthCallback() throws RemoteException;

    abstract class Stub extends Binder implements INfcWalletAdapter {
        /**
         * A null binder yields null.
         */
        public static INfcWalletAdapter asInterface(IBinder obj) {
            if (obj == null)
                return null;

            IInterface iin = obj.queryLocalInterface("com.st.android.nfc_extensions.INfcWalletAdapter");
            // instanceof is false for null, so a missing local interface falls through to a new
            // Proxy.
            if (iin instanceof INfcWalletAdapter)
                return (INfcWalletAdapter) iin;

            return new Proxy(obj);
        }

        /**
         * Gets the default implementation
         *
         * @return The default implementation
         */
        public static INfcWalletAdapter getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        /**
         * The class Proxy
         */
        private static class Proxy implements INfcWalletAdapter {
            /**
             * Null unless assigned elsewhere. It is consulted only when a transact returns false.
             */
            public static INfcWalletAdapter defaultImpl;
            private IBinder remote;

            /**
             * Create a new Proxy
             *
             * @param remote The associated remote interface
             */
            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String processWalletRequest(String payload) throws RemoteException {
                Parcel parcelData = Parcel.obtain();
                Parcel parcelReply = Parcel.obtain();

                String resultingObject;
                try {
                    // The token goes first so the receiving side can check it before reading the
                    // argument.
                    parcelData.writeInterfaceToken("com.st.android.nfc_extensions.INfcWalletAdapter");
                    // writeString accepts null, so a null request is sent as a null string rather
                    // than failing locally.
                    parcelData.writeString(payload);
                    if (!remote.transact(Stub.TRANSACTION_processWalletRequest,
                            parcelData, parcelReply, 0) && (getDefaultImpl() != null)) {
                        return getDefaultImpl().processWalletRequest(payload);
                    }

                    // A remote exception is rethrown here before the reply string is read.
                    parcelReply.readException();
                    resultingObject = parcelReply.readString();
                } finally {
                    parcelReply.recycle();
                    parcelData.recycle();
                }
                return resultingObject;
            }

            public boolean rawRfMode(boolean enable) throws RemoteException {
                Parcel parcelData = Parcel.obtain();
                Parcel parcelReply = Parcel.obtain();

                boolean resultingObject;
                try {
                    parcelData.writeInterfaceToken("com.st.android.nfc_extensions.INfcWalletAdapter");
                    // Booleans travel as an int: true is written as 1, false as 0.
                    parcelData.writeInt(enable ? 1 : 0);
                    if (!remote.transact(Stub.TRANSACTION_rawRfMode, parcelData, parcelReply, 0)
                            && (getDefaultImpl() != null)) {
                        return getDefaultImpl().rawRfMode(enable);
                    }

                    parcelReply.readException();
                    // Any non-zero reply counts as true; for example 2 yields true, and only 0
                    // yields false.
                    resultingObject = parcelReply.readInt() != 0;
                } finally {
                    parcelReply.recycle();
                    parcelData.recycle();
                }
                return resultingObject;
            }

            public boolean rawRfAuth(int rfMode) throws RemoteException {
                Parcel parcelData = Parcel.obtain();
                Parcel parcelReply = Parcel.obtain();

                boolean resultingObject;
                try {
                    parcelData.writeInterfaceToken("com.st.android.nfc_extensions.INfcWalletAdapter");
                    // The int goes over unchanged, with no range check on this side.
                    parcelData.writeInt(rfMode);
                    if (!remote.transact(Stub.TRANSACTION_rawRfAuth, parcelData, parcelReply, 0)
                            && (getDefaultImpl() != null)) {
                        return getDefaultImpl().rawRfAuth(rfMode);
                    }

                    parcelReply.readException();
                    resultingObject = parcelReply.readInt() != 0;
                } finally {
                    parcelReply.recycle();
                    parcelData.recycle();
                }
                return resultingObject;
            }

            public byte[] rawSeAuth(byte[] payload) throws RemoteException {
                Parcel parcelData = Parcel.obtain();
                Parcel parcelReply = Parcel.obtain();

                byte[] resultingObject;
                try {
                    parcelData.writeInterfaceToken("com.st.android.nfc_extensions.INfcWalletAdapter");
                    // writeByteArray also handles null, sending a null marker that the receiver
                    // reads back as null.
                    parcelData.writeByteArray(payload);
                    if (!remote.transact(Stub.TRANSACTION_rawSeAuth, parcelData, parcelReply, 0)
                            && (getDefaultImpl() != null)) {
                        return getDefaultImpl().rawSeAuth(payload);
                    }

                    parcelReply.readException();
                    // createByteArray returns a fresh array, or null if the remote wrote a null
                    // array.
                    resultingObject = parcelReply.createByteArray();
                } finally {
                    parcelReply.recycle();
                    parcelData.recycle();
                }
                return resultingObject;
            }

            @Override
            public boolean registerRawRfAuthCallback(INfcWalletRawCallback callback) throws RemoteException {
                Parcel parcelData = Parcel.obtain();
                Parcel parcelReply = Parcel.obtain();

                boolean resultingObject;
                try {
                    parcelData.writeInterfaceToken("com.st.android.nfc_extensions.INfcWalletAdapter");
                    // A null callback is sent as a null binder. Otherwise its binder is sent, and
                    // the remote calls back through it.
                    parcelData.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    if (!remote.transact(Stub.TRANSACTION_registerRawRfAuthCallback, parcelData, parcelReply, 0)
                            && (getDefaultImpl() != null)) {
                        return getDefaultImpl().registerRawRfAuthCallback(callback);
                    }

                    parcelReply.readException();
                    resultingObject = parcelReply.readInt() != 0;
                } finally {
                    parcelReply.recycle();
                    parcelData.recycle();
                }
                return resultingObject;
            }

            @Override
            public boolean unregisterRawRfAuthCallback() throws RemoteException {
                Parcel parcelData = Parcel.obtain();
                Parcel parcelReply = Parcel.obtain();

                boolean resultingObject;
                try {
                    parcelData.writeInterfaceToken("com.st.android.nfc_extensions.INfcWalletAdapter");
                    // Only the token is written, since this call has no arguments.
                    if (!remote.transact(Stub.TRANSACTION_unregisterRawRfAuthCallback, parcelData, parcelReply, 0)
                            && (getDefaultImpl() != null)) {
                        return getDefaultImpl().unregisterRawRfAuthCallback();
                    }

                    parcelReply.readException();
                    resultingObject = parcelReply.readInt() != 0;
                } finally {
                    parcelReply.recycle();
                    parcelData.recycle();
                }
                return resultingObject;
            }
        }

        /**
         * Each Proxy method sends its code from here. The values have to agree with the service's
         * dispatch and do not follow the order in which the methods are declared.
         */
        static final int TRANSACTION_processWalletRequest = 17;
        static final int TRANSACTION_rawRfMode = 16;
        static final int TRANSACTION_rawRfAuth = 14;
        static final int TRANSACTION_rawSeAuth = 15;
        static final int TRANSACTION_registerRawRfAuthCallback = 12;
        static final int TRANSACTION_unregisterRawRfAuthCallback = 13;
    }
}
