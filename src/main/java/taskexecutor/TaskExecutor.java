package taskexecutor;

import androidx.annotation.RestrictTo;

import java.util.concurrent.Executor;

import executor.SerialExecutor;

/**
 * Implemented by DefaultTaskExecutor, which posts main-thread work through a Handler.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface TaskExecutor
{

  Executor getMainThreadExecutor();

  void executeOnDiskIO(Runnable runnable);

  SerialExecutor getDiskIOExecutor();
}
