package com.miui.dalmedor.entity;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.miui.dalmedor.service.CleanSeCallback;

/**
 * Wraps a CleanSeCallback binder so that it can travel inside a Parcel. writeToParcel writes the
 * callback's binder, or null, and the Parcel constructor turns the received binder back into a
 * callback through the stub's asInterface. onError and onSuccess forward to the callback, do
 * nothing when it is null, and ignore any RemoteException from the remote side.
 */
public class CallbackParcelable implements Parcelable {
    public static final Creator<CallbackParcelable> CREATOR = new Creator<CallbackParcelable>() {
        @Override
        public CallbackParcelable createFromParcel(Parcel source) {
            return new CallbackParcelable(source);
        }

        @Override
        public CallbackParcelable[] newArray(int size) {
            return new CallbackParcelable[size];
        }
    };
    private CleanSeCallback mCallback;

    public CallbackParcelable(CleanSeCallback callback) {
        mCallback = callback;
    }

    private CallbackParcelable(Parcel in) {
        mCallback = CleanSeCallback.CleanSeCallbackStub.asInterface(in.readStrongBinder());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A failed remote call is dropped here, so the caller gets no sign that delivery did not
     * happen.
     */
    public void onError(int errorCode, String errMsg) {
        if (mCallback == null) {
            return;
        }
        try {
            mCallback.onError(errorCode, errMsg);
        } catch (RemoteException e) {
        }
    }

    public void onSuccess(Bundle data) {
        if (mCallback == null) return;
        try {
            mCallback.onSuccess(data);
        } catch (RemoteException e) {
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(mCallback != null ? mCallback.asBinder() : null);
    }
}
