/*
 * Binder IPC contract with two calls: one returns a version string, the other a geofence manager
 * built from a binder the service sends back. Callers get an implementation through
 * PolarisServiceStub.asInterface. It gives the in-process object when one is registered under the
 * descriptor, and otherwise a proxy that turns each call into a transaction. Each proxy call
 * writes the descriptor token, transacts with its own code, checks for a remote exception, reads
 * the result and recycles both parcels before returning.
 */
package gnss.polaris;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import geofence.aidl.IMiGeoManager;

public interface PolarisService extends IInterface {
    abstract class PolarisServiceStub extends Binder implements PolarisService {

        /**
         * A null binder yields null. queryLocalInterface only returns an object in the same
         * process, so a binder from another process always ends up wrapped in a new proxy.
         */
        public static PolarisService asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iInterface = obj.queryLocalInterface("com.xiaomi.gnss.polaris.IPolarisService");
            return iInterface != null && iInterface instanceof PolarisService ? (PolarisService) iInterface : new PolarisServiceProxy(obj);
        }

        public static PolarisService getDefaultImpl() {
            return PolarisServiceProxy.sDefaultImpl;
        }

        private static class PolarisServiceProxy implements PolarisService {
            private IBinder remote;

            PolarisServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public String getVersionInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _replay = Parcel.obtain();

                String _result = "";
                try {
                    _data.writeInterfaceToken("com.xiaomi.gnss.polaris.IPolarisService");
                    // transact returns false when the remote side did not handle the code. Only
                    // then, and only if a default implementation is set, is the call delegated to
                    // it instead of reading the reply.
                    if (!this.remote.transact(1, _data, _replay, 0) && PolarisServiceStub.getDefaultImpl() != null) {
                        return PolarisServiceStub.getDefaultImpl().getVersionInfo();
                    }
                    // This must come before the result is read, because it rethrows any exception
                    // the service wrote into the reply.
                    _replay.readException();
                    _result = _replay.readString();
                } finally {
                    // Recycling in finally releases both parcels on the delegated early return and
                    // when an exception is thrown as well.
                    _replay.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public IMiGeoManager getLocationService() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _replay = Parcel.obtain();

                IMiGeoManager _result = null;
                try {
                    _data.writeInterfaceToken("com.xiaomi.gnss.polaris.IPolarisService");
                    // Same pattern as getVersionInfo, with transaction code 2 and a strong binder
                    // in the reply instead of a string.
                    if (!this.remote.transact(2, _data, _replay, 0) && PolarisServiceStub.getDefaultImpl() != null) {
                        return PolarisServiceStub.getDefaultImpl().getLocationService();
                    }
                    _replay.readException();
                    _result = IMiGeoManager.Stub.asInterface(_replay.readStrongBinder());
                } finally {
                    _replay.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public static PolarisService sDefaultImpl;
        }
    }

    String getVersionInfo() throws RemoteException;
    IMiGeoManager getLocationService() throws RemoteException;
}
