// Stand-in for the vendor UWB OEM service's AIDL interface (VendorUwbOemService); in-process binder only.
package uwb.oem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The vendor UWB service the app reaches through ServiceManager. On a device without it the app
 * gets no binder and treats UWB as absent.
 */
public interface UwbOemService extends IInterface {
    String DESCRIPTOR = "uwb.oem.UwbOemService";

    void setOemMode(int sessionId) throws RemoteException;

    void registerSessionCallback(int sessionId, UwbSessionCallback callback) throws RemoteException;

    void registerVendorCallback(UwbVendorCallback callback) throws RemoteException;

    void reset() throws RemoteException;

    boolean isServiceReady() throws RemoteException;

    void sendVendorUci(int gid, int oid, byte[] payload) throws RemoteException;

    abstract class UwbOemServiceStub extends Binder implements UwbOemService {
        public UwbOemServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static UwbOemService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof UwbOemService ? (UwbOemService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
