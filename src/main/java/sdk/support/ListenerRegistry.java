/*
 * Static registry of Listener objects, which are marker interfaces with no methods. It uses a
 * CopyOnWriteArraySet, so add and remove can run from any thread, and a listener added twice is
 * kept once. Adding null throws IllegalArgumentException. getMonitor returns null, so callers get
 * no Reporter.
 */
package sdk.support;

import java.util.concurrent.CopyOnWriteArraySet;

public class ListenerRegistry {

    public interface Listener {

    }

    public interface Reporter {

    }

    private static final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<ListenerRegistry.Listener>();

    public static void addListener(Listener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        listeners.add(listener);
    }

    public static Reporter getMonitor() {
        return null;
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

}
