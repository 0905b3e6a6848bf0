package app.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.evreza.base.DkfLog;

import evreza.iccoa.EvreZaService;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A connection to the wallet's ICCOA key service (ICCOA2DKFService), which a worker thread binds
 * and then waits for (up to 4 s). The context is held weakly; once it is gone, bind fails with
 * 35001.
 */
public class IccoaServiceConnection implements ServiceConnection {
    private static final String SERVICE_PACKAGE = "com.miui.dalmedor";
    private static final String SERVICE_CLASS = "com.miui.dalmedor.service.ICCOA2DKFService";
    private static final String TAG = "IccoaServiceConnection";

    private final CountDownLatch bindLatch = new CountDownLatch(1);
    private final WeakReference<Context> contextRef;
    private volatile EvreZaService service;
    private boolean bound;

    public IccoaServiceConnection(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * 0 once the service is connected; 35003 when the system refuses the bind, 35001 when the
     * service does not connect in time. Blocks, so never call it on the main thread.
     */
    public int bind() {
        Context context = contextRef.get();
        if (context == null) {
            return 35001;
        }
        Intent intent = new Intent();
        intent.setClassName(SERVICE_PACKAGE, SERVICE_CLASS);
        bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        if (!bound) {
            return 35003;
        }
        try {
            if (!bindLatch.await(4000L, TimeUnit.MILLISECONDS)) {
                DkfLog.info(TAG, "bind iccoa service timeout");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return service != null ? 0 : 35001;
    }

    public EvreZaService getService() {
        return service;
    }

    public void unbind() {
        Context context = contextRef.get();
        if (context != null && bound) {
            try {
                context.unbindService(this);
            } catch (IllegalArgumentException e) {
                DkfLog.error(TAG, "unbind iccoa service: " + e);
            }
        }
        bound = false;
        service = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = EvreZaService.EvreZaServiceStub.asInterface(binder);
        bindLatch.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
        bindLatch.countDown();
    }
}
