package com.miui.tsmclient.ui.cache;

import android.os.Bundle;

import app.cardcache.CacheLoaderFragment;
import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts CacheLoaderFragment, handing it the intent's extras as its arguments.
 */
public class CacheLoaderActivity extends BaseActivity {
    private CacheLoaderFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new CacheLoaderFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (CacheLoaderFragment) ViewUtils.findFragmentByClass(this, CacheLoaderFragment.class);
        }
    }
}
