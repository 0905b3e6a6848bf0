package com.miui.dalmedor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.miui.dalmedor.R;
import com.miui.dalmedor.util.ViewUtils;

/**
 * The card holder: shows the card-holder fragment whose class name comes in the "fragment_name"
 * extra (the card package when none is named). Its fragments switch the page through showFragment.
 */
public class CardHolderEntranceActivity extends BaseActivity {
    private Fragment fragment;

    @NonNull
    public static Intent createIntent(Context context, Class<? extends Fragment> fragmentClass) {
        Intent intent = new Intent(context, CardHolderEntranceActivity.class);
        intent.putExtra("fragment_name", fragmentClass.getName());
        return intent;
    }

    @NonNull
    public static Intent getIntent(Context context, Class<? extends Fragment> fragmentClass) {
        return createIntent(context, fragmentClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.card_holder_entrance);
        }
        String fragmentName = getIntent().getStringExtra("fragment_name");
        if (fragmentName == null) {
            fragmentName = CardPackageFragment.class.getName();
        }
        // A fresh start adds the named fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            Fragment named = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), fragmentName);
            named.setArguments(getIntent().getExtras());
            showFragment(named);
        } else {
            fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    public void showFragment(Fragment f) {
        fragment = f;
        ViewUtils.replaceContentFragment(this, f, false);
    }
}
