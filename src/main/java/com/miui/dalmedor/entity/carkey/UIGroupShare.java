/*
 * The counterpart of UIGroupMy: a constant IUICarKeyInfo entry whose only true flag is
 * isGroupFirstShare, carrying no art, name or extra.
 */
package com.miui.dalmedor.entity.carkey;

import android.os.Bundle;

public class UIGroupShare implements IUICarKeyInfo {
    @Override
    public boolean isGroupFirstMy() {
        return false;
    }

    @Override
    public boolean isGroupFirstShare() {
        return true;
    }

    @Override
    public int getOrder() {
        // Constant 1, against 5 in UIGroupMy.
        return 1;
    }

    @Override
    public String getArt() {
        // getArt, getName and getExtra all return null here, so callers must check for null before
        // using them.
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public Bundle getExtra() {
        return null;
    }

    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isTraditional() {
        return false;
    }

    @Override
    public boolean isCCC() {
        return false;
    }
}
