// Stand-in for the phone's digital-key framework (package com.xiaomi.evreza): its CCC and ICCOA services.
package stubs.device;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import evreza.callback.EvreZaCallback;
import evreza.callback.EvreZaFramework;
import evreza.framework.IEvreZaFramework;
import evreza.framework.ResultCallback;

/**
 * The binders the key framework hands out to the app's key services. No key framework runs on
 * this phone: it holds no keys and reaches no car, so it takes the listeners registered with it
 * and answers every request that waits for a result through its callback with an error.
 */
public final class KeyFramework implements InvocationHandler {
    public static final String PACKAGE = "com.xiaomi.evreza";
    public static final String ACTION_CCC = "org.carconnectivity.android.evreza.action.service";
    public static final String ACTION_ICCOA = "com.xiaomi.evreza.iccoa.action.service";
    /** The error the framework answers with: the request failed, nothing more is known. */
    public static final int FAILED = -1;

    private final Binder binder = new Binder();

    private KeyFramework() {
    }

    /** The framework the CCC key service binds. */
    public static IBinder ccc() {
        return new KeyFramework().attach(IEvreZaFramework.class, IEvreZaFramework.DESCRIPTOR);
    }

    /** The framework the ICCOA key service binds. */
    public static IBinder iccoa() {
        return new KeyFramework().attach(EvreZaFramework.class, EvreZaFramework.DESCRIPTOR);
    }

    private IBinder attach(Class<? extends IInterface> type, String descriptor) {
        IInterface service = (IInterface) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
        binder.attachInterface(service, descriptor);
        return binder;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case "asBinder":
                return binder;
            case "toString":
                return "KeyFramework(no keys)";
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                break;
        }
        for (Object arg : args == null ? new Object[0] : args) {
            if (arg instanceof ResultCallback) {
                ((ResultCallback) arg).onError(FAILED);
            } else if (arg instanceof EvreZaCallback) {
                ((EvreZaCallback) arg).onError("{\"resultCode\":" + FAILED + ",\"resultMsg\":\"no key framework\"}");
            }
        }
        // Every request returns nothing or, for an APDU sent to a key, no answer.
        return null;
    }
}
