package app.tsm.operation;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the requests of one card operation object one at a time on a worker thread of its own, for
 * the card kinds whose operations must not run side by side (ASYNC). The caller waits for the
 * request's answer.
 *
 * @param <A> the operation object the requests run on
 */
public class CardRequestExecutor<A> {
    /** A request made on the operation object. */
    public interface Request<A, R> {
        R run(A api);
    }

    private final A api;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "card-request-executor");
        t.setDaemon(true);
        return t;
    });

    public CardRequestExecutor(A api) {
        this.api = api;
    }

    /** Runs the request after those queued before it and returns its answer. */
    public <R> R execute(Request<A, R> request) {
        Future<R> future = worker.submit(() -> request.run(api));
        try {
            return future.get();
        } catch (InterruptedException e) {
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw new IllegalStateException("card request interrupted", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        }
    }
}
