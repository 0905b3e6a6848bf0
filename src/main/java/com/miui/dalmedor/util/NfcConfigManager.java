/*
 * Hands a config URL to a ConfigProvider found at runtime: the class named by the app's package
 * name plus ".mitsmsdk.NfcConfigImpl", built reflectively with no arguments and cached in a static
 * field. If no such instance can be made, applyConfigUrl throws NfcFeatureException.
 */
package com.miui.dalmedor.util;

import android.content.Context;

import errors.NfcFeatureException;

public class NfcConfigManager {
    private static final String CONFIG_PROVIDER_SUFFIX = ".mitsmsdk.NfcConfigImpl";
    private static ConfigProvider configProvider;

    public interface ConfigProvider {
        boolean setConfigByUrl(Context context, String str) throws NfcFeatureException;
    }

    /**
     * Synchronized so that concurrent first calls cache a single instance. A failed lookup leaves
     * the field null, so each later call tries again.
     */
    private static synchronized ConfigProvider getConfigImpl(Context context) {
        if (configProvider == null) {
            Object instance = ReflectionUtils.newInstance(context.getPackageName() + CONFIG_PROVIDER_SUFFIX, new Class[0]);
            if (instance instanceof ConfigProvider) {
                configProvider = (ConfigProvider) instance;
            }
        }
        return configProvider;
    }

    public static boolean applyConfigUrl(Context context, String str) throws NfcFeatureException {
        ConfigProvider configImpl = getConfigImpl(context);
        if (configImpl != null) {
            return configImpl.setConfigByUrl(context, str);
        }
        throw new NfcFeatureException();
    }
}
