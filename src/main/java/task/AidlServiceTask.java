/*
 * Supplies the AIDL callback side of a service task: createStub builds a Binder stub that forwards
 * each remote call (error, id request, progress, result) to a CallbackBridge built from the task's
 * tag. Subclasses choose the remote interface type T and how to bind it.
 */
package task;

import android.content.Context;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import binding.BaseServiceTask;

import com.miui.dalmedor.service.ServiceCallback;

import transmit.Transmitter;

import java.util.List;

public abstract class AidlServiceTask<T extends IInterface> extends BaseServiceTask<T, ServiceCallback> {

    /**
     * Passes every argument through unchanged to BaseServiceTask; the tag given here is what
     * createStub later hands to the bridge.
     */
    protected AidlServiceTask(Context mContext, String tag, boolean forCallback,
                              Transmitter transmitter, List<BaseServiceTask> nextChain) {
        super(mContext, tag, forCallback, transmitter, nextChain);
    }

    @Override
    protected ServiceCallback createStub() {
        // A new stub and bridge are built on each call, both keyed by the current mTag.
        return new CallbackStub(this.mTag);
    }

    /**
     * Each method runs on a Binder thread and only forwards to the bridge, so the bridge decides
     * how callbacks reach the task.
     */
    private class CallbackStub extends ServiceCallback.Stub {
        private final CallbackBridge bridge;

        CallbackStub(String str) {
            this.bridge = new CallbackBridge(str);
        }

        @Override
        public void onError(int errorCode, String errMsg) throws RemoteException {
            this.bridge.onError(errorCode, errMsg);
        }

        @Override
        public String getId() throws RemoteException {
            return this.bridge.getId();
        }

        @Override
        public void onProgress(int percent) throws RemoteException {
            this.bridge.onProgress(percent);
        }

        @Override
        public void onResult(Bundle result) throws RemoteException {
            this.bridge.onResult(result);
        }

    }
}
