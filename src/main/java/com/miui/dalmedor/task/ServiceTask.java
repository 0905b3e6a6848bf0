/*
 * Specializes AbstractServiceTask for services that reply through the ServiceCallback AIDL.
 * Constructors fill defaults down one chain: no id, no keep-alive, no progress listener and no
 * parent tasks. Each call to getResponse builds a fresh binder stub tagged with this task's mId.
 * That stub forwards results, errors, progress and id queries to a SimpleResponse.
 */
package com.miui.dalmedor.task;

import android.content.Context;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.miui.dalmedor.service.ServiceCallback;
import com.miui.tsmclientsdk.OnProgressUpdateListener;
import com.miui.tsmclientsdk.internal.AbstractServiceTask;

import java.util.List;

public abstract class ServiceTask<T extends IInterface> extends AbstractServiceTask<T, ServiceCallback> {

    protected ServiceTask(Context context) {
        this(context, false);
    }

    protected ServiceTask(Context context, boolean doesKeepALive) {
        this(context, doesKeepALive, null);
    }

    protected ServiceTask(Context context, boolean doesKeepALive, OnProgressUpdateListener progressUpdateListener) {
        this(context, null, doesKeepALive, progressUpdateListener, null);
    }

    protected ServiceTask(Context context, String id, boolean doesKeepALive, OnProgressUpdateListener progressUpdateListener, List<AbstractServiceTask> parents) {
        super(context, id, doesKeepALive, progressUpdateListener, parents);
    }

    @Override
    protected ServiceCallback getResponse() {
        return new IServiceResponseImpl(mId);
    }

    /**
     * Binder callback object handed to the remote service; it adds no logic of its own, so each
     * callback behaves as the wrapped SimpleResponse does.
     */
    private class IServiceResponseImpl extends ServiceCallback.Stub {

        private final SimpleResponse mSimpleResponse;

        /**
         * Gives a SimpleResponse with a null task id.
         */
        IServiceResponseImpl() {
            this(null);
        }

        IServiceResponseImpl(String taskId) {
            mSimpleResponse = new SimpleResponse(taskId);
        }

        @Override
        public void onResult(Bundle result) throws RemoteException {
            mSimpleResponse.onResult(result);
        }

        @Override
        public void onError(int errorCode, String errorMsg) throws RemoteException {
            mSimpleResponse.onError(errorCode, errorMsg);
        }

        @Override
        public void onProgress(int progress) throws RemoteException {
            mSimpleResponse.onProgress(progress);
        }

        @Override
        public String getId() throws RemoteException {
            return mSimpleResponse.getId();
        }
    }
}
