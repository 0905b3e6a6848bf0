/*
 * Process-wide registry holding one connection per string key. Adding under a key first removes
 * and unbinds the connection already stored there. Both mutators synchronize on the instance, so
 * those steps do not interleave.
 */
package com.miui.dalmedor.evreza.ccc.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.evreza.base.DkfLog;
import app.evreza.base.DkfServiceConnection;

/**
 * Keeps digital key service connections by key.
 */
public class DkfConnectionManager {

  /**
   * The holder class is initialized on the first getInstance call, which creates the single
   * instance lazily without explicit locking.
   */
  private static class SingletonHolder {
    private static DkfConnectionManager INSTANCE = new DkfConnectionManager();
  }

  public static DkfConnectionManager getInstance() {
    return SingletonHolder.INSTANCE;
  }

  private Map<String, DkfServiceConnection> connections = new ConcurrentHashMap<>();

  public synchronized void addServiceConnection(String key, DkfServiceConnection connection) {
    removeServiceConnection(key);
    connections.put(key, connection);
    DkfLog.debug("DKF_CONNECTION_MANAGER", "addDKFServiceConnection connection: " + connection + " key: " + key);
  }

  public synchronized void removeServiceConnection(String key) {
    if (connections.containsKey(key)) {
      DkfServiceConnection connection = connections.remove(key);
      if (connection != null) {
        DkfLog.debug("DKF_CONNECTION_MANAGER", "removeDKFServiceConnection connection: " + connection + " key: " + key);
        connection.unbind();
      }
    }
  }
}
