/*
 * Card issuing page that adds a city id to the issue request, found from the device location. When
 * the card has not been issued it asks for a location, and the first accurate fix sends one city
 * lookup request. The result is parsed into cityId, which addIssueExtras reads when the issue
 * extras are built; until then, or if parsing fails, the default city id is used. The pending
 * lookup is cancelled when the fragment is destroyed.
 */
package com.miui.dalmedor.ui;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.MyPositionInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.util.LocationHelper;
import com.miui.dalmedor.util.Logger;
import com.miui.tsmclient.ui.IssueCardFragment;
import com.miui.dalmedor.util.ViewUtil;

import network.RequestManager;
import network.ResultCallback;

import tsm.request.MyPositionRequest;

public class PayableCardRechargeFragment extends IssueCardFragment<PayableCardInfo> {
    private MyPositionRequest cityRequest;
    private MyPositionInfo myPosition;
    /**
     * Default city used until a lookup yields a numeric city id.
     */
    private int cityId = 5200;
    /**
     * Makes sure only the first accurate fix starts a lookup, even though updates may keep
     * arriving.
     */
    private boolean locationHandled;

    @Override
    protected void bindViews(View view, Bundle savedInstanceState) {
        super.bindViews(view, savedInstanceState);
        setupTitle();
        // Location is requested only for a card not yet issued.
        if (!mCardInfo.mHasIssue) {
            LocationHelper.getInstance(mAppContext).requestLocation(locationCallback, 0L);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a lookup still in flight so that its callback does not run after destroy.
        if (cityRequest != null) {
            RequestManager.getInstance(mAppContext).cancelRequest(cityRequest);
            cityRequest = null;
        }
        super.onDestroy();
    }

    private void addRequestParams(Bundle data) {
        if (data == null) {
            data = new Bundle();
        }
        // Writes the same city id as an int under cityId.
        data.putInt("cityId", cityId);
    }

    @Override
    protected void addIssueExtras(Bundle result) {
        if (result == null) {
            result = new Bundle();
        }
        // The id is read when the extras are built, so an unfinished lookup leaves the default,
        // for example "5200".
        result.putString("extra_city_id", String.valueOf(cityId));
        addRequestParams(result);
        super.addIssueExtras(result);
    }

    private void setupTitle() {
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            // Sets a title only when the action bar has none yet.
            if (TextUtils.isEmpty(actionBar.getTitle())) {
                actionBar.setTitle(R.string.trans_card_title);
            }
        }
    }

    private LocationHelper.LocationListener locationCallback = new LocationHelper.LocationListener() {
        @Override
        public void onTimeout() {
            Logger.info("LntRechargeFragment onLocationChangeTimeOut");
        }

        @Override
        public void onLocationChanged(Location location, boolean accurate) {
            // Fixes that are not accurate are ignored.
            if (accurate && !locationHandled) {
                locationHandled = true;
                requestCity(location);
            }
        }
    };

    private void parseCityId() {
        // Keeps the current cityId when no position is stored, the id is empty or it is not a
        // number, as with "abc".
        if (myPosition != null && !TextUtils.isEmpty(myPosition.getCityId())) {
            try {
                cityId = Integer.parseInt(myPosition.getCityId());
            } catch (NumberFormatException ex) {
                Logger.error("parse cityId failed!", ex);
            }
        }
    }

    private void requestCity(Location location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        cityRequest = new MyPositionRequest(new ResultCallback<MyPositionInfo>() {
            @Override
            public void onSuccess(MyPositionInfo result) {
                // The result is stored only while the fragment is active.
                if (isFragmentActive()) {
                    myPosition = result;
                    parseCityId();
                }
            }

            @Override
            public void onFailed(int errorCode, String errorDesc, MyPositionInfo result) {
                // On failure the new result is not stored; parsing reruns on whatever position was
                // already held.
                if (ViewUtil.isActivityAlive(PayableCardRechargeFragment.this)) {
                    Logger.debug(errorDesc);
                    parseCityId();
                }
            }
        }, latitude, longitude);
        RequestManager.getInstance(mAppContext).sendRequest(cityRequest);
    }
}
