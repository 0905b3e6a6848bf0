/*
 * Switches a time-scheduled RF card on and off when its alarms fire, and re-schedules all such
 * cards on reset. A start intent carries a request code. The service looks for the custom-time
 * card whose aid hash equals that code (the start alarm) or equals its complement (the end alarm).
 * It then sets or clears the stored current card, calls DaemonService.initSeCards and re-arms the
 * same alarm. The reset action, reported to BootLogicManager as a boot start, hands every
 * configured card to RfCardsCustomTimeManager.setRfCardByCustomTime. onStartCommand may promote
 * the service to foreground before IntentService queues the intent for onHandleIntent.
 */
package com.miui.dalmedor.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.miui.dalmedor.entity.RfCardCustomTimeInfo;
import com.miui.dalmedor.entity.RfCardsCustomTimeManager;
import com.miui.dalmedor.util.AlarmServiceUtils;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.BootLogicManager;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.IntentSendUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NotificationHelper;
import com.miui.dalmedor.util.PreferenceUtils;

import java.util.Iterator;
import java.util.Map;

public class QuickSwipingCardByTimeService extends IntentService {
    /**
     * The name passed to IntentService labels its worker thread, which handles queued intents one
     * at a time.
     */
    public QuickSwipingCardByTimeService() {
        super("QuickSwipingCardByTimeService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = AppEnvironment.getContext();
        if (context == null) {
            return;
        }
        String action = intent.getAction();
        if (TextUtils.equals(action, "com.miui.dalmedor.action.Quick_Swiping_Card_Start")) {
            // A missing "code" extra yields -1, which is treated as invalid.
            int code = intent.getIntExtra("code", -1);
            if (code == -1) {
                Logger.i("quick swiping card start code is invalid.");
                return;
            }
            // The start alarm uses the aid hash as code, the end alarm its bitwise complement.
            int reverseCode = ~code;
            RfCardsCustomTimeManager customTimeManager = RfCardsCustomTimeManager.getInstance(context);
            Map<String, RfCardCustomTimeInfo> rfCardCustomTimeMaps = customTimeManager.getCustomTimeCards();
            boolean cardEffect = false;

            Logger.i("code : " + code + " reverseCode: " + reverseCode);
            Iterator iterator = rfCardCustomTimeMaps.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, RfCardCustomTimeInfo> next = (Map.Entry<String, RfCardCustomTimeInfo>) iterator.next();
                RfCardCustomTimeInfo cardCustomTimeInfo = next.getValue();
                // A card matches as start when its hash equals code, or as end when its hash
                // equals reverseCode. For example, hash 5 matches code 5 as start, or code -6
                // (whose complement is 5) as end.
                int calcRequestCode = cardCustomTimeInfo.getAid().hashCode();
                if (calcRequestCode == code || calcRequestCode == reverseCode) {
                    if (cardCustomTimeInfo.isEnable()) {
                        if (calcRequestCode == code) {
                            Logger.i("set rf card by quick card");
                            // The aid is stored before initSeCards is called.
                            PreferenceUtils.putString(context, "current_custom_time_rf_card", cardCustomTimeInfo.getAid());
                            DaemonService.initSeCards(context);

                            // The time of day in minutes plus 1440, one day of minutes, is passed
                            // to the manager. For example, a start of 08:30 gives 8*60+30+1440 =
                            // 1950.
                            long alarmBegin = customTimeManager.getAbsoluteAlarmTime(cardCustomTimeInfo.getStartHour() * 60 + cardCustomTimeInfo.getStartMinute() + 1440);
                            AlarmServiceUtils.startAlarmTimer(context, alarmBegin, code);
                        } else {
                            Logger.i("remove rf card by quick card");
                            String eseRfCard = PreferenceUtils.getString(context, "current_custom_time_rf_card", "");
                            // The preference is cleared only while this card is still the stored
                            // one, so another card selected since then stays in place.
                            if (TextUtils.equals(eseRfCard, cardCustomTimeInfo.getAid())) {
                                PreferenceUtils.remove(context, "current_custom_time_rf_card");
                                DaemonService.initSeCards(context);
                            }

                            long alarmEnd = customTimeManager.getAbsoluteAlarmTime(cardCustomTimeInfo.getEndHour() * 60 + cardCustomTimeInfo.getEndMinute() + 1440);
                            // Here code is the end alarm's code, the complement of the hash, so
                            // the end alarm is re-armed under its own code.
                            AlarmServiceUtils.startAlarmTimer(context, alarmEnd, code);
                        }
                    } else {
                        Logger.i("card is disable");
                        // For a disabled card, both its start and end alarms are cancelled and
                        // neither is re-armed.
                        AlarmServiceUtils.cancelAlarmService(context, code);
                        AlarmServiceUtils.cancelAlarmService(context, reverseCode);
                    }
                    cardEffect = true;
                    // Only the first matching card is handled.
                    break;
                }
            }
            // When no card matches, both codes are cancelled so the alarms stop firing.
            if (!cardEffect) {
                Logger.i("quick card is not existed");
                AlarmServiceUtils.cancelAlarmService(context, code);
                AlarmServiceUtils.cancelAlarmService(context, reverseCode);
            }
        } else if (TextUtils.equals(action, "com.miui.dalmedor.action.Quick_Swiping_Card_Reset")) {
            BootLogicManager.getInstance().onQuickSwipingServiceStartedByBoot();
            RfCardsCustomTimeManager customTimeManager = RfCardsCustomTimeManager.getInstance(context);
            Map<String, RfCardCustomTimeInfo> rfCardAlarmTimeMap = customTimeManager.getCustomTimeCards();
            // Nothing is scheduled when there are no custom-time cards.
            if (CollectionUtils.isMapEmpty(rfCardAlarmTimeMap)) {
                Logger.w("rfCardCustomTimeMap is empty.");
                return;
            }
            Iterator iterator = rfCardAlarmTimeMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, RfCardCustomTimeInfo> next = (Map.Entry<String, RfCardCustomTimeInfo>) iterator.next();
                // Each configured card is scheduled again by the manager.
                customTimeManager.setRfCardByCustomTime(next.getValue());
            }
        }
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // Foreground status with notification id 1001 is set before the superclass queues the
        // intent.
        if (IntentSendUtils.isForegroundStart(intent)) {
            Notification foregroundNotification = NotificationHelper.buildForegroundNotification(this);
            startForeground(1001, foregroundNotification);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
