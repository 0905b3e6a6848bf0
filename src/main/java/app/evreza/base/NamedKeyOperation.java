/*
 * Base task that first removes the service connection stored under the subclass's key name from
 * the shared connection manager, then runs the subclass's remote command. Because of that order,
 * getKeyName must already return its name when execute is called.
 */
package app.evreza.base;

import android.content.Context;
import android.os.RemoteException;

import com.miui.dalmedor.evreza.ccc.api.DkfConnectionManager;
import com.miui.dalmedor.evreza.ccc.api.ITsmEvreZaFramework;

public abstract class NamedKeyOperation extends DkfCallbackTask {

    public NamedKeyOperation(Context context) {
        super(context);
    }

    protected abstract void executeCommand(ITsmEvreZaFramework remote) throws RemoteException;

    @Override
    public void execute(ITsmEvreZaFramework remote) throws RemoteException {
        DkfConnectionManager.getInstance().removeServiceConnection(getKeyName());
        executeCommand(remote);
    }

    protected abstract String getKeyName();
}
