package com.miui.dalmedor.entity;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.miui.dalmedor.service.ServiceCallback;

/**
 * A caller's service callback passed on to a screen (e.g. the cache loader), which answers the
 * caller through it. A dead caller is ignored.
 */
public class ServiceResponseParcelable implements Parcelable {
    private final ServiceCallback mCallback;

    public ServiceResponseParcelable(ServiceCallback callback) {
        mCallback = callback;
    }

    protected ServiceResponseParcelable(Parcel in) {
        mCallback = ServiceCallback.Stub.asInterface(in.readStrongBinder());
    }

    public static final Creator<ServiceResponseParcelable> CREATOR = new Creator<ServiceResponseParcelable>() {
        @Override
        public ServiceResponseParcelable createFromParcel(Parcel in) {
            return new ServiceResponseParcelable(in);
        }

        @Override
        public ServiceResponseParcelable[] newArray(int size) {
            return new ServiceResponseParcelable[size];
        }
    };

    public void onResult(Bundle result) {
        if (mCallback == null) {
            return;
        }
        try {
            mCallback.onResult(result);
        } catch (RemoteException e) {
            // the caller is gone
        }
    }

    public void onError(int code, String message) {
        if (mCallback == null) {
            return;
        }
        try {
            mCallback.onError(code, message);
        } catch (RemoteException e) {
            // the caller is gone
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(mCallback == null ? null : mCallback.asBinder());
    }
}
