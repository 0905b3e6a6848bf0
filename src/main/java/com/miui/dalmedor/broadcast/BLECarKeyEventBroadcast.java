/*
 * Keeps the locally stored BLE car key cards in step with car-data broadcasts. A detail record is
 * copied into a new key info and stored. A delete event removes one key, or every key of a
 * package. An unlock event posts a notification for the stored key. Nothing happens without a
 * signed-in account or when the action differs. After each add or delete, a local broadcast tells
 * in-app listeners to refresh and a worker is queued to upload the change as "add" or "delete".
 * CardInfoManager is the store that all three paths read or write.
 */
package com.miui.dalmedor.broadcast;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.bluetooth.ble.app.minearby.MiuiCarDataInfo;
import com.miui.dalmedor.R;
import com.miui.tsmclient.entity.BLECarKeyInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NotificationHelper;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.worker.UploadBleCarKeyStatusWorker;

import java.util.List;

import account.AccountManagerHelper;

public class BLECarKeyEventBroadcast extends BroadcastReceiver {

    /**
     * Copies the car data into the key info field by field; the card name is written straight to
     * the field while every other value goes through a setter.
     */
    private void copyCarDataToKeyInfo(BLECarKeyInfo bleCarKeyInfo, MiuiCarDataInfo carDataInfo) {
        bleCarKeyInfo.setKeyId(carDataInfo.getKeyId());
        bleCarKeyInfo.mCardName = carDataInfo.getCardName();
        bleCarKeyInfo.setCompanyId(carDataInfo.getCompanyId());
        bleCarKeyInfo.setCarName(carDataInfo.getCarName());
        bleCarKeyInfo.setCarColor(carDataInfo.getCarColor());
        bleCarKeyInfo.setCarModel(carDataInfo.getCarModel());
        bleCarKeyInfo.setMaskingVin(carDataInfo.getMaskingVin());
        bleCarKeyInfo.setCarImageUrl(carDataInfo.getCarImageUrl());
        bleCarKeyInfo.setPackageName(carDataInfo.getPackageName());
        bleCarKeyInfo.setIssueTime(carDataInfo.getIssueTime());
        bleCarKeyInfo.setCarKeyFace(carDataInfo.getCarKeyFace());
    }

