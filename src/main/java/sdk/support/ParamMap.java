/*
 * HashMap with chainable put helpers for building request parameters. easyPut stores any pair,
 * nulls included, and returns this.
 */
package sdk.support;

import java.util.HashMap;

public class ParamMap<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = -7846033686833655451L;

    public ParamMap() {
        super();
    }

    public ParamMap(K key, V value) {
        super();
        put(key, value);
    }

    public ParamMap<K, V> easyPut(K key, V value) {
        put(key, value);
        return this;
    }

    /**
     * Skips a null key, a null value or an empty String. For example, easyPutOpt("a", "") leaves
     * the map unchanged, while easyPutOpt("a", 0) stores 0. It returns this even when nothing is
     * stored.
     */
    public ParamMap<K, V> easyPutOpt(K key, V value) {
        if (key != null && value != null) {
            if (value instanceof String) {
                if (!((String) value).isEmpty()) {
                    put(key, value);
                }
            } else {
                put(key, value);
            }
        }
        return this;
    }

}
