// Stand-in for the maker's TSM client SDK (com.miui.tsmclientsdk): a task that binds a service, calls it once and waits.
package com.miui.tsmclientsdk.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import com.miui.tsmclientsdk.MiTsmFuture;
import com.miui.tsmclientsdk.OnProgressUpdateListener;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * {@link #start()} binds {@link #getServiceIntent()}; once connected, {@link #doWork()} runs on a
 * worker thread with {@link #mService} and {@link #mResponse} set. The response built by the
 * subclass hands its calls to a {@link SimpleResponse}, which completes the future. Unless the
 * task is kept alive, the service is unbound once the result is in.
 */
public abstract class AbstractServiceTask<T extends IInterface, R extends IInterface> {
    private static final String TAG = "AbstractServiceTask";
    private static final ExecutorService WORKER = Executors.newCachedThreadPool();

    protected final Context mContext;
    protected final String mId;
    protected T mService;
    protected R mResponse;

    private final boolean mKeepAlive;
    private final OnProgressUpdateListener mProgressUpdateListener;
    private final MiTsmFuture mFuture = new MiTsmFuture();
    private ServiceConnection mConnection;

    protected AbstractServiceTask(Context context, String id, boolean keepAlive,
                                  OnProgressUpdateListener progressUpdateListener, List<AbstractServiceTask> parents) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mId = id;
        mKeepAlive = keepAlive;
        mProgressUpdateListener = progressUpdateListener;
    }

    protected abstract R getResponse();

    protected abstract T asInterface(IBinder binder);

    protected abstract Intent getServiceIntent();

    protected abstract void doWork() throws RemoteException;

    public MiTsmFuture start() {
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = asInterface(binder);
                mResponse = getResponse();
                WORKER.execute(() -> {
                    try {
                        doWork();
                    } catch (RemoteException | RuntimeException e) {
                        Log.w(TAG, "doWork failed", e);
                        finish(null, -1, String.valueOf(e.getMessage()));
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                finish(null, -1, "service disconnected");
            }
        };
        boolean bound = false;
        try {
            bound = mContext.bindService(getServiceIntent(), mConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.w(TAG, "bind failed", e);
        }
        if (!bound) {
            finish(null, -1, "service not available");
        }
        return mFuture;
    }

    private void finish(Bundle result, int errorCode, String errorMsg) {
        if (result != null) {
            mFuture.setResult(result);
        } else {
            mFuture.setError(errorCode, errorMsg);
        }
        if (!mKeepAlive && mConnection != null) {
            try {
                mContext.unbindService(mConnection);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "unbind failed", e);
            }
            mConnection = null;
        }
    }

    /** The part of a task's binder response that does the work: results go to the future. */
    protected class SimpleResponse {
        private final String mTaskId;

        public SimpleResponse(String taskId) {
            mTaskId = taskId;
        }

        public void onResult(Bundle result) {
            finish(result != null ? result : new Bundle(), 0, null);
        }

        public void onError(int errorCode, String errorMsg) {
            finish(null, errorCode, errorMsg);
        }

        public void onProgress(int progress) {
            if (mProgressUpdateListener != null) {
                mProgressUpdateListener.onProgress(progress);
            }
        }

        public String getId() {
            return mTaskId;
        }
    }
}
