/*
 * Defines a Binder interface for calls on geofence records held by another process, along with the
 * client proxy that carries each call across. asInterface turns a service IBinder into an
 * IMiGeoManager: it returns the local object when the binder is in the same process, and otherwise
 * wraps the binder in a Proxy. Each Proxy method writes the interface token and its arguments into
 * a pooled Parcel in a fixed order, calls transact with its transaction code, and then reads any
 * remote exception and the result from the reply. When transact reports failure and a default
 * implementation is set, the call goes to that implementation instead.
 */
package geofence.aidl;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.xiaomi.gnss.polaris.geofence.MiGeofence;

import java.util.List;

public interface IMiGeoManager extends android.os.IInterface {
  /**
   * Local-side IPC implementation stub class.
   */
  public static abstract class Stub extends android.os.Binder implements IMiGeoManager {
    /**
     * Written as the interface token on every call, and used by asInterface to find a same-process
     * implementation. It must match the service side exactly.
     */
    private static final String DESCRIPTOR = "com.xiaomi.gnss.polaris.geofence.IMiGeoManagerService";

    /**
     * Cast an IBinder object into an com.xiaomi.gnss.polaris.geofence.IMiGeoManagerService
     * interface, generating a proxy if needed.
     */
    public static IMiGeoManager asInterface(android.os.IBinder obj) {
      // A null binder yields null, so callers must check the result.
      if ((obj == null)) {
        return null;
      }
      // queryLocalInterface returns the object attached under this descriptor when the binder
      // lives in this process, so calls within one process skip marshalling.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof IMiGeoManager))) {
        return ((IMiGeoManager) iin);
      }
      // Otherwise the binder is remote and every call goes through a Parcel. A new Proxy is
      // created on each such call to asInterface.
      return new Stub.Proxy(obj);
    }

    /**
     * Returns the default implementation of IMiGeoManagerService if set.
     *
     * @return the specified default implementation
     */
    public static IMiGeoManager getDefault() {
      // Null until something assigns Proxy.sDefaultImpl. The proxy methods fall back to it only
      // when transact returns false.
      return Stub.Proxy.sDefaultImpl;
    }

    /**
     * Holds only the remote binder. Every method follows the same sequence: obtain two Parcels,
     * write the token and arguments, transact, read the reply, then recycle both.
     */
    private static class Proxy implements IMiGeoManager {
      private android.os.IBinder mRemote;
      /**
       * Default implementation of IMiGeoManagerService, used when a transaction is not handled
       * by the remote side.
       */
      public static IMiGeoManager sDefaultImpl;

      Proxy(android.os.IBinder remote) {
        mRemote = remote;
      }

      @Override
      public android.os.IBinder asBinder() {
        return mRemote;
      }

