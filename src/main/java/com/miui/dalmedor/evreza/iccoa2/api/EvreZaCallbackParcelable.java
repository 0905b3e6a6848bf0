/*
 * Wraps a remote EvreZaCallback so that it travels in a Parcel as a strong binder. On the
 * receiving side it can then be called as a ResultCallback of Bundle. onResult and onError forward
 * their arguments to the remote interface.
 */
package com.miui.dalmedor.evreza.iccoa2.api;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import evreza.iccoa.ResultCallback;
import evreza.callback.EvreZaCallback;

/**
 * Carries a remote EvreZaCallback binder inside a Parcel, so the receiving side can invoke it
 * as a ResultCallback.
 */
public class EvreZaCallbackParcelable implements Parcelable, ResultCallback<Bundle> {
    private final EvreZaCallback callback;

    protected EvreZaCallbackParcelable(Parcel in) {
        // asInterface returns the local object when the binder lives in this process, and a proxy
        // otherwise.
        callback = EvreZaCallback.Stub.asInterface(in.readStrongBinder());
    }

    public static final Creator<EvreZaCallbackParcelable> CREATOR = new Creator<EvreZaCallbackParcelable>() {
        @Override
        public EvreZaCallbackParcelable createFromParcel(Parcel in) {
            return new EvreZaCallbackParcelable(in);
        }

        @Override
        public EvreZaCallbackParcelable[] newArray(int size) {
            return new EvreZaCallbackParcelable[size];
        }
    };

    @Override
    public void notifyError(int errorCode, String packageName, String message) {

    }

    @Override
    public void onResult(Bundle params) {
        try {
            // A RemoteException, for example when the remote process has died, is caught and
            // dropped, so the caller gets no signal.
            callback.onResult(params);
        } catch (RemoteException ignore) {
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void onError(String errorMessage) {
        try {
            callback.onError(errorMessage);
        } catch (RemoteException ignore) {
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the binder is written; createFromParcel turns it back into the interface through
        // asInterface.
        dest.writeStrongBinder(callback.asBinder());
    }
}
