// Stand-in for the phone's digital-key framework (package com.xiaomi.evreza): its CCC and ICCOA services.
package stubs.device;

import android.content.Context;
import android.os.IBinder;

import evreza.callback.IccoaKeyFramework;
import evreza.framework.CarKeyFramework;

/**
 * The binders the key framework hands out to the app's key services, by the actions they bind:
 * the CCC framework (evreza.framework.CarKeyFramework) and the ICCOA one
 * (evreza.callback.IccoaKeyFramework), each keeping the phone's keys in memory.
 */
public final class KeyFramework {
    public static final String PACKAGE = "com.xiaomi.evreza";
    public static final String ACTION_CCC = "org.carconnectivity.android.evreza.action.service";
    public static final String ACTION_ICCOA = "com.xiaomi.evreza.iccoa.action.service";

    private KeyFramework() {
    }

    /** The framework the CCC key service binds. */
    public static IBinder ccc(Context context) {
        return new CarKeyFramework(context);
    }

    /** The framework the ICCOA key service binds. */
    public static IBinder iccoa(Context context) {
        return new IccoaKeyFramework(context);
    }
}
