package com.miui.dalmedor.ui;

import android.os.Bundle;
import androidx.fragment.app.Fragment;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts the recharge screen of the card the intent's extras carry, handing it the extras as its
 * arguments: TransferInFragment for a card that moves in from the cloud (it has a transfer-in
 * order), CardRechargeFragment for any other.
 */
public class RechargeActivity extends BaseActivity {
    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            CardInfo card = extras == null ? null : extras.getParcelable("card_info");
            fragment = card != null && card.canTransferIn() ? new TransferInFragment() : new CardRechargeFragment();
            fragment.setArguments(extras);
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }
}
