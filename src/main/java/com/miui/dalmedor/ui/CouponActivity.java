package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts CouponSelectFragment: the coupons of a fee ("coupon_list") to choose from; the chosen one
 * comes back as "coupon".
 */
public class CouponActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself.
        if (null == savedInstanceState) {
            CouponSelectFragment fragment = new CouponSelectFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        }
    }
}
