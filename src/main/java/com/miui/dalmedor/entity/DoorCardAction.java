package com.miui.dalmedor.entity;

import android.os.Bundle;

/**
 * What a door-card screen was opened to do, from its arguments: the door card type
 * ("key_mifare_card_type") decides whether a physical card is read first (a copy, types 0 and 3)
 * or the card is issued straight away; "key_issue_completed_action" says what follows the issue.
 */
public class DoorCardAction {
    public static final int ISSUE_COMPLETED_ACTION_DEFAULT = 0;
    public static final int ISSUE_COMPLETED_ACTION_FINISH = 1;

    private final int mDoorCardType;
    private final int mIssueCompletedAction;

    public DoorCardAction(Bundle args) {
        mDoorCardType = args == null ? 0 : args.getInt("key_mifare_card_type", 0);
        mIssueCompletedAction = args == null ? ISSUE_COMPLETED_ACTION_DEFAULT
                : args.getInt("key_issue_completed_action", ISSUE_COMPLETED_ACTION_DEFAULT);
    }

    public int getDoorCardType() {
        return mDoorCardType;
    }

    public int getIssueCompletedAction() {
        return mIssueCompletedAction;
    }

    public boolean isIssueCompletedActionFinish() {
        return mIssueCompletedAction == ISSUE_COMPLETED_ACTION_FINISH;
    }

    /** The card is copied from a physical card, which is read first. */
    public boolean isReadCardMode() {
        return mDoorCardType == 0 || mDoorCardType == 3;
    }

    /** The card is issued without reading a physical card. */
    public boolean isIssueCardMode() {
        return !isReadCardMode();
    }
}
