/*
 * Gson-mapped matching rules: mAid is a regular expression for an aid, and each event's data field
 * is a regular expression for incoming data. isSupport needs the aid pattern and at least one
 * event pattern to match in full. getEvent returns the first event that matches, and its
 * two-argument form runs the same search over any given list, such as an event's nested eventList.
 */
package com.miui.dalmedor.entity;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class NonTransactionIxroFen {
    @SerializedName("aid")
    private String mAid;
    @SerializedName("events")
    private List<Event> mEvents;

    public static class Event {
        @SerializedName("cnDesc")
        private String mCnDesc;
        @SerializedName("data")
        private String mData;
        @SerializedName("defaultDesc")
        private String mDefaultDesc;
        @SerializedName("eventList")
        private List<Event> mEventList;
        @SerializedName("type")
        private String mType;
        @SerializedName("isSuccess")
        private boolean isSuccess;

        public String getDesc() {
            // Picks the Chinese text when the default locale's language is zh or its country is
            // CN, ignoring case; for example en_CN yields mCnDesc and en_US yields mDefaultDesc.
            return !"zh".equalsIgnoreCase(Locale.getDefault().getLanguage())
                    && !"cn".equalsIgnoreCase(Locale.getDefault().getCountry())
                    ? this.mDefaultDesc : this.mCnDesc;
        }

        public List<Event> getEventList() {
            return this.mEventList;
        }

        public String getType() {
            return this.mType;
        }

        public boolean isSuccess() {
            return this.isSuccess;
        }
    }

    public String getAid() {
        return this.mAid;
    }

    public Event getEvent(String data) {
        if (this.mEvents != null && !TextUtils.isEmpty(data)) {
            for (Event event : this.mEvents) {
                // Events with an empty pattern are skipped. matches() needs the whole data string
                // to fit, so pattern 12 fails on 123, and list order decides which event wins.
                if (!TextUtils.isEmpty(event.mData) && Pattern.compile(event.mData).matcher(data).matches()) {
                    return event;
                }
            }
        }
        return null;
    }

    public List<Event> getEvents() {
        return this.mEvents;
    }

    public boolean isSupport(String aid, String data) {
        if (this.mAid == null) {
            return false;
        }
        return Pattern.compile(this.mAid).matcher(aid).matches() && getEvent(data) != null;
    }

    public Event getEvent(String data, List<Event> events) {
        if (events != null && !TextUtils.isEmpty(data)) {
            for (Event event : events) {
                if (!TextUtils.isEmpty(event.mData) && Pattern.compile(event.mData).matcher(data).matches()) {
                    return event;
                }
            }
        }
        return null;
    }
}
