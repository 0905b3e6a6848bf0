// Stand-in for the maker's UI kit (miui.util.async): a background job whose result goes to its listeners.
package miui.util.async;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Task<T> {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean canceled;

    /** The work, run on a background thread. */
    public abstract T doLoad() throws Exception;

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** A canceled task reports onCanceled instead of its result. */
    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    List<Listener> getListeners() {
        return listeners;
    }

    public interface Listener {
        void onPrepare(TaskManager manager, Task<?> task);

        void onProgress(TaskManager manager, Task<?> task, int current, int total);

        Object onResult(TaskManager manager, Task<?> task, Object result);

        void onCanceled(TaskManager manager, Task<?> task);

        void onException(TaskManager manager, Task<?> task, Exception ex);

        void onFinalize(TaskManager manager, Task<?> task);
    }
}
