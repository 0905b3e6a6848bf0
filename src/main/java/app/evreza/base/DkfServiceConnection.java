/*
 * Binds to the remote framework service, blocks the caller until the connection comes up or drops,
 * and then exposes the service interface for one task. DkfTask creates one per run, calls bind,
 * uses getService, and later calls unbind through release. The IResultCallback it holds is told of
 * a disconnect with code 4 and is passed to the remote clearAll on unbind. The context is held
 * weakly, so once it is collected bind returns -1 and unbind does nothing.
 */
package app.evreza.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.miui.dalmedor.evreza.ccc.api.ITsmEvreZaFramework;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

import remote.IResultCallback;

public class DkfServiceConnection implements ServiceConnection {
    private final String TAG = "DKFServiceConnection";
    /**
     * Has a count of one and is released by either onServiceConnected or onServiceDisconnected;
     * once released it stays open.
     */
    private final CountDownLatch bindLatch;
    private final WeakReference<Context> contextRef;
    private ITsmEvreZaFramework service;
    private boolean bound;
    private IResultCallback callback;

    public DkfServiceConnection(Context contextParam, IResultCallback callback) {
        this.bindLatch = new CountDownLatch(1);
        this.contextRef = new WeakReference<>(contextParam);
        this.callback = callback;
    }

    /**
     * Returns 0 on success or when already bound, -1 when the context is gone, 9001 when
     * bindService refuses, and 11 when interrupted while waiting.
     */
    public int bind() {
        Context context = this.contextRef.get();
        if (context == null) {
            return -1;
        }
        int resultCode = 0;
        if (!this.bound) {
            Intent intent = new Intent("com.miui.dalmedor.evreza.ccc.api.action.DKF_SERVICE");
            intent.setPackage("com.miui.dalmedor");

            boolean isBind;
            isBind = context.bindService(intent, this, Context.BIND_AUTO_CREATE);

            if (isBind) {
                try {
                    // Blocks until a connection callback counts the latch down. Those callbacks
                    // are delivered on the main thread, so bind must be called from another thread
                    // or it waits forever.
                    this.bindLatch.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    DkfLog.warn(this.TAG,"guardBind interruptedException");
                    resultCode = 11;
                    // The bind stays requested and could connect later, so it is dropped here.
                    context.unbindService(this);
                }
            } else {
                resultCode = 9001;
            }

            DkfLog.info(this.TAG,"bindService isBind = " + isBind);
        } else {
            DkfLog.info(this.TAG,"service is already bound");
        }

        return resultCode;
    }

    public ITsmEvreZaFramework getService() {
        return this.service;
    }

    public void unbind() {
        DkfLog.debug(this.TAG,"unbind connection, connect status: " + this.bound);
        Context context = this.contextRef.get();
        if (context == null) {
            DkfLog.info(this.TAG,"not attached to a context");
        } else {
            if (this.bound) {
                DkfLog.info(this.TAG,"tsm dkf unbindService");

                try {
                    // Installs whose version code, as read by DkfUtils, is at least 1220 get
                    // clearAll with the callback; older ones get reset. Failures are only logged,
                    // so unbindService still runs.
                    if (DkfUtils.isVersionAtLeast(context, "com.miui.dalmedor", 1220)) {
                        this.service.clearAll(callback);
                    } else {
                        this.service.reset();
                    }
                } catch (Exception exception) {
                    DkfLog.error(this.TAG,"tsm dkf invoke remote unbind method occur exception" + exception);
                }

                try {
                    context.unbindService(this);
                } catch (Exception exception) {
                    DkfLog.error(this.TAG,"tsm dkf unbind occur exception" + exception);
                }

                this.bound = false;
            }

            // These fields are cleared even when no binding existed, but only while the context is
            // still reachable.
            this.callback = null;
            this.service = null;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        DkfLog.debug(this.TAG, "tsm dkf onServiceConnected");
        this.service = ITsmEvreZaFramework.Stub.asInterface(service);
        this.bound = true;
        this.bindLatch.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        DkfLog.debug(this.TAG, "tsm dkf onServiceDisconnected");
        this.bound = false;

        try {
            if (this.callback != null) {
                // Code 4 maps to RemoteException in DkfExceptions. The callback is then cleared,
                // so it is notified at most once.
                this.callback.onError(4);
                this.callback = null;
            }
        } catch (RemoteException ignored) {
        }

        // Also releases any thread still waiting in bind.
        this.bindLatch.countDown();
    }
}
