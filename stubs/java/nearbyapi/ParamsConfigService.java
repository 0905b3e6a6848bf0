// Stand-in for the system nearby BLE service (com.android.bluetooth.ble.app) AIDL interface; in-process binder only.
package nearbyapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.android.bluetooth.ble.app.minearby.MiuiCarDataInfo;

/**
 * The Bluetooth parameters config service: the car data the system keeps per car.
 */
public interface ParamsConfigService extends IInterface {
    String DESCRIPTOR = "nearbyapi.ParamsConfigService";

    int getVersion() throws RemoteException;

    boolean clearCarDataInfo(String carId, String packageName) throws RemoteException;

    MiuiCarDataInfo getCarDataInfo(String carId, String packageName) throws RemoteException;

    abstract class Stub extends Binder implements ParamsConfigService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ParamsConfigService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ParamsConfigService ? (ParamsConfigService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
