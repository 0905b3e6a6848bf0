/*
 * Carries one flag, read through dismiss() and fixed at construction because there is no setter.
 */
package com.miui.dalmedor.entity.eventbus;

public class BindBankCardIntroEvent {
    private boolean mDismiss;

    public BindBankCardIntroEvent(boolean dismiss) {
        mDismiss = dismiss;
    }

    public boolean dismiss() {
        return mDismiss;
    }

}
