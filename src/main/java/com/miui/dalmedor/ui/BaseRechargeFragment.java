package com.miui.dalmedor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Base of the pages that top up or set up the recharge of a transit card. The card comes as the
 * "card_info" argument; once the page's view exists it is read again from the server, and
 * onDataLoaded tells the page that the card it holds is the fresh one.
 */
public class BaseRechargeFragment<T extends PayableCardInfo> extends BaseCardFragment3<T> {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mCardInfo != null) {
            submitCurrentCard();
        }
    }

    /**
     * The card read from the server replaces mCardInfo before this runs; only an accepted card
     * counts as loaded.
     */
    @Override
    protected void onCardReadyChanged(boolean ready) {
        super.onCardReadyChanged(ready);
        if (ready) {
            onDataLoaded(true);
        }
    }

    /** The card data is in place; refresh is true when it was read again from the server. */
    protected void onDataLoaded(boolean refresh) {
    }

    /** The page cannot work with the card it was given: it says so and closes as cancelled. */
    protected void exitWithError() {
        ViewUtils.showToast(mAppContext, getString(R.string.error_common));
        setResultCode(Activity.RESULT_CANCELED);
        finishActivity();
    }
}
