package com.miui.dalmedor.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of MiTsmCleanSeService, through which the system's reset flow asks about the
 * cards on the secure element before it erases the phone. Each call answers through the given
 * callback: registerListener with the number of issued cards, setListener by opening the clean-SE
 * screen, unregisterListener once the activated cards are deactivated.
 */
public interface MiTsmCleanSeService2 extends IInterface {
    void registerListener(CleanSeCallback callback) throws RemoteException;

    void setListener(CleanSeCallback callback) throws RemoteException;

    void unregisterListener(CleanSeCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements MiTsmCleanSeService2 {
        private static final String DESCRIPTOR = "com.miui.dalmedor.service.MiTsmCleanSeService2";
        static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setListener = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_unregisterListener = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static MiTsmCleanSeService2 asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof MiTsmCleanSeService2) {
                return (MiTsmCleanSeService2) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code >= TRANSACTION_registerListener && code <= TRANSACTION_unregisterListener) {
                data.enforceInterface(DESCRIPTOR);
                CleanSeCallback callback = CleanSeCallback.CleanSeCallbackStub.asInterface(data.readStrongBinder());
                if (code == TRANSACTION_registerListener) {
                    registerListener(callback);
                } else if (code == TRANSACTION_setListener) {
                    setListener(callback);
                } else {
                    unregisterListener(callback);
                }
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements MiTsmCleanSeService2 {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private void call(int code, CleanSeCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback == null ? null : callback.asBinder());
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerListener(CleanSeCallback callback) throws RemoteException {
                call(TRANSACTION_registerListener, callback);
            }

            @Override
            public void setListener(CleanSeCallback callback) throws RemoteException {
                call(TRANSACTION_setListener, callback);
            }

            @Override
            public void unregisterListener(CleanSeCallback callback) throws RemoteException {
                call(TRANSACTION_unregisterListener, callback);
            }
        }
    }
}
