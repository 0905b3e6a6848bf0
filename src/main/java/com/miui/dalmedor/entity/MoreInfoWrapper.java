/*
 * Holds a mark drawable with a description and a sub-description, plus an integer flag that the
 * constructor stores as mType and that isAutoRecharge compares against FLAG_AUTO_RECHARGE.
 */
package com.miui.dalmedor.entity;

import android.graphics.drawable.Drawable;

public class MoreInfoWrapper {
    public static final int FLAG_AUTO_RECHARGE = 1;
    private Drawable mMarkDrawable;
    private String mDesc;
    private String mSubDesc;
    private int mType;

    public MoreInfoWrapper(Drawable drawable, String desc, String subDesc, int flag) {
        this.mMarkDrawable = drawable;
        this.mDesc = desc;
        this.mSubDesc = subDesc;
        // The flag is kept as the type, so any value other than 1 leaves isAutoRecharge false.
        this.mType = flag;
    }

    public String getDesc() {
        return this.mDesc;
    }

    public Drawable getMarkDrawable() {
        return this.mMarkDrawable;
    }

    public String getSubDesc() {
        return this.mSubDesc;
    }

    /**
     * Equality test, not a bit test: true only when the flag passed in was exactly
     * FLAG_AUTO_RECHARGE.
     */
    public boolean isAutoRecharge() {
        return this.mType == FLAG_AUTO_RECHARGE;
    }
}
