package app.remote;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import evreza.callback.EvreZaCallback;
import evreza.iccoa.EvreZaService;
import evreza.iccoa.ResultCallback;

/**
 * A call to the ICCOA service whose answer carries a value: parseResult reads it from the result
 * bundle; an error goes to onError as DkfResult JSON. The connection is released either way.
 */
public abstract class ParsedRemoteCall<R> extends BaseDkfTask {
    private final ResultCallback<R> resultCallback;

    public ParsedRemoteCall(Context context, ResultCallback<R> resultCallback) {
        super(context);
        this.resultCallback = resultCallback;
    }

    protected abstract void invokeMethod(EvreZaService service, EvreZaCallback callback) throws RemoteException;

    protected abstract R parseResult(Bundle result);

    @Override
    public void execute(EvreZaService service) throws RemoteException {
        invokeMethod(service, getRemoteCallback());
    }

    @Override
    public EvreZaCallback createCallback() {
        return new EvreZaCallback.Stub() {
            @Override
            public void onResult(Bundle result) throws RemoteException {
                try {
                    if (result != null) {
                        result.setClassLoader(ParsedRemoteCall.class.getClassLoader());
                    }
                    if (resultCallback != null) {
                        resultCallback.onResult(result == null ? null : parseResult(result));
                    }
                } finally {
                    releaseConnection();
                }
            }

            @Override
            public void onError(String err) throws RemoteException {
                try {
                    if (resultCallback != null) {
                        resultCallback.onError(err);
                    }
                } finally {
                    releaseConnection();
                }
            }
        };
    }
}
