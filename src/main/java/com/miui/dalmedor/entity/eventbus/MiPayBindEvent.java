package com.miui.dalmedor.entity.eventbus;

/**
 * Posted when a bank card was bound; showList asks the entrance to show the card list.
 */
public class MiPayBindEvent {
    private final boolean mShowList;

    public MiPayBindEvent(boolean showList) {
        mShowList = showList;
    }

    public boolean isShowList() {
        return mShowList;
    }
}
