/*
 * A non-clickable header row in the car key product list. It holds a type and a string resource,
 * and resolves the resource through the stored Context on every getTitle call.
 */
package com.miui.dalmedor.entity.carkey;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.StringRes;

public class GroupTitle implements IUICarKeyProduct {
    private final Context mContext;
    private final int mType;
    @StringRes
    private int mTitleRes;

    public GroupTitle(Context context, int type, @StringRes int titleRes) {
        mContext = context;
        mType = type;
        mTitleRes = titleRes;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public Bundle getExtra() {
        return null;
    }

    @Override
    public String getId() {
        // The id is the resolved title text, so two headers with the same title resource share an
        // id.
        return getTitle();
    }

    @Override
    public String getLogo(Context context) {
        return null;
    }

    @Override
    public String getTitle() {
        return mContext.getString(mTitleRes);
    }

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public boolean isClickable() {
        return false;
    }
}
