package com.miui.dalmedor.ui;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.miui.dalmedor.entity.ProvinceEntity;
import com.miui.dalmedor.util.ViewUtils;

import java.util.ArrayList;

/**
 * Picks the city whose transit configuration the phone uses: the "provinceList" extra is shown
 * first, a chosen province opens its cities, and a city set through ChooseCityFragment finishes
 * with RESULT_OK.
 */
public class ChooseCityActivity extends BaseActivity implements ChooseCityFragment.OnCityChosenListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            ArrayList<ProvinceEntity> provinces = getIntent().getParcelableArrayListExtra("provinceList");
            Bundle args = new Bundle();
            args.putParcelableArrayList("ChoiceCityResponse.ProvinceEntity", provinces);
            showChooser(args, false);
        } else {
            // Restored choosers report to this activity again.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ChooseCityFragment) {
                    ((ChooseCityFragment) fragment).cityListener = this;
                }
            }
        }
    }

    private void showChooser(Bundle args, boolean addToBackStack) {
        ChooseCityFragment fragment = new ChooseCityFragment();
        fragment.setArguments(args);
        fragment.cityListener = this;
        ViewUtils.replaceContentFragmentWithOptions(this, fragment, false, addToBackStack, false);
    }

    @Override
    public void onChosen(@Nullable ProvinceEntity province, @Nullable ProvinceEntity.CityEntity city) {
        if (city != null) {
            setResult(Activity.RESULT_OK, getIntent().putExtra("selected_city", city));
            finish();
        } else if (province != null) {
            Bundle args = new Bundle();
            args.putParcelableArrayList("ChoiceCityResponse.CityEntity", new ArrayList<>(province.getCities()));
            showChooser(args, true);
        }
    }
}
