// Stand-in for the AMap location SDK (com.amap.api.location): locates with the device's own location providers, no network service.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.miui.dalmedor.util.CoordinateConverter;

/**
 * startLocation() answers once, on the main thread, with the newest last-known fix of the
 * providers the mode allows (GPS only for Device_Sensors, network only for Battery_Saving, both
 * otherwise). Without location permission, or without any fix, the answer carries an error code.
 */
public class AMapLocationClient {
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AMapLocationListener mListener;
    private AMapLocationClientOption mOption = new AMapLocationClientOption();

    public AMapLocationClient(Context context) {
        mContext = context;
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        mListener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        mOption = option == null ? new AMapLocationClientOption() : option;
    }

    public void startLocation() {
        final AMapLocation location = locate();
        mHandler.post(() -> {
            AMapLocationListener listener = mListener;
            if (listener != null) {
                listener.onLocationChanged(location);
            }
        });
    }

    public void stopLocation() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public void onDestroy() {
        stopLocation();
        mListener = null;
    }

    private AMapLocation locate() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : providers()) {
                Location fix = manager == null ? null : manager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
        } catch (SecurityException e) {
            AMapLocation denied = new AMapLocation(LocationManager.GPS_PROVIDER);
            denied.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
            denied.setErrorInfo("no location permission");
            return denied;
        }
        if (best == null) {
            AMapLocation none = new AMapLocation(LocationManager.GPS_PROVIDER);
            none.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_NOENOUGHSATELLITES);
            none.setErrorInfo("no location fix");
            return none;
        }
        // AMap answers in GCJ-02, the coordinates of maps in China, not in the device's WGS-84.
        LatLonPoint gcj = CoordinateConverter.wgs84ToGcj(new LatLonPoint(best.getLatitude(), best.getLongitude()));
        AMapLocation located = new AMapLocation(best);
        located.setLatitude(gcj.getLatitude());
        located.setLongitude(gcj.getLongitude());
        return located;
    }

    private String[] providers() {
        switch (mOption.getLocationMode()) {
            case Device_Sensors:
                return new String[]{LocationManager.GPS_PROVIDER};
            case Battery_Saving:
                return new String[]{LocationManager.NETWORK_PROVIDER};
            default:
                return new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        }
    }
}
