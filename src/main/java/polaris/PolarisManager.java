package polaris;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.miui.dalmedor.util.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import geofence.aidl.IMiGeoManager;
import gnss.polaris.PolarisService;
import polarisgeofence.PolarisGeofenceService;

/**
 * Client of the Polaris location service (package com.xiaomi.gnss.polaris). connect binds the
 * service and waits for it; getService hands out the part asked for. Call connect off the main
 * thread.
 */
public class PolarisManager {
    private static final String SERVICE_PACKAGE = "com.xiaomi.gnss.polaris";
    private static final String SERVICE_ACTION = "com.xiaomi.gnss.polaris.IPolarisService";
    private static final String SDK_VERSION = "1.0";
    private static final long CONNECT_TIMEOUT_MS = 10_000;

    private static volatile PolarisManager instance;

    private final Context context;
    private volatile PolarisService polarisService;
    private CountDownLatch connectLatch;

    public enum ServiceType {
        Geofence
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            polarisService = PolarisService.PolarisServiceStub.asInterface(service);
            CountDownLatch latch = connectLatch;
            if (latch != null) {
                latch.countDown();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            polarisService = null;
        }
    };

    private PolarisManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static PolarisManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PolarisManager.class) {
                if (instance == null) {
                    instance = new PolarisManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * True when the Polaris service app is installed.
     */
    public boolean isSupported() {
        try {
            context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isServiceSupported(ServiceType type) {
        return type == ServiceType.Geofence && isSupported();
    }

    /**
     * Binds the service if it is not bound yet and waits for it; throws IllegalStateException when
     * it cannot be bound or does not answer in time.
     */
    public synchronized void connect() {
        if (polarisService != null) {
            return;
        }
        connectLatch = new CountDownLatch(1);
        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            context.unbindService(connection);
            throw new IllegalStateException("polaris service cannot be bound");
        }
        try {
            connectLatch.await(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (polarisService == null) {
            throw new IllegalStateException("polaris service is not connected");
        }
    }

    /**
     * The part of the connected service of the given type, or null when not connected.
     */
    public Object getService(ServiceType type) throws RemoteException {
        PolarisService service = polarisService;
        if (service == null || type != ServiceType.Geofence) {
            return null;
        }
        IMiGeoManager manager = service.getLocationService();
        return manager == null ? null : new PolarisGeofenceService(manager, context.getPackageName());
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * The version the connected service reports, or null when not connected.
     */
    public String getServerVersion() {
        PolarisService service = polarisService;
        if (service == null) {
            return null;
        }
        try {
            return service.getVersionInfo();
        } catch (RemoteException e) {
            Logger.w("polaris getVersionInfo failed: " + e);
            return null;
        }
    }
}
