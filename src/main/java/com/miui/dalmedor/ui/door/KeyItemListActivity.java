/*
 * Hosts CarKeyAddedFragment, passing the launch intent's extras as the fragment's arguments on a
 * fresh start. After recreation, the restored fragment keeps those arguments and is looked up by
 * class instead.
 */
package com.miui.dalmedor.ui.door;

import android.os.Bundle;

import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.util.ViewUtil;

public class KeyItemListActivity extends BaseActivity {
    private CarKeyAddedFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtil.noOp(this);

        if (savedInstanceState == null) {
            fragment = new CarKeyAddedFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtil.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (CarKeyAddedFragment) ViewUtil.findFragmentByClass(this, CarKeyAddedFragment.class);
        }
    }
}
