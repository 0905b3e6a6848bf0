/*
 * Receives RF test notifications and forwards each oid and payload to a
 * UwbTestNotificationHandler, which the constructor creates with this manager and the given
 * session manager. releaseLatch counts down a latch held in a static field, so that latch is
 * shared by every instance.
 */
package uwb.core;

import android.content.Context;
import android.util.Log;

import nxp.uwb.NxpUwbManager;

import java.util.concurrent.CountDownLatch;

public class UwbTestManager implements Cloneable {
    private static CountDownLatch countDownLatch;
    private boolean enabled = true;
    private NxpUwbManager sessionManager;
    private UwbTestNotificationHandler notificationHandler;

    public UwbTestManager(Context context, NxpUwbManager sessionManager) {
        Log.d(" UwbTestManager", "UwbTestManager");
        this.sessionManager = sessionManager;
        this.notificationHandler = new UwbTestNotificationHandler(context, this, this.sessionManager);
    }
    @Override
    public UwbTestManager clone() {
        try {
            return (UwbTestManager) super.clone();
        } catch (CloneNotSupportedException e) {
            Log.e(" UwbTestManager", "error in cloning the object" + e);
            return null;
        }
    }

    public void onRfTestNotification(int oid, byte[] data) {
        Log.i(" UwbTestManager", "handleRfTestNotification");
        notificationHandler.dispatchNotification(oid, data);
    }

    public void releaseLatch(int statusId) {
        // With no latch set, the call does nothing.
        if (null != countDownLatch) {
            countDownLatch.countDown();
        }
    }

}
