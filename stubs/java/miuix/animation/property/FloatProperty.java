// Stand-in for the maker's UI kit (miuix.animation): a named float property, read and written through the target's get/set methods.
package miuix.animation.property;

import java.lang.reflect.Method;

public class FloatProperty {
    private final String name;

    public FloatProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Whether the target has public get<Name>() and set<Name>(float) methods. */
    public boolean hasAccessor(Object target) {
        return getter(target) != null && setter(target) != null;
    }

    public float getValue(Object target) {
        try {
            return ((Number) getter(target).invoke(target)).floatValue();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setValue(Object target, float value) {
        try {
            setter(target).invoke(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private String suffix() {
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private Method getter(Object target) {
        try {
            return target.getClass().getMethod("get" + suffix());
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private Method setter(Object target) {
        try {
            return target.getClass().getMethod("set" + suffix(), float.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
