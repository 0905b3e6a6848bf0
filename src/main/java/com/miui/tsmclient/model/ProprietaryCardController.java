/*
 * Card handler for proprietary car-key cards that passes each action to a ProprietaryCardTask and
 * keeps a per-AID "keep activated" preference. sync reloads rules and NFC configs, refreshes
 * either the whole card list or one card, and then reapplies the keep-activated setting. install
 * refreshes the NFC configs after a successful issue, and delete clears the preference after a
 * successful removal.
 */
package com.miui.tsmclient.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.NfcConfigsResponse.NfcConfigs;
import com.miui.dalmedor.entity.ProprietaryCarKeyCardInfo;
import com.miui.dalmedor.model.IxroFenRuleManager;
import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.PreferenceUtils;

import app.tsm.operation.BaseCardHandler;

import java.util.List;

public class ProprietaryCardController extends BaseCardHandler<ProprietaryCardTask, ProprietaryCarKeyCardInfo> {
    /**
     * Does nothing if either argument is null. When the configs mark the AID as kept activated, a
     * value built from the card is stored under the prefixed key, unless a boolean read of that
     * key returns true.
     */
    private void updateKeepActivated(Context context, NfcConfigs nfcConfigs, CardInfo cardInfo) {
        if (nfcConfigs == null || cardInfo == null) {
            return;
        }
        cardInfo.setKeepActivated(nfcConfigs.isKeepActivated(cardInfo.mAid));
        if (cardInfo.isKeepActivated()) {
            String key = PreferenceUtils.KEEP_ACTIVATED_PREFIX + cardInfo.mAid;
            if (!PreferenceUtils.getBoolean(context, key, false)) {
                PreferenceUtils.saveString(context, key, IntentUtils.buildConfigValue(context, cardInfo));
            }
        }
    }

    @Override
    protected ProprietaryCardTask createOperation() {
        return new ProprietaryCardTask();
    }

    @Override
    public ServiceResult delete(Context context, ProprietaryCarKeyCardInfo cardInfo, Bundle bundle) {
        // A null bundle is replaced so that the business id can always be attached.
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString("door_card_business_id", cardInfo.getBusinessId());
        ServiceResult result = operation.executeCommands(context, cardInfo, bundle);
        if (result.isSuccess()) {
            String key = PreferenceUtils.KEEP_ACTIVATED_PREFIX + cardInfo.mAid;
            PreferenceUtils.remove(context, key);
        }
        return result;
    }

    @Override
    public ServiceResult install(Context context, ProprietaryCarKeyCardInfo cardInfo, Bundle bundle) {
        ServiceResult result = operation.issueCard(context, cardInfo, bundle);
        if (result != null && result.isSuccess()) {
            // The refreshed configs are not used here; the issue result is returned unchanged.
            NfcConfigs.fetchNfcConfigFromServer(context);
        }
        return result;
    }

    @Override
    public ServiceResult personalize(Context context, ProprietaryCarKeyCardInfo cardInfo, Bundle extras) {
        return new ServiceResult(0, cardInfo);
    }

    @Override
    public ServiceResult sync(Context context, ProprietaryCarKeyCardInfo cardInfo, Bundle extras) {
        //强制更新一次，以保证Rule的更新
        IxroFenRuleManager.getInstance().reload();
        // The local file is tried first and the server only if it gives nothing; if both give
        // null, the keep-activated updates are skipped.
        NfcConfigs nfcConfigs = NfcConfigs.createConfigFromFile(context);
        if (nfcConfigs == null) {
            nfcConfigs = NfcConfigs.fetchNfcConfigFromServer(context);
        }
        ServiceResult result;
        if (cardInfo == null || TextUtils.isEmpty(cardInfo.mAid)) {
            result = operation.queryCardList(context);
            if (result.code == 0) {
                // data[0] is the car-key list that queryCardList returns with code 0.
                List<CardInfo> mifareCardInfos = (List) result.data[0];
                for (CardInfo cardInfo2 : mifareCardInfos) {
                    updateKeepActivated(context, nfcConfigs, cardInfo2);
                }
            }
        } else {
            result = operation.updateMifareCards(context, cardInfo);
            // Runs whatever the update result was.
            updateKeepActivated(context, nfcConfigs, cardInfo);
        }
        return result;
    }
}
