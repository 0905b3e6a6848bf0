/*
 * Runs disk I/O tasks one at a time through a SerialExecutor over the given executor, and runs
 * main-thread work by posting to a Handler on the main Looper.
 */
package taskexecutor;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.concurrent.Executor;

import androidx.work.impl.utils.SerialExecutor;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class DefaultTaskExecutor
  implements TaskExecutor
{

  private final SerialExecutor serialExecutor;

  /**
   * Bound to the main Looper when constructed, whatever thread creates this executor.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Always posts, so a command is queued for later even when execute is called on the main thread.
   */
  private final Executor mainThreadExecutor = new Executor()
  {
    @Override
    public void execute(@NonNull final Runnable command)
    {
      postToMainThread(command);
    }
  };

  public DefaultTaskExecutor(@NonNull final Executor executor)
  {
    // The given executor supplies the threads, and the wrapper makes queued tasks run one after
    // another in submission order.
    serialExecutor = new SerialExecutor(executor);
  }

  @Override
  public Executor getMainThreadExecutor()
  {
    return mainThreadExecutor;
  }

  @Override
  public void executeOnDiskIO(final Runnable task)
  {
    serialExecutor.execute(task);
  }

  @NonNull
  @Override
  public SerialExecutor getDiskIOExecutor()
  {
    return serialExecutor;
  }

  public void postToMainThread(final Runnable task)
  {
    mainHandler.post(task);
  }
}
