package com.miui.dalmedor.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.miui.tsmclient.ui.ReturnCardAccountUpdateFragment;
import com.miui.dalmedor.util.ViewUtils;

/**
 * The refund account of a card return, handing the intent's extras to its fragment as arguments:
 * the return page (which sends its refund channel) gets the account back from
 * ReturnCardAccountUpdateFragment; the card's more settings (which send the announcements) get
 * ReturnCardAccountFragment, which returns the card itself.
 */
public class ReturnCardAccountUpdateActivity extends BaseActivity {
    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean forReturnPage = getIntent().hasExtra("refundChannelInfo");
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = forReturnPage ? new ReturnCardAccountUpdateFragment() : new ReturnCardAccountFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = ViewUtils.findFragmentByClass(this,
                    forReturnPage ? ReturnCardAccountUpdateFragment.class : ReturnCardAccountFragment.class);
        }
    }
}
