/*
 * Repair stage that wipes the app's data and then rebuilds it. run clears the data, starts a cache
 * reload, resets preferences and restores the double-press power key option from the system
 * setting. It then blocks until the reload callback releases the latch. A reload failure marks the
 * stage failed and adds a message before buildInfo runs.
 */
package repair;

import android.content.Context;
import android.provider.Settings;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.RepairStageInfo;
import com.miui.dalmedor.model.CacheModel;
import com.miui.dalmedor.ui.settings.DoublePressPowerGuideFragment;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;

import java.util.concurrent.CountDownLatch;

import mvp.BaseModel;

public class ClearCacheStage extends RepairStage {
    /**
     * Single-count latch released by either callback path; recoverData waits on it.
     */
    private CountDownLatch recoverLatch = new CountDownLatch(1);
    private CacheModel cacheModel;
    private CacheModel.CacheLoadCallback recoverCallback = new CacheModel.CacheLoadCallback() {
        @Override
        public void onSuccess() {
            Logger.info("ClearCacheAutoRepairStage recoverData success");
            recoverLatch.countDown();
        }

        @Override
        public void onFailed(int errorCode, String errorMessage) {
            Logger.info("ClearCacheAutoRepairStage recoverData failed , code:" + errorCode + " msg:" + errorMessage);
            // Counting down on failure as well as on success releases the waiting recoverData
            // either way.
            success = false;
            errorMsgBuilder.append(context.getString(R.string.uni_settings_auto_repair_build_cache_failed));
            recoverLatch.countDown();
        }
    };

    public ClearCacheStage(Context context) {
        super(context);
        stageName = clearDataStage;
    }

    private void clearCache() {
        AppUtils.clearAppData(context);
    }

    private void recoverData() {
        if (cacheModel == null) {
            cacheModel = BaseModel.create(context, CacheModel.class);
        }
        cacheModel.loadCache(recoverCallback);
        PreferenceUtils.resetPreferences(context);
        String defaultPay = Settings.System.getString(context.getContentResolver(), "double_click_power_key");
        // The power key option is turned on only when the system setting reads exactly "mi_pay";
        // null or any other value turns it off.
        DoublePressPowerGuideFragment.setDoublePressPowerKey(context, "mi_pay".equals(defaultPay));

        try {
            // Blocks the calling thread until the cache load reports back, so buildInfo sees the
            // load's outcome.
            recoverLatch.await();
        } catch (InterruptedException e) {
            Logger.info("ClearCacheAutoRepairStage CountDownLatch error");
            // Restores the interrupt flag; the stage then returns without having seen the load
            // result.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean shouldRun() {
        return true;
    }

    @Override
    public RepairStageInfo run() {
        clearCache();
        recoverData();
        return buildInfo();
    }
}
