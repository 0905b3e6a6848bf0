/*
 * Base for tasks that keep a service connection open for a key. execute registers the connection
 * with DkfConnectionManager under getKey() before the remote call. Its callback never releases the
 * task, so the connection stays bound after a result; on error only the entry for that key is
 * removed.
 */
package app.evreza.base;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.miui.dalmedor.evreza.ccc.api.DkfConnectionManager;
import com.miui.dalmedor.evreza.ccc.api.ITsmEvreZaFramework;

import remote.IResultCallback;

public abstract class DkfKeyTask extends DkfTask {

    public DkfKeyTask(Context context) {
        super(context);
    }

    @Override
    public void execute(ITsmEvreZaFramework dkf) throws RemoteException {
        DkfConnectionManager.getInstance().addServiceConnection(this.getKey(), this.connection);
        executeRemote(dkf);
    }

    @Override
    protected IResultCallback createCallback() {
        return new IResultCallback.CallbackStub() {

            @Override
            public void onError(int code) throws RemoteException {
                // remove failure connection
                DkfConnectionManager.getInstance().removeServiceConnection(getKey());
            }

            @Override
            public void onResult(Bundle result) throws RemoteException {
            }
        };
    }

    public abstract void executeRemote(ITsmEvreZaFramework dkf) throws RemoteException;

    /**
     * Must return the same string every time, because the same value is used to add the connection
     * and later to remove it.
     */
    public abstract String getKey();
}
