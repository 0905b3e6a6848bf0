/*
 * Shows a one-level list of either provinces or cities taken from the fragment arguments and
 * reports the user's pick to an OnFragmentInteractionListener. onViewCreated chooses city mode
 * when a non-empty city list is supplied and province mode otherwise, and updateAdapter fills a
 * ChooseCityAdapter to match. A province pick is reported at once. A city pick first goes through
 * ChooseCityModel.setCity under a non-cancelable loading dialog and then waits for NFC to restart
 * before it is reported. The model is created in doCreate and released in onDestroy.
 */
package com.miui.tsmclient.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.miui.tsmclient.R;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.ProvinceEntity;
import mvp.BaseModel;
import com.miui.tsmclient.model.ChooseCityModel;
import com.miui.dalmedor.util.UiUtils;
import com.miui.dalmedor.util.WaitingNfcRestartUtils;

import java.util.ArrayList;

public class ChooseCityFragment extends BaseFragment {
    private ArrayList<ProvinceEntity> mProvinces;
    private ArrayList<ProvinceEntity.CityEntity> mCities;
    /**
     * Argument keys for the parcelable lists read in onViewCreated.
     */
    public static final String PARAMETER_PROVINCES = "ChoiceCityResponse.ProvinceEntity";
    public static final String PARAMETER_CITIES = "ChoiceCityResponse.CityEntity";

    private static final int PROVINCE_MODE = 0;
    private static final int CITY_MODE = 1;
    private int mMode;

    private ChooseCityModel mChooseCityModel;
    /**
     * Receives the selection; it is cleared in onDetach, so callbacks after detach have no
     * listener.
     */
    public OnFragmentInteractionListener mListener;
    private ProvinceEntity.CityEntity mCurrentCity;

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        mChooseCityModel = BaseModel.create(mContext, ChooseCityModel.class);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mCities = bundle.getParcelableArrayList(PARAMETER_CITIES);
            mProvinces = bundle.getParcelableArrayList(PARAMETER_PROVINCES);

            // A non-empty city list takes priority over provinces, and the unused list is nulled
            // so that click handling only ever indexes the active one.
            if (mCities != null && !mCities.isEmpty()) {
                mMode = CITY_MODE;
                mProvinces = null;
                mCurrentCity = null;
            } else if (mProvinces != null && !mProvinces.isEmpty()) { // make sure one of the list is available
                mMode = PROVINCE_MODE;
                mCities = null;
                // In province mode the model works out the current city from the provinces, and
                // the adapter uses it to mark that entry.
                mCurrentCity = mChooseCityModel.getCurrentCity(mProvinces);
            }
            updateAdapter();
        } else {
            // Without arguments there is nothing to list, so the fragment closes itself.
            finish();
        }
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choose_city, container, false);
    }

    @Override
    public void onDestroy() {
        if (mChooseCityModel != null) {
            mChooseCityModel.release();
        }
        super.onDestroy();
    }

    private void updateAdapter() {
        ChooseCityAdapter adapter = new ChooseCityAdapter(getActivity());
        if (mMode == PROVINCE_MODE) {
            adapter.mIsShowArrowRight = true;
            if (mCurrentCity != null) {
                adapter.chooseProvinceModeWithCurrentCity(mCurrentCity.getCity());
            } else {
                adapter.chooseProvinceModeWithCurrentCity(null);
            }
            for (ProvinceEntity provinceEntity : mProvinces) {
                adapter.addItem(provinceEntity.getProvince());
            }

        } else if (mMode == CITY_MODE) {
            adapter.mIsShowArrowRight = false;
            adapter.chooseCityMode();
            for (ProvinceEntity.CityEntity city : mCities) {
                adapter.addItem(city.getCity());
            }
        }
        setupListViewWithAdapter(adapter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void setupListViewWithAdapter(final ChooseCityAdapter chooseCityAdapter) {
        ListView listView = (ListView) getView().findViewById(R.id.listView);
        listView.setDivider(null);
        listView.setAdapter(chooseCityAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter maps a list position to a data index; a negative result means the
                // tapped row matches no entry and the tap is ignored.
                int index = chooseCityAdapter.indexFromPosition(position);
                if (index < 0) {
                    return;
                }
                // The index is also checked against the active list before use.
                if (mMode == PROVINCE_MODE && index < mProvinces.size()) {
                    mListener.onItemSelected(mProvinces.get(index), null);
                } else if (mMode == CITY_MODE && index < mCities.size()) {
                    onCitySelected(mCities.get(index));
                }
            }
        });
    }

    private void onCitySelected(final ProvinceEntity.CityEntity city) {
        // The dialog cannot be dismissed while the city is being set, so the user cannot leave in
        // the middle of the request.
        setDialogCancelable(false);
        showDialog(R.string.loading);
        mChooseCityModel.setCity(city, new ResponseListener<ProvinceEntity.CityEntity>() {
            @Override
            public void onSuccess(ProvinceEntity.CityEntity result) {
                // After a successful set, the city is reported only once NFC has restarted. On
                // timeout the dialog closes, an error toast shows and nothing is reported.
                WaitingNfcRestartUtils.waitNfcRestart(mContext, new WaitingNfcRestartUtils.OnCheckNfcStateListener() {
                    @Override
                    public void onNfcRestartSuccess() {
                        dismissDialog();
                        mListener.onItemSelected(null, city);
                    }

                    @Override
                    public void onNfcCheckTimeOut() {
                        dismissDialog();
                        UiUtils.showToast(mContext, getString(R.string.error_nfc_message));
                    }
                });
            }

            @Override
            public void onFailed(int code, String message, ProvinceEntity.CityEntity data) {
                dismissDialog();
                // An empty failure message falls back to a generic error string.
                UiUtils.showToast(mContext, (TextUtils.isEmpty(message) ?
                        getString(R.string.error_common) : message));
            }
        });
    }

    /**
     * The shown calls pass a province with a null city in province mode, and a null province with
     * the city in city mode.
     */
    public interface OnFragmentInteractionListener {
        void onItemSelected(@Nullable ProvinceEntity province, @Nullable ProvinceEntity.CityEntity city);
    }
}
