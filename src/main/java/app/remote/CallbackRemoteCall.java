/*
 * Base for remote calls whose outcome arrives through a ResultCallback instead of a return value.
 * execute first drops any stored connection under the subclass's method name, then has the
 * subclass invoke the service. createCallback returns a binder stub that forwards an error or a
 * result to the caller's callback. Either way it then releases the connection.
 */
package app.remote;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import app.evreza.base.DkfLog;

import evreza.callback.EvreZaCallback;
import evreza.iccoa.EvreZaService;
import evreza.iccoa.ResultCallback;

public abstract class CallbackRemoteCall<R> extends BaseDkfTask {

    private final ResultCallback<R> callback;

    public CallbackRemoteCall(Context context, ResultCallback<R> callback) {
        super(context);
        this.callback = callback;
    }

    protected abstract void invokeMethod(EvreZaService service) throws RemoteException;

    protected abstract String getMethodName();

    @Override
    public void execute(EvreZaService service) throws RemoteException {
        // Any earlier connection stored under the same method name is removed before the new call,
        // so each method name keeps at most one connection.
        DkfConnectionManager.getInstance().removeConnection(getMethodName());
        invokeMethod(service);
    }

    @Override
    public EvreZaCallback createCallback() {
        return new EvreZaCallback.Stub() {
            @Override
            public void onError(String errorInfo) throws RemoteException {
                DkfLog.info("CallbackRemoteCall", "method call onError: " + errorInfo);
                try {
                    callback.onError(errorInfo);
                } finally {
                    // Release happens in finally, so the connection is freed even if the caller's
                    // callback throws.
                    releaseConnection();
                }
            }

            @Override
            public void onResult(Bundle result) throws RemoteException {
                try {
                    callback.onResult(null);
                } finally {
                    releaseConnection();
                }
            }
        };
    }
}
