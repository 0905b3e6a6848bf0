package evreza.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A listener of one key's change events, handed through the ICCOA service to the key framework.
 */
public interface DataListenerRemote extends IInterface {
    /** Local side: attaches itself under the descriptor, so a binder of this process is used as is. */
    abstract class DataListenerStub extends Binder implements DataListenerRemote {
        static final String DESCRIPTOR = "com.xiaomi.evreza.iccoa.IDataListener";

        public DataListenerStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static DataListenerRemote asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof DataListenerRemote) {
                return (DataListenerRemote) local;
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
            return super.onTransact(code, data, reply, flags);
        }

        /** Remote side: writes each call into a one-way transaction. */
        private static class Proxy implements DataListenerRemote {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
