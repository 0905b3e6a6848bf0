/*
 * Keeps the current Context and notifies registered listeners when it becomes available. A
 * listener added while a context is set is called at once and also stays registered for later
 * setContext calls. clearContext drops the context but keeps the listeners.
 */
package contextaware;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.annotation.NonNull;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ContextProvider
{

  /**
   * Copy-on-write, so setContext iterates a snapshot; a listener added during dispatch misses that
   * loop but is called by addOnContextAvailableListener, since the context is already set.
   */
  private final Set<OnContextAvailableListener> listeners = new CopyOnWriteArraySet<OnContextAvailableListener>();

  private volatile Context context;

  public void clearContext()
  {
    context = null;
  }

  public void addOnContextAvailableListener(@NonNull final OnContextAvailableListener onContextAvailableListener)
  {
    if (context != null)
    {
      onContextAvailableListener.onContextAvailable(context);
    }

    listeners.add(onContextAvailableListener);
  }

  public void setContext(@NonNull final Context context)
  {
    this.context = context;

    for (final OnContextAvailableListener onContextAvailableListener : listeners)
    {
      onContextAvailableListener.onContextAvailable(context);
    }
  }

  public void removeOnContextAvailableListener(@NonNull final OnContextAvailableListener listener)
  {
    listeners.remove(listener);
  }
}
