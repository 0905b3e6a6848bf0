// Stand-in for the system nearby BLE service (com.android.bluetooth.ble.app) AIDL interface; in-process binder only.
package nearbyapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The nearby scan service of the system Bluetooth app: scan configurations for car keys and the connection state the app reports.
 */
public interface NearbyApiService extends IInterface {
    String DESCRIPTOR = "nearbyapi.NearbyApiService";

    int setNearbyScanConfig(NearbyScanCallback callback, String name, String uuid, int hidIion, byte[] mask, byte[] data, String mac, String packageName, String callerPackage, String serviceUuid, byte[] serviceData, byte[] serviceDataMask) throws RemoteException;

    int setScanDeviceName(String name, String mac, boolean enable, String packageName) throws RemoteException;

    boolean clearNearbyScanConfig(String packageName, String callerPackage) throws RemoteException;

    void notifyConnectionStatus(String carId, int state, String callerPackage) throws RemoteException;

    abstract class Stub extends Binder implements NearbyApiService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static NearbyApiService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof NearbyApiService ? (NearbyApiService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
