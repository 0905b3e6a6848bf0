/*
 * Wraps the market update SDK in a lazily created singleton and turns its asynchronous update
 * check into a blocking call. queryVersion registers a listener, starts the check and waits on a
 * semaphore for up to five seconds. onQueryResult fills the result object for that call and
 * releases the semaphore. Because it blocks, queryVersion has to run off the main thread, as the
 * view model's background query does.
 */
package checkversion;

import android.content.Context;

import com.miui.tsmclient.entity.AppInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.tsmclient.util.AppUtils;
import com.xiaomi.market.sdk.UpdateResponse;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class VersionChecker {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile VersionChecker instance;

    public static VersionChecker getInstance() {
         if (instance == null) {
            synchronized (VersionChecker.class) {
                if (instance == null) {
                    instance = new VersionChecker();
                }
            }
        }
        return instance;
    }

    /**
     * Runs once: debug output follows preview mode, and the auto popup is off so results arrive
     * only through the listener.
     */
    private VersionChecker() {
        XiaomiUpdateAgent.setDebug(AppEnvironment.isPreviewMode());
        XiaomiUpdateAgent.setUpdateAutoPopup(false);
    }

    public ServiceResult queryVersion(Context context) {
        // Starts at -1 so a call whose callback never arrives returns a failure.
        final ServiceResult serviceResult = new ServiceResult(-1);
        final Semaphore semaphore = new Semaphore(0);
        // Each call registers a new listener bound to this call's result object and semaphore.
        XiaomiUpdateAgent.setUpdateListener((iRet, result) -> onQueryResult(serviceResult, context, semaphore, iRet, result));
        XiaomiUpdateAgent.update(context,false);

        // Waits for the market callback, but gives up after the timeout
        try {
            // The return value is ignored; after a timeout the result still carries code -1.
            semaphore.tryAcquire(5 * 1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
        return serviceResult;
    }

    public void shutdown() {
        XiaomiUpdateAgent.release();
    }

    /**
     * Code 0 takes the version code from the response. Code 1 uses the installed client's version
     * code and leaves data unset if app info is missing. Both count as success; any other code is
     * a failure.
     */
    private static void onQueryResult(ServiceResult serviceResult, Context context, Semaphore semaphore, int iRet, UpdateResponse result) {
        switch (iRet) {
            case 0:
                serviceResult.setData(result.versionCode);
                serviceResult.code = 0;
                break;
            case 1:
                AppInfo appInfo = AppUtils.getAppInfo(context, "com.miui.dalmedor");
                if (appInfo != null) {
                    serviceResult.setData(appInfo.getVersionCode());
                }
                serviceResult.code = 0;
                break;
            default:
                serviceResult.code = -1;
                break;
        }
        // Releasing here unblocks the wait in queryVersion.
        semaphore.release();
    }
}
