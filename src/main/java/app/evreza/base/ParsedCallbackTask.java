/*
 * Works like CallbackTask, except that a result does not necessarily end the task. Each reply
 * bundle is parsed and delivered on the main thread, and the task is released only when
 * acceptResult, inherited from ResultFilterOperation, returns true for the parsed value. Errors
 * are delivered and then release the task, while onFailure only reports.
 */
package app.evreza.base;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.miui.dalmedor.evreza.ccc.api.ResultCallback;

import remote.IResultCallback;

public abstract class ParsedCallbackTask<R> extends ResultFilterOperation<R> {
    private ResultCallback<R> resultCallback;

    public ParsedCallbackTask(Context context, ResultCallback<R> resultCallback) {
        super(context);
        this.resultCallback = resultCallback;
    }

    @Override
    protected IResultCallback createCallback() {
        return new IResultCallback.CallbackStub() {
            @Override
            public void onError(final int code) throws RemoteException {
                ParsedCallbackTask.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ParsedCallbackTask.this.resultCallback != null) {
                            ParsedCallbackTask.this.resultCallback.onError(DkfExceptions.toException(code));
                        }

                        ParsedCallbackTask.this.release();
                    }
                });
            }

            @Override
            public void onResult(final Bundle result) throws RemoteException {
                ParsedCallbackTask.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        result.setClassLoader(this.getClass().getClassLoader());
                        // Parsing runs even when resultCallback is already null, because
                        // acceptResult still needs the parsed value.
                        R r = ParsedCallbackTask.this.parseResult(result);
                        if (ParsedCallbackTask.this.resultCallback != null) {
                            ParsedCallbackTask.this.resultCallback.onResult(r);
                        }

                        // While acceptResult returns false, the connection stays bound, so further
                        // replies through this same callback are parsed and delivered too.
                        if (ParsedCallbackTask.this.acceptResult(r)) {
                            ParsedCallbackTask.this.release();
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
                if (ParsedCallbackTask.this.resultCallback != null) {
                    ParsedCallbackTask.this.resultCallback.onError(DkfExceptions.toException(errorCode));
                }

            }
        });
    }

    @Override
    public void release() {
        super.release();
        this.resultCallback = null;
    }

    /**
     * Called on the main thread for every reply, including replies that acceptResult then rejects.
     */
    protected abstract R parseResult(Bundle bundle);
}
