/*
 * Runs one remote operation on the framework service as a Runnable. run binds a fresh
 * DkfServiceConnection, calls execute with the bound interface, and turns setup or call failures
 * into onFailure codes. The constructor builds the IResultCallback once through createCallback and
 * shares it with the connection, which also reports disconnects to it. release unbinds and drops
 * the connection. The default callback releases on both error and result, and subclasses override
 * these hooks.
 */
package app.evreza.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.miui.dalmedor.evreza.ccc.api.ITsmEvreZaFramework;

import java.io.PrintWriter;
import java.io.StringWriter;

import remote.IResultCallback;

public abstract class DkfTask implements Runnable {
    /**
     * One main-looper Handler shared by all tasks, created lazily under the class lock.
     */
    private static Handler mainHandler = null;
    protected final Context context;
    protected DkfServiceConnection connection;
    protected IResultCallback callback;
    protected final Handler handler;

    protected void onFailure(int errorCode) {
    }

    public DkfTask(Context contextParam) {
        this.context = contextParam;
        this.handler = obtainMainHandler();
        // createCallback runs here, before any subclass constructor body. Overrides must therefore
        // not read subclass fields while building the stub, only later when the stub is invoked.
        this.callback = this.createCallback();
    }

    public abstract void execute(ITsmEvreZaFramework dkf) throws RemoteException;

    private void invokeSafely(ITsmEvreZaFramework dkf) throws RemoteException {
        try {
            this.execute(dkf);
        } catch (Exception e) {
            StringWriter stringWriter = new StringWriter();
            try (PrintWriter printWriter = new PrintWriter(stringWriter)) {
                e.printStackTrace(printWriter);
            }
            // Any exception from execute, unchecked ones included, becomes a RemoteException
            // carrying the stack trace text, so run handles all of them as code 4.
            throw new RemoteException(stringWriter.toString());
        }

    }

    private static Handler obtainMainHandler() {
        synchronized (DkfTask.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }

            return mainHandler;
        }
    }

    protected IResultCallback createCallback() {
        return new IResultCallback.CallbackStub() {
            @Override
            public void onError(int code) throws RemoteException {
                DkfTask.this.release();
            }

            @Override
            public void onResult(Bundle result) throws RemoteException {
                DkfTask.this.release();
            }
        };
    }

    public void release() {
        if (this.connection != null) {
            this.connection.unbind();
            this.connection = null;
        }

    }

    @Override
    public void run() {
        try {
            if (this.context == null) {
                DkfLog.info("DKFManager", "not attached to a context");
                // -1 has no case in DkfExceptions and becomes a EvreZaException; no connection
                // exists yet, so there is nothing to release.
                this.onFailure(-1);
            } else {
                this.connection = new DkfServiceConnection(this.context, this.callback);
                int errorCode = this.connection.bind();
                // A non-zero code here is -1, 9001 or 11 from bind; it is reported and release
                // then unbinds whatever the connection holds.
                if (errorCode != 0) {
                    DkfLog.info("DKFManager", "service not bonded, return");
                    this.onFailure(errorCode);
                    this.release();
                } else {
                    this.invokeSafely(this.connection.getService());
                }
            }
        } catch (RemoteException e) {
            DkfLog.error("DKFManager", "SDK Call DKF method prepare RemoteException: " + e.getMessage());
            this.onFailure(4);
            this.release();
        }

    }
}
