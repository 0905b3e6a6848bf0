/*
 * Shows MorePhoneCardsFragment with the launch intent's extras as its arguments. Each creation
 * also sends a screen event with screen name "myCard".
 */
package com.miui.dalmedor.ui.account;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

import tracking.OneTrackHelper;

import transit.cards.ui.MorePhoneCardsFragment;

public class AccountTransitCardListActivity extends BaseActivity {
    private MorePhoneCardsFragment fragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new MorePhoneCardsFragment();
        fragment.setArguments(getIntent().getExtras());
        ViewUtils.replaceContentFragment(this, fragment, false);
        // Screen-view tracking is sent on every onCreate, including after the activity is
        // recreated.
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_screenName", "myCard");
        OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
    }
}
