package app.remote;

import android.content.Context;
import android.os.RemoteException;

import app.evreza.base.DkfLog;

import evreza.callback.EvreZaCallback;
import evreza.iccoa.EvreZaService;

/**
 * One call to the ICCOA key service: run binds the service, makes the call with the callback
 * createCallback builds, and the callback releases the connection when the answer comes. run
 * blocks while binding, so it runs on a worker thread.
 */
public abstract class BaseDkfTask implements Runnable {
    protected final Context context;
    protected IccoaServiceConnection connection;
    private EvreZaCallback remoteCallback;

    public BaseDkfTask(Context context) {
        this.context = context;
    }

    public abstract void execute(EvreZaService service) throws RemoteException;

    /** The callback the call hands to the service; null for calls that answer directly. */
    public abstract EvreZaCallback createCallback();

    /**
     * The call could not be made: 35001 or 35003 from binding, 35001 when the call failed. Its
     * callback has been told already.
     */
    protected void onFailed(int error) {
    }

    protected EvreZaCallback getRemoteCallback() {
        return remoteCallback;
    }

    protected void releaseConnection() {
        if (connection != null) {
            connection.unbind();
            connection = null;
        }
    }

    @Override
    public void run() {
        connection = new IccoaServiceConnection(context);
        remoteCallback = createCallback();
        int code = connection.bind();
        if (code != 0) {
            DkfLog.info("BaseDkfTask", "iccoa service not bound: " + code);
            fail(code);
            return;
        }
        try {
            execute(connection.getService());
        } catch (RemoteException | RuntimeException e) {
            DkfLog.error("BaseDkfTask", "iccoa call failed: " + e);
            fail(35001);
        }
    }

    /** The failure goes the way the service's own errors go: through the call's callback. */
    private void fail(int code) {
        releaseConnection();
        if (remoteCallback != null) {
            try {
                remoteCallback.onError(new DkfResult(code).toString());
            } catch (RemoteException ignored) {
                // a local callback does not throw it
            }
        }
        onFailed(code);
    }
}
