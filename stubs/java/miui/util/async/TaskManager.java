// Stand-in for the maker's UI kit (miui.util.async): runs tasks on a background thread and reports to their listeners on the main thread.
package miui.util.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskManager {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public <T> void add(final Task<T> task) {
        post(new Runnable() {
            @Override
            public void run() {
                for (Task.Listener listener : task.getListeners()) {
                    listener.onPrepare(TaskManager.this, task);
                }
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                Exception error = null;
                try {
                    result = task.doLoad();
                } catch (Exception e) {
                    error = e;
                }
                final Object finalResult = result;
                final Exception finalError = error;
                post(new Runnable() {
                    @Override
                    public void run() {
                        report(task, finalResult, finalError);
                    }
                });
            }
        });
    }

    private void report(Task<?> task, Object result, Exception error) {
        for (Task.Listener listener : task.getListeners()) {
            if (task.isCanceled()) {
                listener.onCanceled(this, task);
            } else if (error != null) {
                listener.onException(this, task, error);
            } else {
                listener.onResult(this, task, result);
            }
            listener.onFinalize(this, task);
        }
    }

    /** Stops taking tasks: queued ones are dropped and the running one is interrupted. */
    public void shutdown() {
        executor.shutdownNow();
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
