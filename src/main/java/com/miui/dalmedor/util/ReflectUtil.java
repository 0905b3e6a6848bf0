package com.miui.dalmedor.util;

import java.lang.reflect.Method;

/**
 * Reflection helpers under the name part of the callers use: {@link ReflectionUtils}. Here a call
 * by name answers null when it fails.
 */
public final class ReflectUtil extends ReflectionUtils {
    private ReflectUtil() {
    }

    public static Class<?> getClassFromName(String className) {
        return forName(className);
    }

    public static Object callObjectMethod(Object target, String name, Class<?>[] parameterTypes, Object... args) {
        if (target == null) {
            return null;
        }
        Method method = getMethod(target.getClass(), name, parameterTypes == null ? new Class<?>[0] : parameterTypes);
        return invoke(method, target, args);
    }
}
