// Stand-in for the maker's TSM client SDK (com.miui.tsmclientsdk): binds the wallet's TSM service for one call.
package com.miui.tsmclientsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Binds the service, makes one call on a worker thread, completes the future and unbinds. */
abstract class TsmServiceCall {
    private static final String TAG = "TsmServiceCall";
    /** The wallet's own service that implements {@link MiTsmService.MiTsmServiceStub}. */
    static final String SERVICE_CLASS = "com.miui.dalmedor.service.MiTsmService";
    private static final ExecutorService WORKER = Executors.newCachedThreadPool();

    abstract void call(MiTsmService service, MiTsmCallback callback) throws RemoteException;

    MiTsmFuture start(Context context) {
        final MiTsmFuture future = new MiTsmFuture();
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final MiTsmCallback callback = new MiTsmCallback.Callback() {
            @Override
            public void onResult(Bundle result) {
                future.setResult(result);
            }

            @Override
            public void onFailed(int code, String msg) {
                future.setError(code, msg);
            }
        };
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, final IBinder binder) {
                final ServiceConnection self = this;
                WORKER.execute(() -> {
                    try {
                        call(MiTsmService.MiTsmServiceStub.asInterface(binder), callback);
                    } catch (RemoteException | RuntimeException e) {
                        Log.w(TAG, "service call failed", e);
                        future.setError(-1, String.valueOf(e.getMessage()));
                    } finally {
                        unbind(appContext, self);
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                future.setError(-1, "service disconnected");
            }
        };
        Intent intent = new Intent().setClassName(appContext.getPackageName(), SERVICE_CLASS);
        boolean bound = false;
        try {
            bound = appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.w(TAG, "bind failed", e);
        }
        if (!bound) {
            future.setError(-1, "service not available");
        }
        return future;
    }

    private static void unbind(Context context, ServiceConnection connection) {
        try {
            context.unbindService(connection);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "unbind failed", e);
        }
    }
}
