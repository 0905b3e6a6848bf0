/*
 * Keeps the per-aid time windows in memory, loads them from preferences once at construction, and
 * schedules a start alarm and an end alarm for each enabled window. A card's start alarm uses
 * aid.hashCode() as its id and its end alarm uses the bitwise complement, so both can be cancelled
 * knowing only the aid. putCard stores a card and reschedules its alarms but does not save, so
 * updateCardsToPref must follow to persist the map. getCardByTime finds the aid whose enabled
 * window contains the present minute, and hasTimeConflict tests a window against the other enabled
 * ones.
 */
package com.miui.dalmedor.entity;

import android.content.Context;
import android.text.TextUtils;

import com.miui.dalmedor.service.DaemonService;
import com.miui.dalmedor.util.AlarmServiceUtils;
import com.miui.dalmedor.util.BootLogicManager;
import com.miui.dalmedor.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RfCardsCustomTimeManager {
    /**
     * Volatile, so the double-checked locking in getInstance never publishes a partly built
     * instance.
     */
    private static volatile RfCardsCustomTimeManager sInstance;
    private Context mContext;
    // key: aid value :RfCardCustomTimeInfo
    private HashMap<String, RfCardCustomTimeInfo> mCustomTimeInfoMap;

    private RfCardsCustomTimeManager(Context context) {
        mCustomTimeInfoMap = new HashMap<>();
        mContext = context;
        // The saved cards are read only here, so the map is not reloaded from preferences later.
        initCustomTimeCards();
    }

    /**
     * The context from the first call is kept for the life of the singleton, and contexts passed
     * later are ignored.
     */
    public static RfCardsCustomTimeManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (RfCardsCustomTimeManager.class) {
                if (sInstance == null) {
                    sInstance = new RfCardsCustomTimeManager(context);
                }
            }
        }
        return sInstance;
    }

    private void initCustomTimeCards() {
        mCustomTimeInfoMap.clear();
        String jsonData = PreferenceUtils.getString(mContext, "key_custom_time_rf_cards", "");
        List<RfCardCustomTimeInfo> cardList = RfCardCustomTimeInfo.parseCards(jsonData);
        for (RfCardCustomTimeInfo info : cardList) {
            // Entries are keyed by aid, so when the stored JSON holds a duplicate aid, the last
            // one parsed wins.
            mCustomTimeInfoMap.put(info.getAid(), info);
        }
    }

    private void removeCustomTimeCard(String aid) {
        // If this aid is the card currently active by time, the active marker is removed and
        // DaemonService.initSeCards runs before the alarms are cancelled.
        String current = PreferenceUtils.getString(mContext, "current_custom_time_rf_card", "");
        if (TextUtils.equals(aid, current)) {
            PreferenceUtils.remove(mContext, "current_custom_time_rf_card");
            DaemonService.initSeCards(mContext);
        }
        // Cancels the start alarm (hashCode) and the end alarm (its complement); ~x never equals
        // x, so the two ids always differ.
        AlarmServiceUtils.cancelAlarmService(mContext, aid.hashCode());
        AlarmServiceUtils.cancelAlarmService(mContext, ~aid.hashCode());
    }

    public synchronized void clear() {
        for (Map.Entry<String, RfCardCustomTimeInfo> entry : mCustomTimeInfoMap.entrySet()) {
            RfCardCustomTimeInfo info = entry.getValue();

            final String aid = info.getAid();
            AlarmServiceUtils.cancelAlarmService(mContext, aid.hashCode());
            AlarmServiceUtils.cancelAlarmService(mContext, ~aid.hashCode());
        }
        // Unlike delete, this drops the active marker without calling DaemonService.initSeCards.
        PreferenceUtils.remove(mContext, "current_custom_time_rf_card");
        mCustomTimeInfoMap.clear();
        PreferenceUtils.putString(mContext, "key_custom_time_rf_cards", null);
    }

    /**
     * Cancels the alarms first, then removes the entry and saves what remains.
     */
    public synchronized void delete(String aid) {
        removeCustomTimeCard(aid);
        mCustomTimeInfoMap.remove(aid);
        updateCardsToPref();
    }

    /**
     * Gives midnight today plus the offset; Calendar.add carries offsets of 1440 or more into
     * later days, so 1500 gives 01:00 tomorrow.
     */
    public long getAbsoluteAlarmTime(int offsetInMins) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MINUTE, offsetInMins);
        return calendar.getTimeInMillis();
    }

    /**
     * A non-empty aid always gets a new copy, so edits do not touch the stored entry until
     * putCard. An unknown aid yields a disabled 00:00–00:00 card rather than null.
     */
    public RfCardCustomTimeInfo getCard(String aid) {
        synchronized (this) {
            if (!TextUtils.isEmpty(aid)) {
                RfCardCustomTimeInfo original = mCustomTimeInfoMap.get(aid);
                RfCardCustomTimeInfo card = new RfCardCustomTimeInfo(aid);
                card.copyCard(original);
                return card;
            }
            return null;
        }
    }

    public synchronized String getCardByTime() {
        Calendar calendar = Calendar.getInstance();

        // Minute of day, from 0 to 1439; windows include their start and exclude their end.
        int current = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        for (Map.Entry<String, RfCardCustomTimeInfo> entry : mCustomTimeInfoMap.entrySet()) {
            RfCardCustomTimeInfo info = entry.getValue();
            int startTime = info.getStartHour() * 60 + info.getStartMinute();//开始时间
            int endTime = info.getEndHour() * 60 + info.getEndMinute();//结束时间
            boolean isOverMidnight = endTime < startTime;
            if (!info.isEnable()) {
                continue;
            }

            if (isOverMidnight) { //截止时间跨越午夜
                // For example, 22:00–06:00 (1320 to 360) matches at 23:30 (1410 ≥ 1320) and at
                // 05:59 (359 < 360), but not at 06:00.
                if (current >= startTime || current < endTime) {
                    return info.getAid();
                }
            } else { //截止时间与开始时间都在0点同一边
                if (current >= startTime && current < endTime) {
                    return info.getAid();
                }
            }
        }
        // An empty string means no enabled window contains the present minute; when windows
        // overlap, the first in HashMap order wins.
        return "";
    }

    public Map<String, RfCardCustomTimeInfo> getCustomTimeCards() {
        // Returns the live map, not a copy.
        return mCustomTimeInfoMap;
    }

    public boolean hasTimeConflict(RfCardCustomTimeInfo card) {
        int startTime1 = card.getStartHour() * 60 + card.getStartMinute();//开始时间
        int endTime1 = card.getEndHour() * 60 + card.getEndMinute();//结束时间
        boolean isOverMidnight1 = endTime1 < startTime1;
        for (Map.Entry<String, RfCardCustomTimeInfo> entry : mCustomTimeInfoMap.entrySet()) {
            RfCardCustomTimeInfo info = entry.getValue();
            // Skipping the same aid lets an edited card be checked against a map that still holds
            // its old version.
            if (TextUtils.equals(card.getAid(), info.getAid())) {
                continue;
            }
            int startTime2 = info.getStartHour() * 60 + info.getStartMinute();//开始时间
            int endTime2 = info.getEndHour() * 60 + info.getEndMinute();//结束时间
            boolean isOverMidnight2 = endTime2 < startTime2;

            if (!info.isEnable()) { //没有启用则肯定不会冲突
                continue;
            }

            // Two overnight windows both contain midnight, so they always overlap.
            if (isOverMidnight1 && isOverMidnight2) {//两个都跨越午夜
                return true;
            } else if (!isOverMidnight1 && !isOverMidnight2) {//两个都不跨越午夜
                //两个时间段有交集则冲突
                if ((startTime1 < endTime2) && (endTime1 > startTime2)) {
                    // For example, 08:00–12:00 and 11:00–13:00 conflict (480 < 780 and 720 > 660),
                    // while 08:00–12:00 and 12:00–13:00 do not, because an end equal to a start is
                    // not an overlap.
                    return true;
                }
                continue;
            } else {
                //一个跨越午夜，一个不跨越：
                //不跨越的时间段完全落在另一个的空闲区间内才不冲突
                if ((isOverMidnight1 && (startTime1 >= endTime2) && (endTime1 <= startTime2))
                        || (isOverMidnight2 && (startTime2 >= endTime1) && (endTime2 <= startTime1))) {
                    // For example, 22:00–06:00 against 08:00–12:00: 1320 ≥ 720 and 360 ≤ 480, so
                    // the day window sits in the gap and there is no conflict.
                    continue;
                }
                return true;

            }
        }
        return false;
    }

    /**
     * True when at least one stored window is enabled.
     */
    public boolean isTimeSet() {
        for (Map.Entry<String, RfCardCustomTimeInfo> entry : mCustomTimeInfoMap.entrySet()) {
            RfCardCustomTimeInfo info = entry.getValue();
            if (info.isEnable()) {
                return true;
            }
        }
        return false;
    }

    public synchronized void putCard(RfCardCustomTimeInfo card) {
        // Replaces any entry with the same aid, and the map is not saved here.
        mCustomTimeInfoMap.put(card.getAid(), card);
        setRfCardByCustomTime(card);
    }

    public void setRfCardByCustomTime(RfCardCustomTimeInfo card) {
        if (card == null) {
            return;
        }

        if (!card.isEnable()) {
            // A disabled card only has its alarms cancelled, plus its active marker cleared if it
            // was the active card.
            removeCustomTimeCard(card.getAid());
            return;
        }

        int startTime = card.getStartHour() * 60 + card.getStartMinute();//开始时间
        int endTime = card.getEndHour() * 60 + card.getEndMinute();//结束时间

        long startAbsoluteTime = getAbsoluteAlarmTime(startTime);
        long endAbsoluteTime = getAbsoluteAlarmTime(endTime);
        long currentTime = System.currentTimeMillis();
        // An overnight window ends tomorrow unless today's end is still ahead. For example, 22:00
        // to 06:00 set at 23:00 ends at tomorrow's 06:00, but set at 01:00 ends at today's 06:00.
        if (endAbsoluteTime < startAbsoluteTime && currentTime >= endAbsoluteTime) {
            endAbsoluteTime = getAbsoluteAlarmTime(endTime + 24 * 60);
        }

        // This hash is the start alarm's id, and its complement is the end alarm's id.
        final int aid = card.getAid().hashCode();
        //无论如何都将原来的取消
        removeCustomTimeCard(card.getAid());

        // For example, with 08:00–12:00 set at 13:00, today's 12:00 has passed, so both alarms
        // move to tomorrow. Set at 10:00, today's times are used even though the start has already
        // passed.
        if (currentTime < endAbsoluteTime) {
            //现在还未到结束时间，设置本次的闹钟
            AlarmServiceUtils.startAlarmTimer(mContext, startAbsoluteTime, aid);
            AlarmServiceUtils.startAlarmTimer(mContext, endAbsoluteTime, ~aid);
        } else {
            //现在在结束时间之后了，只需设置明天的闹钟
            AlarmServiceUtils.startAlarmTimer(mContext, getAbsoluteAlarmTime(startTime + 24 * 60), aid);
            AlarmServiceUtils.startAlarmTimer(mContext, getAbsoluteAlarmTime(endTime + 24 * 60), ~aid);
        }


    }

    public synchronized void updateCardsToPref() {
        List<RfCardCustomTimeInfo> infoList = new ArrayList<>();
        for (Map.Entry<String, RfCardCustomTimeInfo> entry : mCustomTimeInfoMap.entrySet()) {
            infoList.add(entry.getValue());
        }
        String cardsJson = RfCardCustomTimeInfo.cardsToJson(infoList);
        PreferenceUtils.putString(mContext, "key_custom_time_rf_cards", cardsJson);
        // Runs after every save, including the one made by delete.
        BootLogicManager.getInstance().onQuickSwipingOn();
    }
}
