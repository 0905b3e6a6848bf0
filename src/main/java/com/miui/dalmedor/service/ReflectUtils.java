package com.miui.dalmedor.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.miui.dalmedor.util.Logger;
import com.miui.tsmclient.service.InternalDaemonService;
import com.miui.tsmclient.service.InternalDaemonService2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One binding to {@link InternalDaemonService} for one DaemonService action: getService binds and
 * waits for the binder, release unbinds. getService must not be called on the main thread, where
 * the connection is reported.
 */
public class ReflectUtils {
    private static final String TAG = "ReflectUtils";
    private static final long BIND_TIMEOUT_MS = 5000L;

    private final Context context;
    private final CountDownLatch connected = new CountDownLatch(1);
    private volatile InternalDaemonService2 service;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = InternalDaemonService2.Stub.asInterface(binder);
            connected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }

        @Override
        public void onNullBinding(ComponentName name) {
            connected.countDown();
        }
    };

    public ReflectUtils(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    /**
     * The daemon's binder, or null when the service cannot be bound within five seconds or the
     * wait is interrupted.
     */
    public InternalDaemonService2 getService() {
        if (service != null) {
            return service;
        }
        if (!bound) {
            Intent intent = new Intent(context, InternalDaemonService.class);
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                Logger.warn(TAG + " bind InternalDaemonService failed");
                return null;
            }
        }
        try {
            if (!connected.await(BIND_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                Logger.warn(TAG + " bind InternalDaemonService timed out");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return service;
    }

    /** Unbinds, if bound; the binder obtained before is not used again. */
    public void release() {
        if (bound) {
            bound = false;
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                Logger.warn(TAG + " unbind failed: " + e.getMessage());
            }
        }
        service = null;
    }
}
