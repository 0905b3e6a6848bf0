/*
 * Shows either a list of provinces or the cities of one province, taken from the fragment
 * arguments, and reports the user's pick through cityListener. onViewCreated picks the mode, and a
 * non-empty city list wins over provinces. setupCityList then fills a CityChooserAdapter and
 * routes row clicks to onCityItemClick. A province pick goes straight to the listener. A city pick
 * is first saved through cityModel, then waits for NFC through NfcEnableWaiter before the listener
 * gets it.
 */
package com.miui.dalmedor.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ProvinceEntity;
import com.miui.dalmedor.model.CityModel;
import com.miui.dalmedor.model.ModelBase;
import com.miui.dalmedor.util.NfcEnableWaiter;
import com.miui.dalmedor.util.ViewUtils;

import java.util.ArrayList;

import network.ResultCallback;
import decoration.DividerDecoration;

public class ChooseCityFragment extends BaseCardFragment<CardInfo> {
    /**
     * Mode values stored in choiceType; they decide which list is built and which branch handles a
     * click.
     */
    private static final int TYPE_PROVINCE = 0;
    private static final int TYPE_CITY = 1;

    private int choiceType;
    private ArrayList<ProvinceEntity> provinces;
    /**
     * Once a mode is chosen in onViewCreated, the list for the other mode is set to null, so only
     * one of provinces and cities holds data.
     */
    private ArrayList<ProvinceEntity.CityEntity> cities;
    private CityModel cityModel;
    /**
     * In province mode this is the current city found among the provinces, and its name is marked
     * in the list; in city mode it is null.
     */
    private ProvinceEntity.CityEntity selectedCity;
    /**
     * Receives the final pick; it is cleared in onDetach.
     */
    public OnCityChosenListener cityListener;
    private NfcEnableWaiter nfcHelper;

    /**
     * The adapter position is turned into a data index first, and a negative index is ignored. The
     * size checks keep the index inside the list of the current mode, so a stray position does
     * nothing.
     */
    private void onCityItemClick(CityChooserAdapter adapter, int pos) {
        pos = adapter.toDataIndex(pos);
        if (pos < 0) {
            return;
        }

        if (choiceType == TYPE_PROVINCE && pos < provinces.size()) {
            cityListener.onChosen(provinces.get(pos), null);
        } else if (choiceType == TYPE_CITY && pos < cities.size()) {
            chooseCity(cities.get(pos));
        }
    }

    /**
     * Progress is made non-cancelable and stays up through the save and the NFC wait. It is hidden
     * on save failure, on NFC enabled, or on NFC timeout.
     */
    private void chooseCity(final ProvinceEntity.CityEntity cityEntity) {
        setProgressCancelable(false);
        showProgress();
        cityModel.setCity(cityEntity, new ResultCallback<ProvinceEntity.CityEntity>() {
            @Override
            public void onFailed(int errorCode, String errorDes, ProvinceEntity.CityEntity city) {
                hideProgress();
                // Error code 31 gets its own fixed message; any other error shows the returned
                // description, or a generic message when that description is empty.
                if (errorCode == 31) {
                    ViewUtils.showToast(mAppContext, getString(R.string.nextpay_choose_city_get_failed));
                } else {
                    ViewUtils.showToast(mAppContext,
                            TextUtils.isEmpty(errorDes) ? getString(R.string.error_common) : errorDes);
                }
            }

            @Override
            public void onSuccess(ProvinceEntity.CityEntity city) {
                // Created lazily and reused for later picks; onDestroy cancels any wait still
                // pending.
                if (nfcHelper == null) {
                    nfcHelper = new NfcEnableWaiter();
                }
                nfcHelper.waitForNfc(mAppContext, new NfcEnableWaiter.NfcWaitCallback() {
                    @Override
                    public void onEnabled() {
                        hideProgress();
                        // Passes the clicked cityEntity, not the city handed to onSuccess; the
                        // province slot is null for a city pick.
                        cityListener.onChosen(null, cityEntity);
                    }

                    @Override
                    public void onTimeout() {
                        hideProgress();
                        ViewUtils.showToast(mAppContext, getString(R.string.error_nfc_message));
                    }
                });
            }
        });
    }

    /**
     * Rows are added in list order, so the adapter's data index equals the index into provinces or
     * cities that onCityItemClick uses. Province rows show an arrow and mark the current city;
     * city rows show titles only.
     */
    private void setupCityList() {
        CityChooserAdapter adapter = new CityChooserAdapter(getContext());
        if (choiceType == TYPE_PROVINCE) {
            adapter.setArrowVisible(true);
            if (selectedCity != null) {
                adapter.setCurrentCity(selectedCity.getCity());
            } else {
                adapter.setCurrentCity(null);
            }
            for (ProvinceEntity province: provinces) {
                adapter.addCity(province.getProvince());
            }
        } else if (choiceType == TYPE_CITY) {
            adapter.setArrowVisible(false);
            adapter.showTitleOnly();
            for (ProvinceEntity.CityEntity city: cities) {
                adapter.addCity(city.getCity());
            }
        }
        initRecyclerView(adapter);
    }

    private void initRecyclerView(CityChooserAdapter adapter) {
        // Needs the fragment view to exist, so this is reached only from onViewCreated.
        RecyclerView recyclerView = getView().findViewById(R.id.choose_city_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerDecoration(mActivity));
        adapter.refresh();
        // The lambda keeps this adapter so that click positions are mapped back through its
        // toDataIndex.
        adapter.setItemClickListener(pos -> onCityItemClick(adapter, pos));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The province branch of onViewCreated calls findCurrentCity on this model.
        cityModel = ModelBase.createInstance(mAppContext, CityModel.class);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choose_city, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Both keys are read. If the city list has entries it wins; otherwise a non-empty
            // province list is used.
            cities = bundle.getParcelableArrayList("ChoiceCityResponse.CityEntity");
            provinces = bundle.getParcelableArrayList("ChoiceCityResponse.ProvinceEntity");
            if (cities != null && !cities.isEmpty()) {
                choiceType = TYPE_CITY;
                provinces = null;
                selectedCity = null;
            } else if (provinces != null && !provinces.isEmpty()) {
                choiceType = TYPE_PROVINCE;
                cities = null;
                selectedCity = cityModel.findCurrentCity(provinces);
            }
            setupCityList();
        } else {
            // Without arguments there is nothing to show, so the hosting activity is closed.
            finishActivity();
        }
    }

    protected boolean hasBackButton() {
        return true;
    }

    @Override
    public void onDestroy() {
        // Both are null-checked because either may never have been created: the model if
        // onPostCreate did not run, the waiter if no city save ever succeeded.
        if (cityModel != null) {
            cityModel.release();
        }
        if (nfcHelper != null) {
            nfcHelper.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        cityListener = null;
    }

    /**
     * province is non-null only for a province-mode pick; city is non-null only after the save
     * succeeded and NFC was enabled.
     */
    public interface OnCityChosenListener {
        void onChosen(@Nullable ProvinceEntity province, @Nullable ProvinceEntity.CityEntity city);
    }
}
