package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.dalmedor.util.ViewUtil;

/**
 * Hosts the coupon picker: the caller hands the coupons under "coupon_list" and gets the chosen
 * one back under "coupon".
 */
public class CouponActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            CouponSelectFragment fragment = new CouponSelectFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtil.replaceContentFragment(this, fragment, false);
        }
    }
}
