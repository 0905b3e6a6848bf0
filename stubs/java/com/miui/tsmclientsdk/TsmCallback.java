// Stand-in for the maker's TSM client SDK (com.miui.tsmclientsdk): binder callback with onError.
package com.miui.tsmclientsdk;

import android.os.RemoteException;

/** The same binder callback as {@link MiTsmCallback.Callback}, whose implementers write onError. */
public interface TsmCallback extends MiTsmCallback {

    abstract class TsmCallbackStub extends MiTsmCallback.Callback implements TsmCallback {

        @Override
        public abstract void onError(int code, String reason) throws RemoteException;

        @Override
        public final void onFailed(int code, String msg) throws RemoteException {
            onError(code, msg);
        }
    }
}
