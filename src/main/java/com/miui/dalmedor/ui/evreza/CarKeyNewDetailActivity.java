package com.miui.dalmedor.ui.evreza;

import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts the detail page of the key in "card_info", handing it the intent's extras as its
 * arguments: a digital key's CarKeyDetailFragment, a BLE key's or a traditional key's own detail
 * page (rename and delete). Back goes to the fragment, which ends the flow with its own result.
 */
public class CarKeyNewDetailActivity extends BaseActivity {
    private ProgressFragment fragment;

    @Override
    public void onBackPressed() {
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = newDetailPage(getIntent().getParcelableExtra("card_info"));
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (ProgressFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    private static ProgressFragment newDetailPage(CardInfo cardInfo) {
        if (cardInfo != null && cardInfo.isBLECarKeyCard()) {
            return new carkey.detail.CarKeyDetailFragment();
        }
        if (cardInfo != null && cardInfo.isTraditionalCarKeyCard()) {
            return new app.carkey.detail.CarKeyDetailFragment();
        }
        return new CarKeyDetailFragment();
    }
}