      /**
       * Sends the caller name, the geofence as an optional parcelable and the flags, and returns
       * the string the service replies with. The geofence is an in-out argument and may be
       * overwritten from the reply.
       */
      public java.lang.String createGeofence(java.lang.String callerName, MiGeofence geofence, int extFlags) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          // The token comes first, and the service reads the arguments in exactly this order, so
          // reordering these writes breaks the call.
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(callerName);
          // Nullable parcelables travel behind a marker int: 1 followed by the object's fields, or
          // 0 alone for null.
          if ((geofence != null)) {
            _data.writeInt(1);
            geofence.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          _data.writeInt(extFlags);
          // Flag 0 makes this a blocking two-way call, so the reply is filled before transact
          // returns.
          boolean _status = mRemote.transact(Stub.TRANSACTION_createGeofence, _data, _reply, 0);
          // transact returns false when the code was not handled. If a default implementation is
          // set, the call is delegated and the reply is ignored, while the finally block still
          // recycles both parcels.
          if (!_status && Stub.getDefault() != null) {
            return Stub.getDefault().createGeofence(callerName, geofence, extFlags);
          }
          // Rethrows any exception the service wrote into the reply, before a result is read.
          _reply.readException();
          _result = _reply.readString();
          // A nonzero marker means the service sent back updated geofence fields, which are read
          // into the caller's object.
          if ((0 != _reply.readInt())) {
            geofence.readFromParcel(_reply);
          }
        }
        finally {
          // Recycling in finally returns the pooled parcels on success, on a thrown
          // RemoteException and on the delegated early return.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Returns the service's geofence list for the caller name, rebuilt element by element with
       * MiGeofence.CREATOR.
       */
      public java.util.List<MiGeofence> getGeofences(java.lang.String callerName) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.util.List<MiGeofence> _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(callerName);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getGeofences, _data, _reply, 0);
          if (!_status && Stub.getDefault() != null) {
            return Stub.getDefault().getGeofences(callerName);
          }
          _reply.readException();
          // createTypedArrayList reads a count and then each element. A negative count, which is
          // how a null list is written, yields null.
          _result = _reply.createTypedArrayList(MiGeofence.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Sends the caller name and an optional geofence. Nothing comes back except a possible
       * remote exception.
       */
      public void registerGeofence(java.lang.String callerName, MiGeofence miGeofence) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(callerName);
          if ((miGeofence != null)) {
            _data.writeInt(1);
            miGeofence.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_registerGeofence, _data, _reply, 0);
          if (!_status && Stub.getDefault() != null) {
            Stub.getDefault().registerGeofence(callerName, miGeofence);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Sends the caller name and geofence id as plain strings. writeString accepts null, so a
       * null id is passed on to the service rather than rejected here.
       */
      public void removeGeofence(java.lang.String callerName, java.lang.String geofenceId) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(callerName);
          _data.writeString(geofenceId);
          boolean _status = mRemote.transact(Stub.TRANSACTION_removeGeofence, _data, _reply, 0);
          if (!_status && Stub.getDefault() != null) {
            Stub.getDefault().removeGeofence(callerName, geofenceId);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Uses the same wire format as registerGeofence, but like createGeofence it treats the
       * geofence as in-out and may refill it from the reply.
       */
      @Override
      public void updateGeofence(java.lang.String callerName, MiGeofence miGeofence) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(callerName);
          if ((miGeofence != null)) {
            _data.writeInt(1);
            miGeofence.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_updateGeofence, _data, _reply, 0);
          if (!_status && Stub.getDefault() != null) {
            Stub.getDefault().updateGeofence(callerName, miGeofence);
            return;
          }
          _reply.readException();
          if ((0 != _reply.readInt())) {
            miGeofence.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public void setClientTag(java.lang.String callerName, java.lang.String clientTag) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(callerName);
          _data.writeString(clientTag);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setClientTag, _data, _reply, 0);
          if (!_status && Stub.getDefault() != null) {
            Stub.getDefault().setClientTag(callerName, clientTag);
            return;
          }
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void setDefaultService(java.lang.String callerName, android.content.ComponentName componentName) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(callerName);
          // The ComponentName is sent with the same 1 or 0 presence marker as the geofence
          // arguments.
          if ((componentName != null)) {
            _data.writeInt(1);
            componentName.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_setDefaultService, _data, _reply, 0);
          if (!_status && Stub.getDefault() != null) {
            Stub.getDefault().setDefaultService(callerName, componentName);
            return;
          }
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Returns the component the service reports, or null when the reply's marker is 0.
       */
      @Override
      public android.content.ComponentName getServiceComponent(java.lang.String callerName) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        android.content.ComponentName _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(callerName);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getServiceComponent, _data, _reply, 0);
          if (!_status && Stub.getDefault() != null) {
            return Stub.getDefault().getServiceComponent(callerName);
          }
          _reply.readException();
          if ((0 != _reply.readInt())) {
            _result = android.content.ComponentName.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Returns the Bundle rebuilt from the reply, or null when the marker is 0. Its contents are
       * not interpreted here.
       */
      @Override
      public Bundle getGeofenceStatus(java.lang.String callerName) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        Bundle _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(callerName);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getGeofenceStatus, _data, _reply, 0);
          if (!_status && Stub.getDefault() != null) {
            return Stub.getDefault().getGeofenceStatus(callerName);
          }
          _reply.readException();
          if ((0 != _reply.readInt())) {
            _result = Bundle.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }

    /**
     * Each code is an offset from FIRST_CALL_TRANSACTION and must match the numbering the service
     * uses. The codes are not in declaration order, so keep each one tied to its method by name.
     */
    static final int TRANSACTION_createGeofence = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_getGeofences = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_removeGeofence = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_registerGeofence = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_updateGeofence = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_setClientTag = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_setDefaultService = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_getServiceComponent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
    static final int TRANSACTION_getGeofenceStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
  }

  /**
   * Each method declares RemoteException because a call through the proxy can fail in the Binder
   * transport.
   */
  public String createGeofence(String clientTag, MiGeofence geofence, int extFlags) throws RemoteException;

  public List<MiGeofence> getGeofences(String clientTag) throws RemoteException;

  public void registerGeofence(String clientTag, MiGeofence miGeofence) throws RemoteException;

  public void updateGeofence(String clientTag, MiGeofence miGeofence) throws RemoteException;

  public void removeGeofence(String clientTag, String geofenceId) throws RemoteException;

  public void setClientTag(String callerName, String clientTag) throws RemoteException;

  public void setDefaultService(String callerName, ComponentName componentName) throws RemoteException;

  public Bundle getGeofenceStatus(String callerName) throws RemoteException;

  public ComponentName getServiceComponent(String callerName) throws RemoteException;
}
