// Stand-in for the maker's TSM client SDK (com.miui.tsmclientsdk): a callback that travels in an Intent.
package com.miui.tsmclientsdk;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

/** Carries a {@link MiTsmCallback} through Intents and Bundles; its methods never throw. */
public class MiTsmResponseParcelable implements Parcelable {
    private static final String TAG = "MiTsmResponse";

    private final MiTsmCallback mCallback;

    public MiTsmResponseParcelable(MiTsmCallback callback) {
        mCallback = callback;
    }

    protected MiTsmResponseParcelable(Parcel in) {
        mCallback = MiTsmCallback.Callback.asInterface(in.readStrongBinder());
    }

    public void onResult(Bundle result) {
        if (mCallback == null) {
            return;
        }
        try {
            mCallback.onResult(result);
        } catch (RemoteException e) {
            Log.w(TAG, "onResult failed", e);
        }
    }

    public void onError(int code, String msg) {
        if (mCallback == null) {
            return;
        }
        try {
            mCallback.onError(code, msg);
        } catch (RemoteException e) {
            Log.w(TAG, "onError failed", e);
        }
    }

    public void notifyResult(Bundle result) {
        onResult(result);
    }

    public void notifyError(int code, String msg) {
        onError(code, msg);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        IBinder binder = mCallback == null ? null : mCallback.asBinder();
        if (binder == null && mCallback != null) {
            // A local listener has no binder of its own: hand the calls on through one.
            final MiTsmCallback local = mCallback;
            binder = new MiTsmCallback.Callback() {
                @Override
                public void onResult(Bundle result) throws RemoteException {
                    local.onResult(result);
                }

                @Override
                public void onFailed(int code, String msg) throws RemoteException {
                    local.onError(code, msg);
                }

                @Override
                public void onProgress(int progress) throws RemoteException {
                    local.onProgress(progress);
                }

                @Override
                public String getId() throws RemoteException {
                    return local.getId();
                }
            };
        }
        dest.writeStrongBinder(binder);
    }

    public static final Creator<MiTsmResponseParcelable> CREATOR = new Creator<MiTsmResponseParcelable>() {
        @Override
        public MiTsmResponseParcelable createFromParcel(Parcel in) {
            return new MiTsmResponseParcelable(in);
        }

        @Override
        public MiTsmResponseParcelable[] newArray(int size) {
            return new MiTsmResponseParcelable[size];
        }
    };
}
