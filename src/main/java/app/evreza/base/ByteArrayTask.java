/*
 * Sends one command id and byte payload to the remote framework service and hands the byte array
 * that comes back to a ResultCallback. DkfTask.run binds the service and calls execute, which
 * passes in the callback built by createCallback. That callback converts an error code with
 * DkfExceptions, or reads the reply bundle, and then releases the task. Releasing unbinds the
 * service and drops resultCallback so that nothing is delivered twice.
 */
package app.evreza.base;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.miui.dalmedor.evreza.ccc.api.ITsmEvreZaFramework;
import com.miui.dalmedor.evreza.ccc.api.ResultCallback;

import remote.IResultCallback;

public class ByteArrayTask extends DkfCallbackTask {

    /**
     * Cleared by release, so any reply that arrives after release is dropped.
     */
    private ResultCallback<byte[]> resultCallback;
    private int commandId;
    private byte[] payload;

    public ByteArrayTask(Context context, int commandId, byte[] payload, ResultCallback<byte[]> resultCallback) {
        super(context);
        this.commandId = commandId;
        this.payload = payload;
        this.resultCallback = resultCallback;
    }

    @Override
    public void execute(ITsmEvreZaFramework dkf) throws RemoteException {
        // getCallback returns the stub that createCallback built during construction, so the
        // service's reply reaches the methods below.
        dkf.sendBytesToSlot(this.commandId, this.payload, this.getCallback());
    }

    @Override
    protected IResultCallback createCallback() {
        return new IResultCallback.CallbackStub() {
            @Override
            public void onError(int errorCode) throws RemoteException {
                // Runs directly on whichever thread invokes onError, without posting to the main
                // handler. The finally still releases the task if the user callback throws.
                try {
                    if (ByteArrayTask.this.resultCallback != null) {
                        ByteArrayTask.this.resultCallback.onError(DkfExceptions.toException(errorCode));
                    }
                } finally {
                    ByteArrayTask.this.release();
                }

            }

            @Override
            public void onResult(final Bundle result) throws RemoteException {
                ByteArrayTask.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (ByteArrayTask.this.resultCallback != null) {
                                // getByteArray gives null when the bundle has no extra_data entry,
                                // and that null is passed on as the result.
                                ByteArrayTask.this.resultCallback.onResult(result.getByteArray("extra_data"));
                            }
                        } finally {
                            ByteArrayTask.this.release();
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
                // Only reports the error; this method does not release the task.
                if (ByteArrayTask.this.resultCallback != null) {
                    ByteArrayTask.this.resultCallback.onError(DkfExceptions.toException(errorCode));
                }

            }
        });
    }

    @Override
    public void release() {
        super.release();
        this.resultCallback = null;
    }
}
