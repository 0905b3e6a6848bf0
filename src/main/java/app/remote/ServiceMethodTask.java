package app.remote;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import evreza.callback.EvreZaCallback;
import evreza.iccoa.EvreZaService;
import evreza.iccoa.ResultCallback;

/**
 * A registration with the ICCOA service whose data keeps coming after the call answered: the
 * connection is kept under getKey until the matching unregister call removes it, or the
 * registration fails.
 */
public abstract class ServiceMethodTask<R> extends BaseDkfTask {
    private final ResultCallback<R> resultCallback;
    protected EvreZaCallback callback;

    public ServiceMethodTask(Context context, ResultCallback<R> resultCallback) {
        super(context);
        this.resultCallback = resultCallback;
    }

    public abstract void callService(EvreZaService service) throws RemoteException;

    public abstract String getKey();

    @Override
    public void execute(EvreZaService service) throws RemoteException {
        callback = getRemoteCallback();
        DkfConnectionManager.getInstance().addConnection(getKey(), connection);
        // The manager owns the connection from here on.
        connection = null;
        callService(service);
    }

    @Override
    public EvreZaCallback createCallback() {
        return new EvreZaCallback.Stub() {
            @Override
            public void onResult(Bundle result) throws RemoteException {
                if (resultCallback != null) {
                    resultCallback.onResult(null);
                }
            }

            @Override
            public void onError(String err) throws RemoteException {
                DkfConnectionManager.getInstance().removeConnection(getKey());
                if (resultCallback != null) {
                    resultCallback.onError(err);
                }
            }
        };
    }
}
