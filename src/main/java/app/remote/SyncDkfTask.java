package app.remote;

import android.content.Context;
import android.os.RemoteException;

import evreza.callback.EvreZaCallback;
import evreza.iccoa.EvreZaService;

/**
 * A call whose answer the ICCOA service returns directly; get runs it on the calling thread (never
 * the main one) and returns the answer, or what onFailed left when it could not be made.
 */
public abstract class SyncDkfTask<T> extends BaseDkfTask {
    protected T result;

    public SyncDkfTask(Context context) {
        super(context);
    }

    public abstract T fetchResult(EvreZaService service) throws RemoteException;

    @Override
    public void execute(EvreZaService service) throws RemoteException {
        try {
            result = fetchResult(service);
        } finally {
            releaseConnection();
        }
    }

    @Override
    public EvreZaCallback createCallback() {
        return null;
    }

    public T get() {
        run();
        return result;
    }
}
