/*
 * Describes how the card-switching page was opened. It records the event source and its type, a
 * requested card AID, a card group ID, the caller package, a debug flag, an auto-finish flag and a
 * start/end timer. The setters for AID, group and event source keep the prior value, so
 * isEventChanged can compare the current request with the previous one. Predicate methods classify
 * the launch, while getCardGroupTypeName and getEventSourceCategory reduce it to short labels.
 * Only some fields cross a Parcel; the previous-value fields are not written, so a copy read from
 * a parcel has them at their defaults.
 */
package com.miui.dalmedor.ui.quick;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.miui.dalmedor.entity.CardGroupType;

import java.util.ArrayList;
import java.util.List;

public class SwitchCardPageMode implements Parcelable {
    public static final Creator<SwitchCardPageMode> CREATOR;
    /**
     * Sources in this list are reported as themselves by getEventSourceCategory; any other source
     * is collapsed into "caller_app" or "none".
     */
    private static List<String> knownEventSources;
    private String mAid;
    private boolean mAutoFinish;
    private int mCardGroupId;
    private long mEnd;
    private String mEventSource;
    private String mEventSourceType;
    private boolean mHasOpenDebugMode;
    private String mLastAid;
    private String mLastEventSource;
    private int mLastGroupId;
    private String mPackageName;
    private long mStart;

    static {
        knownEventSources = new ArrayList();
        knownEventSources.add("key_rf_on");
        knownEventSources.add("volume_down");
        knownEventSources.add("double_click_power");
        knownEventSources.add("com_miui_home");
        knownEventSources.add("island_notification");
        CREATOR = new Creator<SwitchCardPageMode>() {
            public SwitchCardPageMode createFromParcel(Parcel parcel) {
                return new SwitchCardPageMode(parcel);
            }
            public SwitchCardPageMode[] newArray(int size) {
                return new SwitchCardPageMode[size];
            }
        };
    }

