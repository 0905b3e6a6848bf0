// Stand-in for the maker's TSM client SDK (com.miui.tsmclientsdk): result callback, local listener or binder.
package com.miui.tsmclientsdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One callback type for two uses: a local listener that gets onSuccess/onFail, and a binder
 * callback that gets onResult/onError/onProgress. A local listener that only implements the first
 * pair still works as a binder callback: onResult and onError hand on to it.
 */
public interface MiTsmCallback extends IInterface {

    default void onSuccess(int code, Object... results) {
    }

    default void onFail(int code, String msg, Object... results) {
    }

    default void onResult(Bundle result) throws RemoteException {
        onSuccess(0, result);
    }

    default void onError(int code, String msg) throws RemoteException {
        onFail(code, msg);
    }

    default void onProgress(int progress) throws RemoteException {
    }

    default String getId() throws RemoteException {
        return null;
    }

    @Override
    default IBinder asBinder() {
        return null;
    }

    /** Binder side of the callback (AIDL style). */
    abstract class Callback extends Binder implements MiTsmCallback {
        static final String DESCRIPTOR = "com.miui.tsmclientsdk.MiTsmCallback";
        static final int TRANSACTION_onResult = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onError = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onProgress = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getId = FIRST_CALL_TRANSACTION + 3;

        public Callback() {
            attachInterface(this, DESCRIPTOR);
        }

        public static MiTsmCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof MiTsmCallback) {
                return (MiTsmCallback) local;
            }
            return new Proxy(binder);
        }

        public abstract void onFailed(int code, String msg) throws RemoteException;

        @Override
        public void onError(int code, String msg) throws RemoteException {
            onFailed(code, msg);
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
            if (code < TRANSACTION_onResult || code > TRANSACTION_getId) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onResult:
                    onResult(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    break;
                case TRANSACTION_onError:
                    onError(data.readInt(), data.readString());
                    break;
                case TRANSACTION_onProgress:
                    onProgress(data.readInt());
                    break;
                default:
                    String id = getId();
                    reply.writeNoException();
                    reply.writeString(id);
                    return true;
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements MiTsmCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onResult(Bundle result) throws RemoteException {
                Parcel data = start();
                if (result != null) {
                    data.writeInt(1);
                    result.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                call(TRANSACTION_onResult, data);
            }

            @Override
            public void onError(int code, String msg) throws RemoteException {
                Parcel data = start();
                data.writeInt(code);
                data.writeString(msg);
                call(TRANSACTION_onError, data);
            }

            @Override
            public void onProgress(int progress) throws RemoteException {
                Parcel data = start();
                data.writeInt(progress);
                call(TRANSACTION_onProgress, data);
            }

            @Override
            public String getId() throws RemoteException {
                Parcel data = start();
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(TRANSACTION_getId, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
