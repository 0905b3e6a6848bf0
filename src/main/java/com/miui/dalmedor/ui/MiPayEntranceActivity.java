/*
 * Hosts the Mi Pay entry screen, switching between the card list fragment and the bank card bind
 * fragment. onCreate sets common tracking properties, registers on EventBus and shows the list
 * first. A MiPayBindEvent received on the main thread then decides which fragment to show, and
 * onDestroy unregisters from EventBus and ends any stored subscription.
 */
package com.miui.dalmedor.ui;

import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.entity.eventbus.MiPayBindEvent;
import com.miui.dalmedor.util.ViewUtils;

import de.greenrobot.event.EventBus;

import tracking.OneTrackHelper;
import rx.Subscription;

public class MiPayEntranceActivity extends BaseActivity {
    private MiPayCardListFragment listFragment;
    private MiPayBankCardFragment bindFragment;
    protected Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_productName", "Mi Pay")
                .putParam("tsm_channel", extras == null || TextUtils.isEmpty(extras.getString("extra_source_channel")) ? "wallet" : extras.getString("extra_source_channel"));
        OneTrackHelper.setCommonProperties(eventParams);
        // Registration here pairs with unregister in onDestroy; without it onEventMainThread would
        // never be called.
        EventBus.getDefault().register(this);
        showListFragment();
    }

    private void showListFragment() {
        listFragment = (MiPayCardListFragment) ViewUtils.findFragment(this, MiPayCardListFragment.class);
        // An existing list fragment, such as one restored after recreation, is reused so no
        // duplicate is added.
        if (listFragment != null) {
            return;
        }
        listFragment = new MiPayCardListFragment();
        listFragment.setArguments(getIntent().getExtras());
        ViewUtils.addFragment(this, listFragment, false);
        // Only one of the two fragment fields is kept at a time; showing one clears the other.
        bindFragment = null;
    }

    public void showBindFragment() {
        bindFragment = (MiPayBankCardFragment) ViewUtils.findFragment(this, MiPayBankCardFragment.class);
        if (bindFragment != null) {
            return;
        }
        bindFragment = new MiPayBankCardFragment();
        bindFragment.setArguments(getIntent().getExtras());
        ViewUtils.addFragment(this, bindFragment, false);
        listFragment = null;
    }

    @Override
    protected void onDestroy() {
        Subscription subscription = this.subscription;
        if (subscription != null) {
            subscription.unsubscribe();
        }

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEventMainThread(MiPayBindEvent event) {
        if (event == null) {
            return;
        }
        // Events that arrive while the activity is finishing are ignored, so no fragment is added
        // during teardown.
        if (isFinishing()) {
            return;
        }
        if (event.isShowList()) {
            showListFragment();
        } else {
            showBindFragment();
        }
    }
}
