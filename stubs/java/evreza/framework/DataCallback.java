// Stand-in for the system digital-key framework's AIDL callback (com.xiaomi.evreza); in-process binder only.
package evreza.framework;

import android.os.IInterface;

/**
 * Key-sharing events of the key framework (deprecated there; the app only hands it on).
 */
public interface DataCallback extends IInterface {
}
