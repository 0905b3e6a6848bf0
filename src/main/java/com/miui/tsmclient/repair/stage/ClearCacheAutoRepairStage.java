/*
 * Resets local card state and then rebuilds it. doRepair wipes the card manager, preferences and
 * stored cards, then asks a CacheModel to rebuild the cache and blocks on a one-count latch until
 * the cache listener reports success or failure. The listener is the only place that sets the
 * failure flag, so the stage info built afterwards reflects the rebuild outcome.
 */
package com.miui.tsmclient.repair.stage;

import android.content.Context;
import android.provider.Settings;

import com.miui.tsmclient.R;
import com.miui.tsmclient.database.CardDataUtil;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.RepairStageInfo;
import mvp.BaseModel;
import com.miui.dalmedor.model.CacheModel;
import com.miui.dalmedor.ui.settings.DoublePressPowerGuideFragment;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.PrefUtils;

import java.util.concurrent.CountDownLatch;

public class ClearCacheAutoRepairStage extends AutoRepairStage {

    private CacheModel mCacheModel;

    /**
     * Released by either listener callback; if a callback runs before recoverData reaches await,
     * await returns at once because the count is already zero.
     */
    private CountDownLatch mCountDownLatch = new CountDownLatch(1);

    public ClearCacheAutoRepairStage(Context context) {
        super(context);
        mStateName = STAGE_CLEAR_DATA;
    }

    @Override
    public boolean isNeedRepair() {
        return true;
    }

    @Override
    public RepairStageInfo doRepair() {
        clearData();
        recoverData();
        return buildStageInfo();
    }

    private void clearData() {
        CardInfoManager.getInstance(mContext).clear();
        PrefUtils.clear(mContext);
        com.miui.dalmedor.util.PrefUtils.clear(mContext);
        CardDataUtil.deleteAllCards(mContext);
    }

    private void recoverData() {
        if (mCacheModel == null) {
            mCacheModel = BaseModel.create(mContext, CacheModel.class);
        }
        mCacheModel.buildCache(mListener);
        com.miui.dalmedor.util.PrefUtils.setDoubleHomeAvailability(mContext);
        String doubleClass = Settings.System.getString(mContext.getContentResolver(), "double_click_power_key");
        DoublePressPowerGuideFragment.setDoublePressPowerValueToMiPay(mContext, "mi_pay".equals(doubleClass));
        // Waits here for the listener with no timeout, so doRepair returns only after a callback
        // or an interrupt; on interrupt the thread's interrupt flag is restored and mIsSuccess is
        // left unchanged.
        try {
            mCountDownLatch.await();
        } catch (InterruptedException e) {
            LogUtils.d("ClearCacheAutoRepairStage CountDownLatch error");
            Thread.currentThread().interrupt();
        }
    }

    private CacheModel.CacheListener mListener = new CacheModel.CacheListener() {
        @Override
        public void onLoadSuccess() {
            LogUtils.d("ClearCacheAutoRepairStage recoverData success");
            mCountDownLatch.countDown();
        }

        @Override
        public void onLoadFailed(int errorCode, String message) {
            // A failed rebuild marks the stage failed and appends a localized message; the error
            // code and server text only reach the log.
            LogUtils.d("ClearCacheAutoRepairStage recoverData failed , code:" + errorCode + " msg:" + message);
            mIsSuccess = false;
            mErrorMsgBuilder.append(mContext.getString(R.string.uni_settings_auto_repair_build_cache_failed));
            mCountDownLatch.countDown();
        }
    };
}