    /**
     * Starts with source "none", group -1 and a zeroed timer. The previous-value fields get the
     * same defaults, so the first set calls record these as the prior values.
     */
    public SwitchCardPageMode() {
        this.mEventSource = "none";
        this.mCardGroupId = -1;
        this.mHasOpenDebugMode = false;
        this.mStart = 0;
        this.mEnd = 0;
        this.mLastGroupId = -1;
        this.mLastEventSource = "none";
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The defaults set first remain
     * for the previous-value fields, which are never parcelled.
     */
    private SwitchCardPageMode(Parcel parcel) {
        this.mEventSource = "none";
        this.mCardGroupId = -1;
        this.mHasOpenDebugMode = false;
        this.mStart = 0;
        this.mEnd = 0;
        this.mLastGroupId = -1;
        this.mLastEventSource = "none";
        this.mEventSource = parcel.readString();
        this.mAid = parcel.readString();
        this.mCardGroupId = parcel.readInt();
        this.mPackageName = parcel.readString();
        // Any nonzero byte counts as true, matching the 1 or 0 that writeToParcel writes.
        this.mHasOpenDebugMode = parcel.readByte() != (byte) 0;
        this.mStart = parcel.readLong();
        this.mEnd = parcel.readLong();
        this.mAutoFinish = parcel.readByte() != (byte) 0;
        this.mEventSourceType = parcel.readString();
    }

    public void enableDebugMode() {
        this.mHasOpenDebugMode = true;
    }

    public void resetTiming() {
        this.mEnd = 0;
        this.mStart = 0;
    }

    public void setAid(String aid) {
        // The old AID is kept before overwriting, so isEventChanged can compare the two.
        this.mLastAid = this.mAid;
        this.mAid = aid;
    }

    public void setAutoFinish(boolean autoFinish) {
        this.mAutoFinish = autoFinish;
    }

    public void setCardGroupId(int cardGroupId) {
        this.mLastGroupId = this.mCardGroupId;
        this.mCardGroupId = cardGroupId;
    }

    public void setEventSource(String eventSource) {
        this.mLastEventSource = this.mEventSource;
        // Null or empty input is stored as "none", the same value the constructor uses. The
        // previous source is taken before this replacement.
        if (TextUtils.isEmpty(eventSource)) {
            eventSource = "none";
        }
        this.mEventSource = eventSource;
    }

    public void setEventSourceType(String eventSourceType) {
        this.mEventSourceType = eventSourceType;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    public boolean isDebugSessionValid() {
        // Needs both the debug flag and a positive duration. For example, start 1000 and end 1500
        // give 500, which is valid; after resetTiming both are 0, giving 0, which is not valid.
        return this.mHasOpenDebugMode && getDuration() > 0;
    }

    public boolean hasAid() {
        return !TextUtils.isEmpty(this.mAid);
    }

    public boolean isMifareCard() {
        return this.mCardGroupId == CardGroupType.MIFARECARD.getId();
    }

    public boolean isIslandNotification() {
        return TextUtils.equals(this.mEventSource, "island_notification");
    }

    public boolean isKeyRfOn() {
        return "key_rf_on".equals(this.mEventSource);
    }

    public boolean isTransCardShortcut() {
        return "shortcut_of_trans_card".equals(this.mEventSource);
    }

    // Only the first call of a session records the start time.
    public void startTiming() {
        // A start of 0 means no session is running; clearing the end makes an old end time unable
        // to count toward the new session.
        if (this.mStart == 0) {
            this.mStart = System.currentTimeMillis();
            this.mEnd = 0;
        }
    }

    public void endTiming() {
        // Each call overwrites the end, so the duration runs to the most recent call.
        this.mEnd = System.currentTimeMillis();
    }

    public long getDuration() {
        // Before endTiming this is zero or negative. For example, start 1000 with end 0 gives
        // -1000.
        return this.mEnd - this.mStart;
    }

    public String getAid() {
        return this.mAid;
    }

    public int getCardGroupId() {
        return this.mCardGroupId;
    }

    /**
     * The card the caller named, if any.
     */
    public String getCardAid() {
        return this.mAid;
    }

    /**
     * Opened by a reader's RF field.
     */
    public boolean isRfEventSource() {
        // True only when the event source is "key_rf_on".
        return isKeyRfOn();
    }

    /**
     * Opened by an event the NFC service reported (RF on, smart card selection, a transaction).
     */
    public boolean isNfcEventSource() {
        // Matches on the type string's prefix; a null type is never an NFC event.
        return this.mEventSourceType != null && this.mEventSourceType.startsWith("com.miui.nfc.action.");
    }

    /**
     * A reader's field or an NFC event that names the card to use.
     */
    public boolean isSpecifiedRfCardMode() {
        return (isRfEventSource() || isNfcEventSource()) && hasAid();
    }

    /**
     * A caller (a shortcut, another app) named the card to show.
     */
    public boolean isSpecifiedCardMode() {
        return hasAid();
    }

    /**
     * The transit-card shortcut: transit cards only.
     */
    public boolean isTransCardMode() {
        return isTransCardShortcut();
    }

    /**
     * The caller asked for one known group of cards.
     */
    public boolean isCardGroupMode() {
        return isKnownCardGroup();
    }

    public String getCardGroupTypeName(CardGroupType type) {
        // Checked in order: a non-empty AID gives "specific", then the given type's name, then the
        // transit-card shortcut, then "all". For example, with no AID, a null type and source
        // "shortcut_of_trans_card", the result is the TRANSCARD name.
        return !TextUtils.isEmpty(this.mAid) ? "specific" : type != null ? type.name() : isTransCardShortcut() ? CardGroupType.TRANSCARD.name() : "all";
    }

    public int describeContents() {
        return 0;
    }

    public String getEventSource() {
        return this.mEventSource;
    }

    public String getPackageName() {
        return this.mPackageName;
    }

    public String getEventSourceCategory() {
        // For example, "volume_down" returns itself. An unlisted source such as
        // "shortcut_of_trans_card" returns "caller_app" when a package name is set, and "none"
        // otherwise.
        if (knownEventSources.contains(this.mEventSource)) {
            return this.mEventSource;
        }
        return !TextUtils.isEmpty(this.mPackageName) ? "caller_app" : "none";
    }

    public boolean isDebugModeEnabled() {
        return this.mHasOpenDebugMode;
    }

    public boolean isAutoFinish() {
        return this.mAutoFinish;
    }

    public boolean isKnownCardGroup() {
        // A group counts as known when CardGroupType.newInstance returns non-null for the stored
        // ID.
        return CardGroupType.newInstance(this.mCardGroupId) != null;
    }

    public boolean isDoubleClickPower() {
        return TextUtils.equals(this.mEventSource, "double_click_power");
    }

    // True when the page state differs from the previous request and the event is not a system NFC action.
    public boolean isEventChanged() {
        // The two NFC action types always give false, and so does a change from "key_rf_on" to
        // "double_click_power". Otherwise the result is true unless AID, group and source all
        // equal their previous values. For example, AID "A", group 2 and source "volume_down" set
        // twice gives false, but changing the group to 3 gives true.
        return (TextUtils.equals(this.mEventSourceType, "com.miui.nfc.action.SMART_SELECT_CARD") || TextUtils.equals(this.mEventSourceType, "com.miui.nfc.action.TRANSACTION")) ? false : (TextUtils.equals(this.mLastEventSource, "key_rf_on") && TextUtils.equals(this.mEventSource, "double_click_power")) ? false : (TextUtils.equals(this.mLastAid, this.mAid) && this.mLastGroupId == this.mCardGroupId && TextUtils.equals(this.mLastEventSource, this.mEventSource)) ? false : true;
    }

    public String toString() {
        return "SwitchCardPageMode{mEventSource='" + this.mEventSource + '\'' + ", mEventSourceType='" + this.mEventSourceType + '\'' + ", mAid='" + this.mAid + '\'' + ", mCardGroupId=" + this.mCardGroupId + ", mPackageName='" + this.mPackageName + '\'' + ", mHasOpenDebugMode=" + this.mHasOpenDebugMode + ", mStart=" + this.mStart + ", mEnd=" + this.mEnd + ", mAutoFinish=" + this.mAutoFinish + ", mLastAid='" + this.mLastAid + '\'' + ", mLastGroupId=" + this.mLastGroupId + ", mLastEventSource='" + this.mLastEventSource + '\'' + '}';
    }

    /**
     * The field order must match the parcel constructor; the previous AID, group and source are
     * not written.
     */
    public void writeToParcel(Parcel dest, int flags) {
        int i;
        byte b = (byte) 1;
        dest.writeString(this.mEventSource);
        dest.writeString(this.mAid);
        dest.writeInt(this.mCardGroupId);
        dest.writeString(this.mPackageName);
        if (this.mHasOpenDebugMode) {
            i = 1;
        } else {
            i = 0;
        }
        // The debug flag and auto-finish are each written as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) i);
        dest.writeLong(this.mStart);
        dest.writeLong(this.mEnd);
        if (!this.mAutoFinish) {
            b = (byte) 0;
        }
        dest.writeByte(b);
        dest.writeString(this.mEventSourceType);
    }

    public boolean isIslandNotificationEvent() {
        return TextUtils.equals(this.mEventSource, "island_notification");
    }
}
