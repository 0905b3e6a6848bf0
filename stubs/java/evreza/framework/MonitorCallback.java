// Stand-in for the system digital-key framework's AIDL callback (com.xiaomi.evreza); in-process binder only.
package evreza.framework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Remote keyless entry (RKE) events and status changes of one key.
 */
public interface MonitorCallback extends IInterface {
    String DESCRIPTOR = "evreza.framework.MonitorCallback";

    void onKeyEvent(String sessionId, int event, int state, byte[] data) throws RemoteException;

    void onKeyRke(String sessionId, int event, int state, byte[] data) throws RemoteException;

    void onStatusChanged(String sessionId, int status) throws RemoteException;

    void onEventState(String sessionId, int event, int state, int value) throws RemoteException;

    abstract class StatusCallbackStub extends Binder implements MonitorCallback {
        public StatusCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static MonitorCallback asInterface(IBinder obj) {
            return obj == null ? null : (MonitorCallback) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
