package com.miui.dalmedor.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.miui.dalmedor.entity.CardInfo;

/**
 * Issues one kind of card from the screen it is attached to: it builds the issue parameters,
 * says whether the issue starts by itself, and shows the outcome on the screen.
 */
public abstract class Issuer<T extends CardInfo> {
    /** The screen an issuer works in. */
    public interface Host {
        Handler getHandler();

        Activity getActivity();

        void finish();
    }

    protected Host mFragment;
    protected T mCardInfo;
    protected Bundle mExtras;

    public void attach(Host fragment, T cardInfo, Bundle extras) {
        mFragment = fragment;
        mCardInfo = cardInfo;
        mExtras = extras == null ? new Bundle() : extras;
    }

    /** Shows the issue's outcome on the screen. */
    public abstract void postIssue(boolean success, int resultCode, String resultMessage);

    /** The parameters the issue sends with the card. */
    protected abstract Bundle buildIssueParams();

    /** Whether the issue starts as soon as the screen is ready. */
    public abstract boolean shouldAutoIssue();

    /** The result of the step the screen ran before the issue. */
    public abstract void onPreIssueFinished(Intent intent);
}
