/*
 * Mutable holder for the values of a travel notification: card name, title, a time value, the
 * card's CardInfo and the channel importance. Setters store each value as given, with no checks,
 * and getters hand the same values back.
 */
package com.miui.dalmedor.entity;

import android.app.NotificationManager;

public class TravelNotificationParams {

    private String mCardName;

    private String mTitle;

    private long mTime;

    private CardInfo mCardInfo;

    /**
     * Starts at NotificationManager.IMPORTANCE_HIGH, so a caller that never calls
     * setChannelImportance reads back the high importance level; setChannelImportance accepts any
     * int without a range check.
     */
    private int mChannelImportance = NotificationManager.IMPORTANCE_HIGH;

    public TravelNotificationParams() {

    }

    public CardInfo getCardInfo() {
        return mCardInfo;
    }

    public String getCardName() {
        return mCardName;
    }

    public int getChannelImportance() {
        return mChannelImportance;
    }

    public long getTime() {
        return mTime;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setCardInfo(CardInfo cardInfo) {
        this.mCardInfo = cardInfo;
    }

    public void setCardName(String cardName) {
        this.mCardName = cardName;
    }

    public void setChannelImportance(int channelImportance) {
        this.mChannelImportance = channelImportance;
    }

    public void setTime(long time) {
        this.mTime = time;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

}
