/*
 * Parcelable holder for a list of InAppPromotionData plus the selected entry and its index.
 * setPromotionList replaces the list and selects index 0, while setPromotion moves the selection
 * within the current list. writeToParcel and the Parcel constructor carry all three fields.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class MiPayPromotionList implements Parcelable {
    public static final Creator<MiPayPromotionList> CREATOR = new Creator<MiPayPromotionList>() {
        public MiPayPromotionList createFromParcel(Parcel parcel) {
            return new MiPayPromotionList(parcel);
        }

        public MiPayPromotionList[] newArray(int size) {
            return new MiPayPromotionList[size];
        }
    };
    private InAppPromotionData mPromotionData;
    private List<InAppPromotionData> mPromotionList;
    /**
     * Stays 0 and mPromotionData stays null until a non-empty list is set.
     */
    private int mPromotionPosition;

    public int describeContents() {
        return 0;
    }

    public InAppPromotionData getPromotion() {
        return this.mPromotionData;
    }

    public List<InAppPromotionData> getPromotionList() {
        return this.mPromotionList;
    }

    public int getPromotionPosition() {
        return this.mPromotionPosition;
    }

    public void setPromotion(int position) {
        List<InAppPromotionData> list;
        // Ignores indices outside the list: with three items, position 2 selects the last one,
        // while -1 or 3 leave the selection unchanged. A null list also leaves it unchanged.
        if (position > -1 && (list = this.mPromotionList) != null && position < list.size()) {
            this.mPromotionPosition = position;
            this.mPromotionData = this.mPromotionList.get(position);
        }
    }

    public void setPromotionList(List<InAppPromotionData> list) {
        // A null or empty list is ignored, so the previous list and selection remain.
        if (list != null && !list.isEmpty()) {
            this.mPromotionList = list;
            this.mPromotionPosition = 0;
            this.mPromotionData = this.mPromotionList.get(0);
        }
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match the Parcel constructor: the list first, then the selected
        // promotion, then its position.
        parcel.writeTypedList(this.mPromotionList);
        parcel.writeParcelable(this.mPromotionData, flags);
        parcel.writeInt(this.mPromotionPosition);
    }

    public MiPayPromotionList() {
    }

    protected MiPayPromotionList(Parcel parcel) {
        this.mPromotionList = parcel.createTypedArrayList(InAppPromotionData.CREATOR);
        // The selection is read as its own object, so after unparceling it is a separate instance
        // from the list element at mPromotionPosition.
        this.mPromotionData = (InAppPromotionData) parcel.readParcelable(InAppPromotionData.class.getClassLoader());
        this.mPromotionPosition = parcel.readInt();
    }
}
