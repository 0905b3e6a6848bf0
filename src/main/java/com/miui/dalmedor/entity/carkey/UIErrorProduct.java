/*
 * Product list entry that only shows an error or notice text; it has no title, logo or extras, and
 * its id and type are placeholders.
 */
package com.miui.dalmedor.entity.carkey;

import android.content.Context;
import android.os.Bundle;

public class UIErrorProduct implements IUICarKeyProduct {
    private boolean isClickable;
    private String mDesc;

    /**
     * This constructor leaves isClickable at false.
     */
    public UIErrorProduct(String errorMsg) {
        this.mDesc = errorMsg;
    }

    public UIErrorProduct(String errorMsg, boolean isClickable) {
        this.mDesc = errorMsg;
        this.isClickable = isClickable;
    }

    public String getDescription() {
        return this.mDesc;
    }

    public Bundle getExtra() {
        return null;
    }

    public String getId() {
        // Returns the string "-1" for every error entry, matching the -1 returned by getType.
        return String.valueOf(-1);
    }

    public String getLogo(Context context) {
        return null;
    }

    public String getTitle() {
        return null;
    }

    public int getType() {
        return -1;
    }

    public boolean isClickable() {
        return this.isClickable;
    }
}
