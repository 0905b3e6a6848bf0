package evreza.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A listener of the key framework's file transfers, handed through the ICCOA service to the
 * framework.
 */
public interface FileListener extends IInterface {
    /** Local side: attaches itself under the descriptor, so a binder of this process is used as is. */
    abstract class FileListenerStub extends Binder implements FileListener {
        static final String DESCRIPTOR = "com.xiaomi.evreza.iccoa.IFileListener";

        public FileListenerStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static FileListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof FileListener) {
                return (FileListener) local;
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
        private static class Proxy implements FileListener {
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
