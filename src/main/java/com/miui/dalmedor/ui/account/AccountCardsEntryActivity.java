/*
 * Hosts a TransitCardsFragment as its content. It also offers a static helper that opens the
 * after-sale query web page for an order.
 */
package com.miui.dalmedor.ui.account;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.util.ViewUtils;

import miuix.appcompat.app.Fragment;

import transit.cards.ui.TransitCardsFragment;

public class AccountCardsEntryActivity extends BaseActivity {
    private ProgressFragment fragment;

    public static void openAfterSaleQuery(Fragment activity, String orderId) {
        // The order id is appended as given after "?orderId=". For example, "123" yields the built
        // base URL followed by "?orderId=123".
        NextPayNavigator.openWebPage(activity, NetworkUtils.buildUrl("api/web/afterSale/query/byOrderId") + "?orderId=" + orderId, "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntent().getStringExtra("account_cards_type");
        fragment = new TransitCardsFragment();
        ViewUtils.replaceContentFragment(this, fragment, false);
    }
}
