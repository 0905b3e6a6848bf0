package com.miui.tsmclient.common.service;

import android.app.Service;
import android.os.RemoteException;

import com.miui.dalmedor.service.ServiceCallback;
import com.miui.dalmedor.util.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A bound service whose calls run as tasks named by their callback's id. A caller can cancel a
 * running task by sending its id as a command: the task's thread is interrupted and the caller
 * told the task was cancelled.
 */
public abstract class CancellableService extends Service {
    /** Error code a cancelled task reports. */
    public static final int ERROR_CANCELED = -3;

    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    private static final class Task {
        final ServiceCallback callback;
        final Thread thread;

        Task(ServiceCallback callback, Thread thread) {
            this.callback = callback;
            this.thread = thread;
        }
    }

    /**
     * Records the call now running on this thread under its callback's id.
     */
    protected void beginTask(ServiceCallback callback) throws RemoteException {
        String id = callback.getId();
        if (id != null) {
            tasks.put(id, new Task(callback, Thread.currentThread()));
        }
    }

    protected void endTask(String id) {
        if (id != null) {
            tasks.remove(id);
        }
    }

    /**
     * A command is the id of the task to cancel.
     */
    protected void handleCommand(String command) {
        Task task = command == null ? null : tasks.remove(command);
        if (task == null) {
            Logger.warn("CancellableService", "no running task " + command);
            return;
        }
        task.thread.interrupt();
        try {
            task.callback.onError(ERROR_CANCELED, "canceled");
        } catch (RemoteException e) {
            Logger.warn("CancellableService", "caller is gone: " + e);
        }
    }
}
