package com.miui.dalmedor.ui;

import android.os.Bundle;

import com.miui.dalmedor.util.ViewUtils;

/**
 * Hosts CityChooseFragment (the city whose cards are recommended), handing it the intent's extras as its arguments.
 */
public class ChooseRecommendationCityActivity extends BaseActivity {
    private CityChooseFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start adds the fragment; on recreation the restored one is looked up.
        if (savedInstanceState == null) {
            fragment = new CityChooseFragment();
            fragment.setArguments(getIntent().getExtras());
            ViewUtils.replaceContentFragment(this, fragment, false);
        } else {
            fragment = (CityChooseFragment) ViewUtils.findFragmentByClass(this, CityChooseFragment.class);
        }
    }
}
