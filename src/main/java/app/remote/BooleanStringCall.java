/*
 * A synchronous remote task that asks the service whether it has the feature named by the
 * argument, and yields false when the call fails.
 */
package app.remote;

import android.content.Context;
import android.os.RemoteException;

import evreza.iccoa.EvreZaService;

public class BooleanStringCall extends SyncDkfTask<Boolean> {

    private final String argument;

    public BooleanStringCall(Context context, String argument) {
        super(context);
        this.argument = argument;
    }

    @Override
    protected void onFailed(int error) {
        // The result is set before the superclass handles the failure, so whatever the superclass
        // does next sees false.
        result = false;
        super.onFailed(error);
    }

    @Override
    public Boolean fetchResult(EvreZaService service) throws RemoteException {
        return service.hasFeature(argument);
    }
}
