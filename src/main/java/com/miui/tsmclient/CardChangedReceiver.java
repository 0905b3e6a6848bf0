/*
 * Keeps local card state in step with card-change broadcasts. Every extras bundle first notifies
 * the daemon and drops the per-card RF key. A delete then clears a matching quick card, custom
 * times, learning samples and calibration, and closes BLE and UWB for a UWB card. An add may queue
 * a geo event, sends a last-card-used event to the daemon and reports the install to smart
 * selection.
 */
package com.miui.tsmclient;

import app.card.select.SelectCardPreferenceUtil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.tsmclient.aipick.SmartSelectCardCommunicateUtil;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.RfCardsCustomTimeManager;
import com.miui.dalmedor.service.BLEScanService;
import com.miui.dalmedor.service.DaemonService;
import com.miui.dalmedor.ui.settings.WifiPerceptionPickCardHelper;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.SecurityDeviceSigner;
import com.miui.dalmedor.uwb.TsmUwbManager;
import com.miui.dalmedor.worker.BaseGeoEventWorker;

public class CardChangedReceiver extends BroadcastReceiver {

    private void notifyLastCardUsed(Context context, CardInfo cardInfo) {
        // A null, secure or keep-activated card produces no event.
        if (null == cardInfo || cardInfo.isSecure() || cardInfo.isKeepActivated()) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("aid", cardInfo.mAid);
        bundle.putString("operation: ", "LAST_CARD_USED");
        DaemonService.sendCardEvent(context, bundle);
    }

    private boolean isUwbSupportedCard(Bundle bundle) {
        CardInfo info = bundle.getParcelable("cardInfo");
        // instanceof is false for null, so a bundle without cardInfo yields false.
        return info instanceof PayableCardInfo && ((PayableCardInfo) info).isSupportUwb();
    }

    private void closeBleScanIfUwbCard(Context context, String aid, Bundle bundle) {
        // All three checks must pass. Then BLE is closed, the daemon is told, and both UWB status
        // flags are set to false.
        if (SecurityDeviceSigner.Companion.isUwbSupported() &&
                isUwbSupportedCard(bundle) &&
                TsmUwbManager.isUwbReady(context)) {
            BLEScanService.startAction(context, "action_close_ble");
            DaemonService.onUwbClosed(context);
            TsmUwbManager.setUwbStatus(context,false);
            TsmUwbManager.setUwbEntryStatus(context,false);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (null != bundle) {
            String operation = bundle.getString("operation");
            Logger.info("receive card changed receiver, operation is " + operation);
            String aid = bundle.getString("aid");
            // Runs for any operation, including an unknown or null one, before the operation
            // branch.
            DaemonService.onCardChanged(context, aid);
            PreferenceUtils.removeKey(context, PreferenceUtils.KEY_RF_CARD_PREFIX + aid);
            if ("delete".equals(operation)) {
                CardInfo cardInfo = PreferenceUtils.getQuickCardInfo(context, false);
                // If the deleted aid is the quick card, both the quick card and the intelligent
                // quick card aid key are cleared.
                if (TextUtils.equals(cardInfo.getAid(), aid)) {
                    PreferenceUtils.setQuickCard(context, null, false);
                    PreferenceUtils.removeKey(context, "key_rf_intelligent_quick_card_aid");
                }
                RfCardsCustomTimeManager.getInstance(context).delete(aid);
                CardInfo deletedCardInfo = bundle.getParcelable("cardInfo");
                SmartSelectCardCommunicateUtil.sendCardOperation("delete", deletedCardInfo);
                WifiPerceptionPickCardHelper.Companion.deleteLearningSampleAsync(deletedCardInfo);
                // For example, aid A1 gives the key rf_card_calibrated_A1.
                PreferenceUtils.removeKey(context, String.format("rf_card_calibrated_%1$s", aid));
                closeBleScanIfUwbCard(context, aid, bundle);
                DaemonService.onCardDeleted(context);
            } else if ("add".equals(operation)) {
                CardInfo cardInfo = bundle.getParcelable("cardInfo");
                if (SelectCardPreferenceUtil.isSmartPickCardEnabled(context)) {
                    // The geo event is queued only when smart pick is enabled; 1001 is passed as
                    // is.
                    BaseGeoEventWorker.enqueueGeoEvent(context,null,1001,null);
                }
                notifyLastCardUsed(context, cardInfo);
                SmartSelectCardCommunicateUtil.sendCardOperation("install", cardInfo);
            }
        }
    }
}
