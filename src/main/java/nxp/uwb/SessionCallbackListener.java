package nxp.uwb;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * This class will provide APIs to register and to unregister for Callback.
 *
 * */
public class SessionCallbackListener {
    private UwbNotificationHandler notificationHandler;
    private boolean registered = false;
    private final Map<NotificationListener, Executor> callbackExecutors = new HashMap<>();

    public SessionCallbackListener(UwbNotificationHandler uwbNotificationHandler) {
        // On null, notificationHandler stays unset and the object is still constructed.
        if (uwbNotificationHandler == null){
            Log.e("NxpSessionCallBackListener", "NxpUwbCallBackListener: nxpUwbNotificationHandler is null");
            return;
        }
        notificationHandler = uwbNotificationHandler;
    }

    /**
     * registerDeviceResultCallback : Application can register any of the callback for UWB.
     * Based on usecases, whenever event occurs, this callback will be called.
     * @param executor: Executor needs to be used to invoke callback methods
     * @param callback: Object for callback must be passed to register
     */
    public void registerDeviceResultCallback(Executor executor, NotificationListener callback) {
        if (executor == null || callback == null) {
            Log.e("NxpSessionCallBackListener", "registerDeviceResultCallback: executor or callback is null");
            return;
        }
        // The map and the registered flag are read and changed only under this lock.
        synchronized (this) {
            // Registering the same callback again does nothing.
            if (callbackExecutors.containsKey(callback)) {
                return;
            }
            // Only one callback can be registered at a time. A different callback while one is
            // registered is logged and ignored.
            if (!registered) {
                callbackExecutors.put(callback, executor);
                notificationHandler.addListener(executor, callback);
                registered = true;
            } else {
                Log.i("NxpSessionCallBackListener", "Application already registered for device callback");
            }
        }
    }
    /**
     * unregisterDeviceResultCallback : For more details unregister the callback by passing callback which was received in registration.
     * By unregistering this call back, status invoking of callback method can be stopped.
     * @param callback : callback object which was registered to receive notification
     */

    public void unregisterDeviceResultCallback(NotificationListener callback) {
        if (callback == null) {
            Log.e("NxpSessionCallBackListener", "unregisterDeviceResultCallback: callback is null");
            return;
        }
        synchronized (this) {
            // Only the currently registered callback can be removed. After removal, registered is
            // cleared so a new callback can register.
            if (!callbackExecutors.containsKey(callback)) {
                return;
            }
            if (registered) {
                callbackExecutors.remove(callback);
                notificationHandler.removeListener(callback);
                registered = false;
            }
        }
    }
}
