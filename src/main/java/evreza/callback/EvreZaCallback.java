/*
 * Carries the outcome of an operation across binder as a one-way callback, delivering either a
 * result Bundle or an error string. asInterface hands back the local Stub when the binder lives in
 * the same process and wraps it in a Proxy otherwise. The Proxy writes the interface token and
 * then the argument into a Parcel and sends it under a transaction code. The Stub's onTransact
 * checks the token, reads the argument in the same order and calls the abstract method.
 * ParcelHelper gives both sides one shared encoding for a Bundle that may be null.
 */
package evreza.callback;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Callback used by the binder to call the client back when an operation finishes.
 */
public interface EvreZaCallback extends android.os.IInterface
{
  /** Call back method get called when the operation ends as expected; */
  public void onResult(android.os.Bundle result) throws android.os.RemoteException;

  /** Call back method get called when operation failed; */
  public void onError(String err) throws android.os.RemoteException;

  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements EvreZaCallback {
    /**
     * Proxy and Stub must use this exact token, because enforceInterface in onTransact rejects
     * parcels written with any other one.
     */
    private static final String DESCRIPTOR = "com.xiaomi.evreza.iccoa.IEvreZaCallback";

    /**
     * These codes must stay identical on the sending and receiving side, since onTransact
     * dispatches on them alone.
     */
    static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 1;

    /** Construct the stub at attach it to the interface. */
    public Stub() {
      // Registering the local interface lets queryLocalInterface in asInterface return this object
      // directly, so in-process calls skip parceling.
      attachInterface(this, Stub.DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an EvreZaCallback interface, generating a proxy if needed.
     */
    public static EvreZaCallback asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(Stub.DESCRIPTOR);
      if ((iin != null) && (iin instanceof EvreZaCallback)) {
        return ((EvreZaCallback) iin);
      }
      // Each call for a remote binder builds a new Proxy, so callers should not compare proxies by
      // identity.
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      // Only codes in the user call range carry a token, so system codes such as
      // INTERFACE_TRANSACTION are handled without checking one.
      if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(Stub.DESCRIPTOR);
      }

      switch (code) {
        case TRANSACTION_onResult:
          // No reply is written, because the Proxy sends with FLAG_ONEWAY and a null reply parcel.
          this.onResult(ParcelHelper.readTypedObject(data, Bundle.CREATOR));
          return true;
        case TRANSACTION_onError:
          this.onError(data.readString());
          return true;
        case INTERFACE_TRANSACTION:
          reply.writeString(Stub.DESCRIPTOR);
          return true;
      }
      // Codes not matched above fall back to the default Binder handling.
      return super.onTransact(code, data, reply, flags);
    }

    // proxy
    private static class Proxy implements EvreZaCallback {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }



      @Override public void onError(String err) throws android.os.RemoteException
      {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(Stub.DESCRIPTOR);
          data.writeString(err);
          // With FLAG_ONEWAY, transact returns without waiting, so exceptions thrown by the
          // receiver's onError never reach this caller.
          mRemote.transact(Stub.TRANSACTION_onError, data, /* reply= */ null,
              IBinder.FLAG_ONEWAY);
        } finally {
          // Recycling in finally returns the parcel to the pool even when transact throws.
          data.recycle();
        }
      }

      @Override public void onResult(android.os.Bundle result) throws android.os.RemoteException
      {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(Stub.DESCRIPTOR);
          ParcelHelper.writeTypedObject(data, result, /* flags= */ 0);
          mRemote.transact(Stub.TRANSACTION_onResult, data, /* reply= */ null,
              IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }
    }
  }

  /** Helper class to de-/serialize Parcels. */
  class ParcelHelper {
    private static <T extends Parcelable> void writeTypedObject(
        Parcel out, T value, int parcelableFlags) {
      if (value != null) {
        // For example, a null Bundle writes only the int 0, and readTypedObject then returns null
        // without calling the creator.
        out.writeInt(1);
        value.writeToParcel(out, parcelableFlags);
      } else {
        out.writeInt(0);
      }
    }

    private static <T> T readTypedObject(Parcel in, Parcelable.Creator<T> c) {
      return in.readInt() != 0 ? c.createFromParcel(in) : null;
    }
  }
}
