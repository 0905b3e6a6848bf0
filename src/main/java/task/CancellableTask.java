/*
 * Runs compute once inside a FutureTask on a caller-supplied Executor and reports the outcome to
 * an optional listener from FutureTask.done. Success passes compute's value, failure passes the
 * ExecutionException that wraps compute's exception, and cancellation calls onCancelled. The
 * listener is read only when the task finishes, so one set afterwards hears nothing.
 */
package task;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

public abstract class CancellableTask<T> {
    /**
     * done runs on the thread that finished the task: the executor thread after compute, or the
     * thread that called cancel. An InterruptedException from get is swallowed, so the listener
     * gets no call in that case.
     */
    private final FutureTask<T> task = new FutureTask<T>(this::compute) {
        @Override
        protected void done() {
            if (CancellableTask.this.listener == null) {
                return;
            }

            try {
                CancellableTask.this.listener.onSuccess(CancellableTask.this, get());
            } catch (InterruptedException interruptedException) {

            } catch (ExecutionException executionException) {
                CancellableTask.this.listener.onFailure(CancellableTask.this, executionException);
            } catch (CancellationException cancellationException) {
                CancellableTask.this.listener.onCancelled(CancellableTask.this);
            }
        }
    };
    private Listener<T> listener;


    public abstract T compute() throws Exception;

    /**
     * Passing true interrupts a running compute; the listener then hears onCancelled through done.
     */
    public void cancel() {
        this.task.cancel(true);
    }

    /**
     * An executor that rejects or throws is reported as onFailure with that exception itself, not
     * wrapped. A FutureTask runs at most once, so a second execute does not run compute again.
     */
    public void execute(Executor executor) {
        try {
            executor.execute(this.task);
        } catch (Exception exception) {
            if (this.listener != null) {
                this.listener.onFailure(this, exception);
            }
        }
    }

    public final CancellableTask<T> setListener(Listener<T> listener) {
        this.listener = listener;
        return this;
    }

    public interface Listener<T> {
        void onSuccess(CancellableTask<T> task, T result);

        void onFailure(CancellableTask<?> task, Exception e);

        void onCancelled(CancellableTask<T> task);
    }
}
