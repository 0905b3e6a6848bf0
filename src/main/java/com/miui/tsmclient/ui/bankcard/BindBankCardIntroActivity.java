package com.miui.tsmclient.ui.bankcard;

import android.os.Bundle;

import com.miui.dalmedor.entity.eventbus.BindBankCardIntroEvent;

import de.greenrobot.event.EventBus;

import miui.app.Activity;

/**
 * Shows the binding progress (BindBankCardIntroFragment) while a bank card is being bound. The
 * binding page closes it by posting a BindBankCardIntroEvent that asks for dismissal, sticky, so
 * a dismissal posted before this page registers still closes it.
 */
public class BindBankCardIntroActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new BindBankCardIntroFragment())
                    .commit();
        }
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEventMainThread(BindBankCardIntroEvent event) {
        if (event.dismiss()) {
            EventBus.getDefault().removeStickyEvent(event);
            finish();
        }
    }
}
