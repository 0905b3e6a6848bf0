// Stand-in for the system nearby BLE service (com.android.bluetooth.ble.app) AIDL interface; in-process binder only.
package nearbyapi;

import android.bluetooth.le.ScanResult;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.android.bluetooth.ble.app.MiuiNearbyScanInfoV2;

/**
 * Scan results of a nearby scan configuration.
 */
public interface NearbyScanCallback extends IInterface {
    String DESCRIPTOR = "nearbyapi.NearbyScanCallback";

    void onDeviceFound(ScanResult result, MiuiNearbyScanInfoV2 info) throws RemoteException;

    void onScanStop() throws RemoteException;

    void onScanStart() throws RemoteException;

    abstract class Stub extends Binder implements NearbyScanCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static NearbyScanCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof NearbyScanCallback ? (NearbyScanCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
