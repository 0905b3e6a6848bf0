/*
 * Binds a service task to the SE interaction service with an explicit action plus the
 * "com.miui.dalmedor" package, then wraps the binder with SeInteractionService.Stub.asInterface.
 * Every instance passes a null tag, forCallback false, and no next chain.
 */
package task;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.miui.dalmedor.service.SeInteractionService;

import transmit.Transmitter;

public abstract class SeServiceTask extends AidlServiceTask<SeInteractionService> {

    protected SeServiceTask(Context mContext) {
        this(mContext, null);
    }

    /**
     * The transmitter is the only setting a caller can choose; the one-argument constructor passes
     * null.
     */
    protected SeServiceTask(Context mContext, Transmitter transmitter) {
        super(mContext, null, false, transmitter, null);
    }

    @Override
    protected Intent createIntent() {
        Intent intent = new Intent("com.miui.tsmclientsdk.action.SE_INTERACTION_SERVICE");
        intent.setPackage("com.miui.dalmedor");
        return intent;
    }

    @Override
    protected SeInteractionService toInterface(IBinder binder) {
        return SeInteractionService.Stub.asInterface(binder);
    }
}
