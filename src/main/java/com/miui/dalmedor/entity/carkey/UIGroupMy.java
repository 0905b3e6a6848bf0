/*
 * A constant IUICarKeyInfo entry whose only true flag is isGroupFirstMy, with null art, name and
 * extra, so code reading a list of these can tell it apart from key entries by that flag.
 */
package com.miui.dalmedor.entity.carkey;

import android.os.Bundle;

public class UIGroupMy implements IUICarKeyInfo {
    @Override
    public int getOrder() {
        // Constant 5, against 1 in UIGroupShare; how the two rank depends on the code that reads
        // getOrder.
        return 5;
    }

    @Override
    public boolean isGroupFirstMy() {
        return true;
    }

    @Override
    public boolean isGroupFirstShare() {
        return false;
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
