package com.miui.dalmedor.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection helpers. Lookups ({@code forName}, {@code findMethod}, {@code getFieldValue}, ...)
 * and {@code invoke(Method, ...)} answer null (or the default) when something is missing; calls by
 * name on an object ({@code invoke(Object, String, ...)}, {@code invokeMethod(Object, String,
 * ...)}) throw, so that the caller can tell what failed.
 */
public class ReflectionUtils {
    protected ReflectionUtils() {
    }

    public static Class<?> forName(String className) {
        if (className == null) {
            return null;
        }
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            Logger.w("class not found: " + className);
            return null;
        }
    }

    public static Class<?> findClass(String className) {
        return forName(className);
    }

    public static Class<?> loadClass(String className) {
        return forName(className);
    }

    /**
     * A public method of the class or its supers, or a declared method of the class, or null.
     */
    public static Method getMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        if (cls == null || name == null) {
            return null;
        }
        try {
            return cls.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            try {
                Method method = cls.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e2) {
                Logger.w("method not found: " + cls.getName() + "." + name);
                return null;
            }
        }
    }

    public static Method findMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        return getMethod(cls, name, parameterTypes);
    }

    /**
     * Calls the method (target null for a static one); null when the method is null or the call
     * fails.
     */
    public static Object invoke(Method method, Object target, Object... args) {
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
            Logger.w("invoke " + method.getName() + " failed", e);
            return null;
        }
    }

    public static Object invokeMethod(Method method, Object target, Object... args) {
        return invoke(method, target, args);
    }

    /**
     * Calls the named method of the target, searching its class and the supers; parameterTypes
     * null means none.
     */
    public static Object invoke(Object target, String name, Class<?>[] parameterTypes, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class<?>[] types = parameterTypes == null ? new Class<?>[0] : parameterTypes;
        Method method = lookupMethod(target.getClass(), name, types);
        method.setAccessible(true);
        return method.invoke(target, args == null ? new Object[0] : args);
    }

    public static Object invokeMethod(Object target, String name, Class<?>[] parameterTypes, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return invoke(target, name, parameterTypes, args);
    }

    public static Object callMethod(Object target, String name, Class<?>[] parameterTypes, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return invoke(target, name, parameterTypes, args);
    }

    public static Object newInstance(Class<?> cls, Class<?>[] parameterTypes, Object... args) {
        if (cls == null) {
            return null;
        }
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor(parameterTypes == null ? new Class<?>[0] : parameterTypes);
            constructor.setAccessible(true);
            return constructor.newInstance(args == null ? new Object[0] : args);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            Logger.w("newInstance of " + cls.getName() + " failed", e);
            return null;
        }
    }

    public static Object newInstance(String className, Class<?>[] parameterTypes, Object... args) {
        return newInstance(forName(className), parameterTypes, args);
    }

    /**
     * The named field of the object's class or of a super class, made accessible, or null.
     */
    public static Field findField(Object target, String name) {
        if (target == null) {
            return null;
        }
        for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the super class
            }
        }
        return null;
    }

    public static Field getField(Object target, String name) {
        return findField(target, name);
    }

    /**
     * The value of the named field, or defValue when the field is missing or has another type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getFieldValue(Object target, String name, T defValue) {
        Field field = findField(target, name);
        if (field == null) {
            return defValue;
        }
        try {
            Object value = field.get(target);
            return value == null ? defValue : (T) value;
        } catch (IllegalAccessException | ClassCastException e) {
            return defValue;
        }
    }

    private static Method lookupMethod(Class<?> cls, String name, Class<?>[] types) throws NoSuchMethodException {
        try {
            return cls.getMethod(name, types);
        } catch (NoSuchMethodException e) {
            for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
                try {
                    return c.getDeclaredMethod(name, types);
                } catch (NoSuchMethodException e2) {
                    // look in the super class
                }
            }
            throw e;
        }
    }
}
