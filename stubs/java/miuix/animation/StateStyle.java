// Stand-in for the maker's UI kit (miuix.animation): a state chain that sets end values at once and tells the listeners of its configs.
package miuix.animation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miuix.animation.base.AnimConfig;
import miuix.animation.internal.AnimInfo;
import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;
import miuix.animation.property.FloatProperty;

final class StateStyle implements IStateStyle {
    private final Object[] targets;
    /** Values of named properties on targets that have no setter for them (e.g. a String key). */
    private final Map<String, Float> values = new HashMap<>();

    StateStyle(Object[] targets) {
        this.targets = targets;
    }

    @Override
    public IStateStyle setTo(Object... propertyAndValues) {
        for (Object target : targets) {
            for (Object[] pair : pairs(propertyAndValues)) {
                set(target, (FloatProperty) pair[0], (Float) pair[1]);
            }
        }
        return this;
    }

    @Override
    public IStateStyle to(Object... propertyAndValues) {
        List<AnimConfig> configs = new ArrayList<>();
        for (Object arg : propertyAndValues) {
            if (arg instanceof AnimConfig) {
                configs.add((AnimConfig) arg);
            }
        }
        List<Object[]> pairs = pairs(propertyAndValues);
        for (Object target : targets) {
            List<UpdateInfo> updates = new ArrayList<>();
            for (Object[] pair : pairs) {
                FloatProperty property = (FloatProperty) pair[0];
                float end = (Float) pair[1];
                float start = get(target, property);
                set(target, property, end);
                updates.add(new UpdateInfo(property, new AnimInfo(start, end, end)));
            }
            for (AnimConfig config : configs) {
                for (TransitionListener listener : config.getListeners()) {
                    listener.onBegin(target);
                    listener.onUpdate(target, updates);
                    listener.onComplete(target);
                }
            }
        }
        return this;
    }

    @Override
    public IStateStyle setFlags(long flags) {
        return this;
    }

    private static List<Object[]> pairs(Object[] args) {
        List<Object[]> pairs = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i++) {
            Object key = args[i];
            FloatProperty property = key instanceof FloatProperty ? (FloatProperty) key
                    : key instanceof String ? new FloatProperty((String) key) : null;
            if (property != null && args[i + 1] instanceof Number) {
                pairs.add(new Object[]{property, ((Number) args[i + 1]).floatValue()});
                i++;
            }
        }
        return pairs;
    }

    private float get(Object target, FloatProperty property) {
        if (property.hasAccessor(target)) {
            return property.getValue(target);
        }
        Float value = values.get(property.getName());
        return value == null ? 0f : value;
    }

    private void set(Object target, FloatProperty property, float value) {
        if (property.hasAccessor(target)) {
            property.setValue(target, value);
        } else {
            values.put(property.getName(), value);
        }
    }
}
