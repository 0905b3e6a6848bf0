/*
 * Generic base for one-shot remote calls whose reply bundle the subclass turns into a value of
 * type R through parseResult. The callback from createCallback posts both errors and results to
 * the main thread. There it delivers them to the ResultCallback if that is still set. It then
 * releases the task in a finally, so the service is unbound even when parsing or the user callback
 * throws.
 */
package app.evreza.base;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.miui.dalmedor.evreza.ccc.api.ResultCallback;

import remote.IResultCallback;

public abstract class CallbackTask<R> extends DkfCallbackTask {
    /**
     * Set to null by release, so a reply that arrives after release is not delivered.
     */
    private ResultCallback<R> resultCallback;

    public CallbackTask(Context context, ResultCallback<R> resultCallback) {
        super(context);
        this.resultCallback = resultCallback;
    }

    @Override
    protected IResultCallback createCallback() {
        return new IResultCallback.CallbackStub() {
            @Override
            public void onError(final int code) throws RemoteException {
                CallbackTask.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (CallbackTask.this.resultCallback != null) {
                                CallbackTask.this.resultCallback.onError(DkfExceptions.toException(code));
                            }
                        } finally {
                            CallbackTask.this.release();
                        }

                    }
                });
            }

            @Override
            public void onResult(final Bundle bundle) throws RemoteException {
                CallbackTask.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Gives the bundle this code's class loader so that Parcelable values
                            // inside it can be unparceled when parseResult reads them.
                            bundle.setClassLoader(this.getClass().getClassLoader());
                            if (CallbackTask.this.resultCallback != null) {
                                CallbackTask.this.resultCallback.onResult(CallbackTask.this.parseResult(bundle));
                            }
                        } finally {
                            CallbackTask.this.release();
                        }

                    }
                });
            }
        };
    }

    @Override
    protected void onFailure(final int errorCode) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (CallbackTask.this.resultCallback != null) {
                    CallbackTask.this.resultCallback.onError(DkfExceptions.toException(errorCode));
                }

            }
        });
    }

    /**
     * Called on the main thread with the reply bundle after its class loader is set; whatever it
     * returns, null included, goes to onResult.
     */
    protected abstract R parseResult(Bundle bundle);

    @Override
    public void release() {
        super.release();
        this.resultCallback = null;
    }
}
