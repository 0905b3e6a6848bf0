package seopen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Binder interface of the secure-element open service (MiSeOpenService) that partner apps bind:
 * each call takes the caller's parameters as a map (its service provider id under "spId") and
 * answers a JSON text with a result code and message.
 */
public interface ISeOpenService extends IInterface {
    String getSeid(Map map) throws RemoteException;

    String login(Map map) throws RemoteException;

    String executeSeOperation(Map map) throws RemoteException;

    String getOperationResult(Map map) throws RemoteException;

    abstract class Stub extends Binder implements ISeOpenService {
        private static final String DESCRIPTOR = "seopen.ISeOpenService";
        static final int TRANSACTION_getSeid = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_login = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_executeSeOperation = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getOperationResult = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISeOpenService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISeOpenService) {
                return (ISeOpenService) local;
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
            if (code < TRANSACTION_getSeid || code > TRANSACTION_getOperationResult) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            Map map = data.readHashMap(getClass().getClassLoader());
            String result;
            switch (code) {
                case TRANSACTION_getSeid:
                    result = getSeid(map);
                    break;
                case TRANSACTION_login:
                    result = login(map);
                    break;
                case TRANSACTION_executeSeOperation:
                    result = executeSeOperation(map);
                    break;
                default:
                    result = getOperationResult(map);
                    break;
            }
            reply.writeNoException();
            reply.writeString(result);
            return true;
        }

        private static class Proxy implements ISeOpenService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getSeid(Map map) throws RemoteException {
                return call(TRANSACTION_getSeid, map);
            }

            @Override
            public String login(Map map) throws RemoteException {
                return call(TRANSACTION_login, map);
            }

            @Override
            public String executeSeOperation(Map map) throws RemoteException {
                return call(TRANSACTION_executeSeOperation, map);
            }

            @Override
            public String getOperationResult(Map map) throws RemoteException {
                return call(TRANSACTION_getOperationResult, map);
            }

            private String call(int code, Map map) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeMap(map);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
