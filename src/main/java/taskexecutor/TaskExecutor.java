/*
 * Contract for executors: one for main-thread work, plus a serial executor for disk I/O.
 */
package taskexecutor;

import androidx.annotation.RestrictTo;

import java.util.concurrent.Executor;

import androidx.work.impl.utils.SerialExecutor;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface TaskExecutor
{

  Executor getMainThreadExecutor();

  void executeOnDiskIO(Runnable runnable);

  SerialExecutor getDiskIOExecutor();
}
