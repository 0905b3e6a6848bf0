package app.remote;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the ICCOA service connections that must outlive their call, such as a vehicle-status
 * listener's, by key; at most one per key stays bound.
 */
public class DkfConnectionManager {
    private static final DkfConnectionManager INSTANCE = new DkfConnectionManager();

    private final Map<String, IccoaServiceConnection> connections = new ConcurrentHashMap<>();

    public static DkfConnectionManager getInstance() {
        return INSTANCE;
    }

    /** Any connection stored under the key before is unbound first. */
    public synchronized void addConnection(String key, IccoaServiceConnection connection) {
        removeConnection(key);
        connections.put(key, connection);
    }

    /** Unbinds and forgets the connection stored under the key; an unknown key does nothing. */
    public synchronized void removeConnection(String key) {
        IccoaServiceConnection connection = connections.remove(key);
        if (connection != null) {
            connection.unbind();
        }
    }
}
