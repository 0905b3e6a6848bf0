package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The electronic identity (eID) card on the secure element.
 */
public class EidCardInfo extends CardInfo {
    public static final Parcelable.Creator<EidCardInfo> CREATOR = new Parcelable.Creator<EidCardInfo>() {
        @Override
        public EidCardInfo createFromParcel(Parcel source) {
            return new EidCardInfo(source);
        }

        @Override
        public EidCardInfo[] newArray(int size) {
            return new EidCardInfo[size];
        }
    };

    public EidCardInfo() {
        super("EID", false);
        mCardGroupId = CardGroupType.EIDCARD.getId();
    }

    protected EidCardInfo(Parcel in) {
        super(in);
    }
}
