/*
 * Receiving side of a one-method Binder callback. Subclasses of Stub implement onRawAuthReceived,
 * and the remote service reaches it through onTransact. The constructor attaches the Stub under
 * DESCRIPTOR, so same-process lookups find it and asBinder returns the Stub itself.
 */
package nfc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INfcWalletRawCallback extends IInterface
{
    void onRawAuthReceived(boolean emptyAuthMessage) throws RemoteException;

    /**
     * Abstract class to implement to receive notifications about Raw Auth events
     */
    abstract class Stub extends Binder implements INfcWalletRawCallback
    {
        private static final java.lang.String DESCRIPTOR = "com.st.android.nfc_extensions.INfcWalletRawCallback";
        static final int EMPTY_AUTH_RECEIVED_TRANSACTION = (IBinder.FIRST_CALL_TRANSACTION + 0);


        /**
         * Construct the stub and attach it to the interface
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws android.os.RemoteException {

            if (code == EMPTY_AUTH_RECEIVED_TRANSACTION) {
                // Throws if the caller's token does not match DESCRIPTOR. The boolean arrives as
                // an int, and any non-zero value means true.
                data.enforceInterface(DESCRIPTOR);
                onRawAuthReceived(data.readInt() != 0);
                reply.writeNoException();
                return true;

            }

            // Answers descriptor queries. Every other unknown code goes to Binder's default
            // handling.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);

        }
    }
}
