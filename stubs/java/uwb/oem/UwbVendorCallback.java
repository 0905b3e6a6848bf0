// Stand-in for the vendor UWB OEM service's AIDL callback; in-process binder only.
package uwb.oem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.PersistableBundle;

/**
 * Device status, vendor UCI notifications and responses of the vendor UWB service.
 */
public interface UwbVendorCallback extends IInterface {
    String DESCRIPTOR = "uwb.oem.UwbVendorCallback";

    void onDeviceStatusNotificationReceived(PersistableBundle bundle);

    void onVendorUciNotification(int gid, int oid, byte[] payload);

    void onVendorUciResponse(int status, int gid, byte[] payload);

    abstract class UwbVendorCallbackStub extends Binder implements UwbVendorCallback {
        public UwbVendorCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
