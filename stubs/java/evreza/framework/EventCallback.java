// Stand-in for the system digital-key framework's AIDL callback (com.xiaomi.evreza); in-process binder only.
package evreza.framework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Events of one digital key as the key framework reports them.
 */
public interface EventCallback extends IInterface {
    String DESCRIPTOR = "evreza.framework.EventCallback";

    void onStatus(String status) throws RemoteException;

    void onData(byte[] data) throws RemoteException;

    void onPassiveEntry(boolean isPassiveEntry) throws RemoteException;

    void onKeyId(String keyId) throws RemoteException;

    void onMessage(String message) throws RemoteException;

    void onComplete() throws RemoteException;

    void onBytes(byte[] bytes) throws RemoteException;

    abstract class KeyCallbackStub extends Binder implements EventCallback {
        public KeyCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static EventCallback asInterface(IBinder obj) {
            return obj == null ? null : (EventCallback) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
