// Stand-in for the AMap search SDK (com.amap.api.services): suggestions for typed text from the platform geocoder.
package com.amap.api.services.help;

import android.content.Context;
import android.location.Address;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;

import java.util.ArrayList;
import java.util.List;

/** Each place the geocoder finds for the text (city appended) becomes a tip; none is found without a geocoder. */
public class Inputtips {
    private static final int MAX_TIPS = 10;

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int resultCode);
    }

    private final Context mContext;
    private final InputtipsQuery mQuery;
    private InputtipsListener mListener;

    public Inputtips(Context context, InputtipsQuery query) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mQuery = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        mListener = listener;
    }

    public void requestInputtipsAsyn() {
        Places.run(() -> {
            String city = mQuery.getCity() == null ? "" : mQuery.getCity();
            List<Tip> tips = new ArrayList<>();
            for (Address address : Places.byName(mContext, mQuery.getKeyword() + (city.isEmpty() ? "" : " " + city), MAX_TIPS)) {
                String name = address.getFeatureName() != null ? address.getFeatureName() : mQuery.getKeyword();
                LatLonPoint point = address.hasLatitude() && address.hasLongitude()
                        ? new LatLonPoint(address.getLatitude(), address.getLongitude()) : null;
                tips.add(new Tip(name, Places.addressLine(address), point));
            }
            Places.post(() -> {
                if (mListener != null) {
                    mListener.onGetInputtips(tips, AMapException.CODE_AMAP_SUCCESS);
                }
            });
        });
    }
}
