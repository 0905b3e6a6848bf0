// Stand-in for the system digital-key framework's AIDL callback (com.xiaomi.evreza); in-process binder only.
package evreza.framework;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The result of one call to the key framework: a bundle, or an error code.
 */
public interface ResultCallback extends IInterface {
    String DESCRIPTOR = "evreza.framework.ResultCallback";

    void onResult(Bundle result) throws RemoteException;

    void onError(int code) throws RemoteException;

    abstract class CallbackStub extends Binder implements ResultCallback {
        public CallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ResultCallback asInterface(IBinder obj) {
            return obj == null ? null : (ResultCallback) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
