package com.miui.dalmedor.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Binder interface of the app's SE interaction service: issues and deletes a card on the secure
 * element. The map holds the card under "key_card" and its data under "key_data"; the result
 * comes back through the callback.
 */
public interface SeInteractionService extends IInterface {
    void issueCard(ServiceCallback callback, Map map) throws RemoteException;

    void deleteCard(ServiceCallback callback, Map map) throws RemoteException;

    abstract class Stub extends Binder implements SeInteractionService {
        private static final String DESCRIPTOR = "com.miui.dalmedor.service.SeInteractionService";
        static final int TRANSACTION_issueCard = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_deleteCard = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static SeInteractionService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof SeInteractionService) {
                return (SeInteractionService) local;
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
            if (code != TRANSACTION_issueCard && code != TRANSACTION_deleteCard) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            ServiceCallback callback = ServiceCallback.Stub.asInterface(data.readStrongBinder());
            Map map = data.readHashMap(getClass().getClassLoader());
            if (code == TRANSACTION_issueCard) {
                issueCard(callback, map);
            } else {
                deleteCard(callback, map);
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements SeInteractionService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void issueCard(ServiceCallback callback, Map map) throws RemoteException {
                call(TRANSACTION_issueCard, callback, map);
            }

            @Override
            public void deleteCard(ServiceCallback callback, Map map) throws RemoteException {
                call(TRANSACTION_deleteCard, callback, map);
            }

            private void call(int code, ServiceCallback callback, Map map) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback == null ? null : callback.asBinder());
                    data.writeMap(map);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
