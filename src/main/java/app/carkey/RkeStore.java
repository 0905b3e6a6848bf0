/*
 * Abstract base that holds the per-key maps of operation listeners, enabled flags and RKE lists,
 * which subclasses share while implementing the declared session operations.
 */
package app.carkey;

import com.miui.dalmedor.entity.RKE;

import java.util.List;
import java.util.Map;

/**
 * Per-key state, keyed by evreZaId. The maps start null and subclasses create them.
 */
public abstract class RkeStore {
    Map<String, List<KeyStateManager.OperationListener>> listeners;
    Map<String, Boolean> toggles;
    Map<String, List<RKE>> rkes;
    abstract void addListener(String str, KeyStateManager.KeyStateListener keyStateListener, KeyStateManager.OperationListener operationListener);
    abstract void clearRkes(String str);
    abstract void executeAction(String str, int i, int i2);
    abstract void removeListener(String str, KeyStateManager.OperationListener operationListener);

    abstract void reportStatuses(String evreZaId, List<RKE> rkes, KeyStateManager.OperationListener listener);
    /**
     * Marks a key disabled only if it already has an entry; it never adds one and does nothing
     * while the map is still null.
     */
    protected void resetToggle(String evreZaId) {
        Map<String, Boolean> map = this.toggles;
        if (map != null && map.containsKey(evreZaId)) {
            this.toggles.put(evreZaId, false);
        }
    }
}
