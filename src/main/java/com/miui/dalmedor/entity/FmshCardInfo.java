package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A transit card whose applet is served by the FMSH card service instead of the wallet's own TSM.
 */
public class FmshCardInfo extends PayableCardInfo {
    public static final Parcelable.Creator<FmshCardInfo> CREATOR = new Parcelable.Creator<FmshCardInfo>() {
        @Override
        public FmshCardInfo createFromParcel(Parcel source) {
            return new FmshCardInfo(source);
        }

        @Override
        public FmshCardInfo[] newArray(int size) {
            return new FmshCardInfo[size];
        }
    };

    public FmshCardInfo(String cardType) {
        super(cardType);
    }

    protected FmshCardInfo(Parcel in) {
        super(in);
    }
}
