package evreza.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The vehicle-status data the key framework streams to a listener of one key, in its call
 * shapes; each call names the vehicle it came from.
 */
public interface ByteResponse extends IInterface {
    void onDataBlock(byte[] sourceEndpoint, int identifier, int offset, int total, byte[] dataBlock) throws RemoteException;

    void onRange(byte[] sourceEndpoint, int type, int value) throws RemoteException;

    void onFlag(byte[] sourceEndpoint, boolean flag) throws RemoteException;

    void onIndex(byte[] sourceEndpoint, int value) throws RemoteException;

    void onPair(byte[] sourceEndpoint, byte[] dataBlock) throws RemoteException;

    void onTriple(byte[] sourceEndpoint, int firstValue, int secondValue, int thirdValue) throws RemoteException;

    /** Local side: attaches itself under the descriptor, so a binder of this process is used as is. */
    abstract class Stub extends Binder implements ByteResponse {
        static final String DESCRIPTOR = "com.xiaomi.evreza.iccoa.IByteResponse";

        static final int TRANSACTION_onDataBlock = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onRange = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onFlag = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onIndex = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onPair = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onTriple = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ByteResponse asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ByteResponse) {
                return (ByteResponse) local;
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
            // Arguments are read in the order the proxy writes them.
            switch (code) {
                case TRANSACTION_onDataBlock:
                    data.enforceInterface(DESCRIPTOR);
                    onDataBlock(data.createByteArray(), data.readInt(), data.readInt(), data.readInt(), data.createByteArray());
                    return true;
                case TRANSACTION_onRange:
                    data.enforceInterface(DESCRIPTOR);
                    onRange(data.createByteArray(), data.readInt(), data.readInt());
                    return true;
                case TRANSACTION_onFlag:
                    data.enforceInterface(DESCRIPTOR);
                    onFlag(data.createByteArray(), data.readInt() != 0);
                    return true;
                case TRANSACTION_onIndex:
                    data.enforceInterface(DESCRIPTOR);
                    onIndex(data.createByteArray(), data.readInt());
                    return true;
                case TRANSACTION_onPair:
                    data.enforceInterface(DESCRIPTOR);
                    onPair(data.createByteArray(), data.createByteArray());
                    return true;
                case TRANSACTION_onTriple:
                    data.enforceInterface(DESCRIPTOR);
                    onTriple(data.createByteArray(), data.readInt(), data.readInt(), data.readInt());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /** Remote side: writes each call into a one-way transaction. */
        private static class Proxy implements ByteResponse {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onDataBlock(byte[] sourceEndpoint, int identifier, int offset, int total, byte[] dataBlock) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(sourceEndpoint);
                    data.writeInt(identifier);
                    data.writeInt(offset);
                    data.writeInt(total);
                    data.writeByteArray(dataBlock);
                    remote.transact(TRANSACTION_onDataBlock, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onRange(byte[] sourceEndpoint, int type, int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(sourceEndpoint);
                    data.writeInt(type);
                    data.writeInt(value);
                    remote.transact(TRANSACTION_onRange, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onFlag(byte[] sourceEndpoint, boolean flag) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(sourceEndpoint);
                    data.writeInt(flag ? 1 : 0);
                    remote.transact(TRANSACTION_onFlag, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onIndex(byte[] sourceEndpoint, int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(sourceEndpoint);
                    data.writeInt(value);
                    remote.transact(TRANSACTION_onIndex, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onPair(byte[] sourceEndpoint, byte[] dataBlock) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(sourceEndpoint);
                    data.writeByteArray(dataBlock);
                    remote.transact(TRANSACTION_onPair, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onTriple(byte[] sourceEndpoint, int firstValue, int secondValue, int thirdValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(sourceEndpoint);
                    data.writeInt(firstValue);
                    data.writeInt(secondValue);
                    data.writeInt(thirdValue);
                    remote.transact(TRANSACTION_onTriple, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
