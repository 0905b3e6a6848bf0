/*
 * A placeholder list entry for when there are no car keys. isEmpty is true, the order is -1, and
 * the extra, art and name are all null, so callers should check isEmpty before reading them.
 */
package com.miui.dalmedor.entity.carkey;

import android.os.Bundle;

public class UIEmptyCarKeyInfo implements IUICarKeyInfo {
    @Override
    public int getOrder() {
        return -1;
    }

    @Override
    public Bundle getExtra() {
        return null;
    }

    @Override
    public String getArt() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean isCCC() {
        return false;
    }

    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public boolean isTraditional() {
        return false;
    }
}
