/*
 * Chooses one of three bank-card binding fragments when first created, based on two boolean
 * extras. After recreation it finds out which of them the framework restored into the content
 * view. The kept references let NFC intents and menu selections be routed to whichever fragment is
 * active.
 */
package com.miui.dalmedor.ui.bankcard;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.bankcard2.BindBankCardCheckInfoFragment;
import app.bankcard2.BindBankCardFragment;
import app.bankcard2.Token2BindBankCardFragment;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

public class BindBankCardActivity extends BaseActivity {
    private BindBankCardCheckInfoFragment checkInfoFragment;
    private Token2BindBankCardFragment token2Fragment;
    private BindBankCardFragment bindFragment;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ViewUtils.noOp(this);
        Bundle extras;
        // Missing intent or extras both end as an empty bundle, so every getBoolean below reads
        // false.
        if (getIntent() == null) {
            extras = new Bundle();
        } else {
            extras = getIntent().getExtras();
        }
        // A null saved state means this is a fresh start; otherwise the restored fragment is
        // reused instead of adding another.
        if (bundle == null) {
            if (extras == null) {
                extras = new Bundle();
            }
            // Created on every fresh start, even when not shown, so that the plain bind fragment
            // can be given it as its result fragment.
            checkInfoFragment = new BindBankCardCheckInfoFragment();
            // The check-info flag wins over isSupportToken2. For example, with both true the
            // check-info fragment is shown.
            if (extras.getBoolean("is_need_bank_card_check_info_fragment")) {
                checkInfoFragment.setArguments(extras);
                ViewUtils.replaceContentFragment(this, checkInfoFragment, false);
            } else if (extras.getBoolean("isSupportToken2")) {
                token2Fragment = new Token2BindBankCardFragment();
                token2Fragment.setArguments(extras);
                ViewUtils.replaceContentFragment(this, token2Fragment, false);
            } else {
                bindFragment = new BindBankCardFragment();
                // The plain bind flow is always marked as not fast-bind, which writes into the
                // same extras bundle passed as its arguments.
                extras.putBoolean("extra_is_fast_bind_card", false);
                bindFragment.setResultFragment(checkInfoFragment);
                bindFragment.setArguments(extras);
                ViewUtils.replaceContentFragment(this, bindFragment, false);
            }
        } else {
            // After recreation the fields are empty, so they are refilled from the fragment now in
            // the content container.
            Fragment fragment = ViewUtils.getFragment(this, android.R.id.content);
            if (fragment instanceof BindBankCardCheckInfoFragment) {
                checkInfoFragment = (BindBankCardCheckInfoFragment) fragment;
            } else if (fragment instanceof Token2BindBankCardFragment) {
                token2Fragment = (Token2BindBankCardFragment) fragment;
            } else {
                // Any other fragment is cast as the plain bind fragment. A null lookup leaves
                // bindFragment null without an error.
                bindFragment = (BindBankCardFragment) fragment;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // NFC intents go to the bind fragment first, then to the token2 fragment; the check-info
        // fragment never receives them.
        if (bindFragment != null && bindFragment.isFragmentActive()) {
            bindFragment.handleNfcIntent(intent);
        } else if (token2Fragment != null && token2Fragment.isFragmentActive()) {
            token2Fragment.handleNfcIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The first active fragment, in the order bind, check-info, token2, handles the item and
        // its return value is used. Only when none is active does the activity handle it.
        if (bindFragment != null && bindFragment.isFragmentActive()) {
            return bindFragment.onOptionsItemSelected(item);
        } else if (checkInfoFragment != null && checkInfoFragment.isFragmentActive()) {
            return checkInfoFragment.onOptionsItemSelected(item);
        } else if (token2Fragment != null && token2Fragment.isFragmentActive()) {
            return token2Fragment.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }
}
