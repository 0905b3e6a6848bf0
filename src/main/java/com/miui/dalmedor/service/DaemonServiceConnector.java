package com.miui.dalmedor.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.RequiresApi;

import com.miui.dalmedor.util.LogUtil;
import com.miui.tsmclient.service.InternalDaemonService;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Binds to InternalDaemonService and blocks the caller until the connection arrives or 30 s pass.
 * The latch is never reset, so one instance covers one connection.
 */
public class DaemonServiceConnector implements ServiceConnection {
    private volatile boolean bound;
    private volatile InternalDaemonService2 daemonService;
    private final String tag = DaemonServiceConnector.class.getSimpleName();
    private final CountDownLatch connectedLatch = new CountDownLatch(1);
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Held weakly so the connector does not keep the context alive. Once the context is collected,
     * binding does nothing and release only shuts the executor down.
     */
    private final WeakReference<Context> contextRef;

    public DaemonServiceConnector(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * The executor overload of bindService needs API 29.
     */
    @RequiresApi(api = 29)
    public InternalDaemonService2 bindAndGetService() {
        Context context = this.contextRef.get();
        if (context == null) {
            return null;
        }
        if (!this.bound) {
            Intent intent = new Intent(context, InternalDaemonService.class);
            intent.setPackage("com.miui.dalmedor");
            // Callbacks run on the executor's own thread, so the wait
            // below cannot block the thread that delivers onServiceConnected, even when called
            // from the main thread.
            boolean isBind = context.bindService(intent, Context.BIND_AUTO_CREATE, this.executor, this);
            if (!isBind) {
                return null;
            }
            this.bound = true;
            try {
                // Whether the wait timed out is not checked. After 30 s the method returns
                // whatever daemonService holds, which is null if no connection came.
                this.connectedLatch.await(30L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                LogUtil.d(this.tag, "guardBind interruptedException " + e);
            }
            LogUtil.d(this.tag, "bindService isBind = " + isBind);
        } else {
            LogUtil.d(this.tag, "service already bound");
        }
        return this.daemonService;
    }

    public void release() {
        Context context = this.contextRef.get();
        if (context != null && this.bound) {
            LogUtil.d(this.tag, "unbindService");
            context.unbindService(this);
            this.bound = false;
        }
        ExecutorService executorService = this.executor;
        if (executorService != null && !executorService.isShutdown()) {
            this.executor.shutdownNow();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        LogUtil.d(this.tag, "onServiceConnected");
        this.daemonService = InternalDaemonService2.Stub.asInterface(service);
        this.bound = true;
        this.connectedLatch.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        LogUtil.d(this.tag, "onServiceDisconnected");
        // The binding stays registered and the system reconnects when the service restarts,
        // so only the dead proxy is dropped here.
        this.daemonService = null;
    }
}
