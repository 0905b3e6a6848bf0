/*
 * Queries a bound service in another app for wear information and wraps the outcome in a
 * ServiceResult. The installed version of that app gates the query. queryWearInfo binds, blocks on
 * a latch until the connection callback fires, calls getNfcInfo and parses the JSON. Code 0
 * carries the wear list, an interrupt gives 12, and the other handled failures give -1. Once
 * bound, the service is unbound in finally whatever the outcome.
 */
package app.wear;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import app.nfc.NfcOpenService;

import com.miui.dalmedor.entity.wear.WearInfoResult;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.Logger;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class WearInfoQuery {


    /**
     * Set in the connection callback and read after the latch, whose countDown and await order the
     * write before the read.
     */
    private NfcOpenService service;

    public static boolean isWearAppInstalled(Context context) {
        return isVersionSupported(context, false);
    }

    /**
     * Compares that package's installed version code with a threshold: 343000 when requiredTwoName
     * is true, otherwise 321000. isWearAppInstalled uses the lower one, so an older installed app
     * counts as absent.
     */
    public static boolean isVersionSupported(Context context, boolean requiredTwoName) {
        int versionCode = DeviceUtils.getVersionCode(context, "com.mi.health");
        if (requiredTwoName) {
            return versionCode >= 343000;
        }
        return versionCode >= 321000;
    }


    /**
     * Blocks the calling thread until the service connects. Do not call it on the main thread: the
     * connection callback is delivered there, so the wait would never end.
     */
    public ServiceResult queryWearInfo(Context context) {
        if (isWearAppInstalled(context)) {
            Intent intent = new Intent("com.mi.health.nfc.XMOPENSERVICE");
            intent.setPackage("com.mi.health");
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            ServiceConnection wearInfoServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    WearInfoQuery.this.service = NfcOpenService.Stub.asInterface(service);
                    countDownLatch.countDown();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // A disconnect also opens the latch so the waiting thread is not left blocked.
                    countDownLatch.countDown();
                }
            };
            if (context.bindService(intent, wearInfoServiceConnection, Context.BIND_AUTO_CREATE)) {
                try {
                    countDownLatch.await();
                    String rawResult = service.getNfcInfo();
                    Logger.verbose("getWearDid: " + rawResult);
                    if (TextUtils.isEmpty(rawResult)) {
                        return new ServiceResult(-1);
                    }
                    WearInfoResult result = new WearInfoResult();
                    // Only a successful parse returns code 0 with the wear list as data. An
                    // unsuccessful one falls through to -1 after unbinding.
                    result.parse(new JSONObject(rawResult));
                    if (result.isSuccess()) {
                        ServiceResult serviceResult = new ServiceResult(0);
                        serviceResult.setData(result.getWearList());
                        return serviceResult;
                    }
                } catch (InterruptedException e) {
                    Logger.error("getWearDid", e);
                    Thread.currentThread().interrupt();
                    return new ServiceResult(12);
                } catch (RemoteException | JSONException e) {
                    Logger.error("getWearDid", e);
                    return new ServiceResult(-1);
                } finally {
                    context.unbindService(wearInfoServiceConnection);
                }
            }
        }
        return new ServiceResult(-1);
    }
}
