// Stand-in for the vendor UWB OEM service's AIDL callback; in-process binder only.
package uwb.oem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.PersistableBundle;
import android.uwb.RangingReport;

/**
 * Session status and ranging reports of the vendor UWB service.
 */
public interface UwbSessionCallback extends IInterface {
    String DESCRIPTOR = "uwb.oem.UwbSessionCallback";

    void onSessionStatusNotificationReceived(PersistableBundle sessionData);

    void onRangingReportReceived(RangingReport rangingReport);

    abstract class UwbSessionCallbackStub extends Binder implements UwbSessionCallback {
        public UwbSessionCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
