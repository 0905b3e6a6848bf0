/*
 * Hosts the access card list fragment. onCreate sets the window up, records tracking properties
 * with the source channel, and adds the list fragment with the intent extras on a fresh start or
 * finds the restored one. New intents are passed on to that fragment.
 */
package com.miui.dalmedor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.util.ViewUtils;

import tracking.OneTrackHelper;

/**
 * 显示门卡列表页。
 */
public class MifareCardListActivity extends BaseActivity {
    private MifareCardListFragment cardListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.setupWindow(this);
        Bundle extras = getIntent().getExtras();
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_productName", "\u95e8\u5361")
                .putParam("tsm_channel", extras == null || TextUtils.isEmpty(extras.getString("extra_source_channel")) ? "wallet" : extras.getString("extra_source_channel"));
        OneTrackHelper.setCommonProperties(eventParams);
        // After recreation the restored fragment is looked up rather than added again, so no
        // duplicate is added.
        if (savedInstanceState == null) {
            cardListFragment = new MifareCardListFragment();
            cardListFragment.setArguments(extras);
            ViewUtils.addFragment(this, cardListFragment, false);
        } else {
            cardListFragment = (MifareCardListFragment) ViewUtils.findFragment(this, MifareCardListFragment.class);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Null only if no restored fragment was found, in which case the new intent is dropped.
        if (cardListFragment != null) {
            cardListFragment.onNewIntent(intent);
        }
    }
}