    private void deleteCarKey(Context context, String keyId, String packageName) {
        BLECarKeyInfo bleCarKeyInfo = null;
        // "ALL" works as a sentinel: every stored BLE car key card whose package name matches is
        // removed, instead of a single key. TextUtils.equals treats two nulls as equal, so a null
        // packageName removes cards whose package name is also null.
        if ("ALL".equals(keyId)) {
            List<CardInfo> bleCarKeyCards = CardInfoManager.getInstance(context).getBLECarKeyCards(null);
            if (!CollectionUtils.isListEmpty(bleCarKeyCards)) {
                for (CardInfo cardInfo : bleCarKeyCards) {
                    // The cast assumes that every card from getBLECarKeyCards is a BLECarKeyInfo;
                    // any other CardInfo subtype would throw ClassCastException here.
                    BLECarKeyInfo storedKeyInfo = (BLECarKeyInfo) cardInfo;
                    if (TextUtils.equals(storedKeyInfo.getPackageName(), packageName)) {
                        CardInfoManager.getInstance(context).remove(storedKeyInfo);
                    }
                }
            }
            // A placeholder carrying only "ALL" and the package name stands in for the bulk
            // removal, so the upload worker reports it as one "delete" record.
            BLECarKeyInfo allKeysInfo = new BLECarKeyInfo();
            allKeysInfo.setKeyId(keyId);
            allKeysInfo.setPackageName(packageName);
            bleCarKeyInfo = allKeysInfo;
        } else {
            // The stored record is preferred so the upload carries its full details. If nothing is
            // stored under keyId, a minimal info with only the id and package is removed and
            // reported, so a delete for an unknown key is still uploaded.
            CardInfo cardInfo = CardInfoManager.getInstance(context).getCardInfo(keyId);
            if (cardInfo != null) {
                bleCarKeyInfo = (BLECarKeyInfo) cardInfo;
            }
            if (bleCarKeyInfo == null) {
                bleCarKeyInfo = new BLECarKeyInfo();
                bleCarKeyInfo.setKeyId(keyId);
                bleCarKeyInfo.setPackageName(packageName);
            }
            CardInfoManager.getInstance(context).remove(bleCarKeyInfo);
        }
        // The refresh broadcast and the upload run on both branches, even when no stored card
        // matched.
        Intent intent = new Intent();
        intent.setAction("com.miui.dalmedor.action.BLE_CAR_KEY_DELETE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        UploadBleCarKeyStatusWorker.enqueueBleCarKeyStatus(context, "delete", bleCarKeyInfo);
    }

    private void addCarKey(Context context, MiuiCarDataInfo carDataInfo) {
        // A missing or unparcelable data extra ends here, and nothing is stored, broadcast or
        // uploaded.
        if (carDataInfo == null) {
            return;
        }
        BLECarKeyInfo bleCarKeyInfo = new BLECarKeyInfo();
        copyCarDataToKeyInfo(bleCarKeyInfo, carDataInfo);
        // The card is stored before the broadcast goes out, so listeners that reload on the
        // broadcast already see the new card.
        CardInfoManager.getInstance(context).put(bleCarKeyInfo);
        Intent intent = new Intent();
        intent.setAction("com.miui.dalmedor.action.BLE_CAR_KEY_ISSUE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        UploadBleCarKeyStatusWorker.enqueueBleCarKeyStatus(context, "add", bleCarKeyInfo);
    }

    private void showUnlockNotification(Context context, String keyId) {
        // An unknown keyId shows nothing.
        CardInfo cardInfo = CardInfoManager.getInstance(context).getCardInfo(keyId);
        if (cardInfo != null) {
            BLECarKeyInfo bleCarKeyInfo = (BLECarKeyInfo) cardInfo;
            // The notification id is the current time in milliseconds cast to int, so each unlock
            // posts a separate notification instead of replacing the last one; the cast keeps only
            // the low 32 bits, so ids can be negative. Auto-cancel is off, so tapping the
            // notification does not dismiss it.
            NotificationHelper.notify(context, NotificationHelper.createBuilder(context).setSmallIcon(R.drawable.ic_notification).setContentTitle(context.getString(R.string.ble_car_key_notification_title_unlock, bleCarKeyInfo.getCarModel())).setContentText(context.getString(R.string.car_key_ui_info_title, bleCarKeyInfo.getProductName())).setShowWhen(true).setAutoCancel(false).build(), (int) System.currentTimeMillis());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The account check comes first, so no event of any type acts while no account is signed
        // in.
        if (new AccountManagerHelper().getAccount(context) == null) {
            Logger.debug("do nothing for tsm due to no account");
        } else if (TextUtils.equals(intent.getAction(), "com.xiaomi.mms.nearby.CAR_DATA_STATE_CHANGED")) {
            String eventType = intent.getStringExtra("event_type");
            // A null event_type is mapped to "" because a switch on a null String throws
            // NullPointerException; "" then falls through to default.
            switch (eventType == null ? "" : eventType) {
                case "car_key_unlock_state":
                    // Only a data value of exactly "1" acts; any other value, including a missing
                    // extra, is ignored.
                    if ("1".equals(intent.getStringExtra("data"))) {
                        showUnlockNotification(context, intent.getStringExtra("car_id"));
                        return;
                    }
                    return;
                case "car_key_delete_state":
                    if ("1".equals(intent.getStringExtra("data"))) {
                        deleteCarKey(context, intent.getStringExtra("car_id"), intent.getStringExtra("packageName"));
                        return;
                    }
                    return;
                case "car_data_detail_info":
                    // A missing data extra arrives as null, which addCarKey ignores.
                    addCarKey(context, (MiuiCarDataInfo) intent.getParcelableExtra("data"));
                    return;
                default:
                    return;
            }
        }
    }
}
