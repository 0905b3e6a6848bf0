// Stand-in for the system nearby BLE service (com.android.bluetooth.ble.app) AIDL interface; in-process binder only.
package platformservice;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Delivers a sub-service the platform service hands out.
 */
public interface PlatformServiceCallback extends IInterface {
    String DESCRIPTOR = "platformservice.PlatformServiceCallback";

    void onServiceConnected(ComponentName name, IBinder service) throws RemoteException;

    void onServiceDisconnected(ComponentName name) throws RemoteException;

    abstract class Stub extends Binder implements PlatformServiceCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PlatformServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof PlatformServiceCallback ? (PlatformServiceCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
