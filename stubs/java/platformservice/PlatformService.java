// Stand-in for the system nearby BLE service (com.android.bluetooth.ble.app) AIDL interface; in-process binder only.
package platformservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The system Bluetooth platform service that hands out its sub-services (such as the params config service) to registered callbacks.
 */
public interface PlatformService extends IInterface {
    String DESCRIPTOR = "platformservice.PlatformService";

    int getVersion() throws RemoteException;

    void registerCallback(String key, PlatformServiceCallback callback) throws RemoteException;

    void unregisterCallback(String key) throws RemoteException;

    boolean requestService(String serviceName, PlatformServiceCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements PlatformService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PlatformService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof PlatformService ? (PlatformService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
