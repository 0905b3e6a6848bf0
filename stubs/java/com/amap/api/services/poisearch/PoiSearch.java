// Stand-in for the AMap search SDK (com.amap.api.services): place search around a point, computed on the device.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.location.Address;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.Places;

import java.util.ArrayList;
import java.util.List;

/**
 * With a bound, the search finds the place at the bound's centre: named by the geocoder when the
 * device has one, else by the keyword (or the coordinates when there is no keyword). Without a
 * bound it looks the keyword up by name. Answers on the main thread.
 */
public class PoiSearch {

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int resultCode);

        void onPoiItemSearched(PoiItem item, int resultCode);
    }

    public static class Query {
        private final String keyword;
        private final String category;
        private final String city;
        private int pageSize = 20;
        private int pageNum;

        public Query(String keyword, String category, String city) {
            this.keyword = keyword;
            this.category = category;
            this.city = city;
        }

        public String getQueryString() {
            return keyword;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radiusInMeters;
        private final boolean distanceSort;

        public SearchBound(LatLonPoint center, int radiusInMeters, boolean distanceSort) {
            this.center = center;
            this.radiusInMeters = radiusInMeters;
            this.distanceSort = distanceSort;
        }

        public LatLonPoint getCenter() {
            return center;
        }
    }

    private final Context mContext;
    private final Query mQuery;
    private SearchBound mBound;
    private OnPoiSearchListener mListener;

    public PoiSearch(Context context, Query query) throws AMapException {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mQuery = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        mListener = listener;
    }

    public void setBound(SearchBound bound) {
        mBound = bound;
    }

    public void searchPOIAsyn() {
        Places.run(() -> {
            List<PoiItem> pois = new ArrayList<>();
            String keyword = mQuery.getQueryString() == null ? "" : mQuery.getQueryString();
            if (mBound != null && mBound.getCenter() != null) {
                LatLonPoint center = mBound.getCenter();
                Address address = Places.at(mContext, center);
                String title = address != null && address.getFeatureName() != null ? address.getFeatureName()
                        : !keyword.isEmpty() ? keyword : center.toString();
                pois.add(item(center, title, address));
            } else {
                for (Address address : Places.byName(mContext, keyword, mQuery.pageSize)) {
                    if (address.hasLatitude() && address.hasLongitude()) {
                        LatLonPoint point = new LatLonPoint(address.getLatitude(), address.getLongitude());
                        pois.add(item(point, address.getFeatureName() != null ? address.getFeatureName() : keyword, address));
                    }
                }
            }
            PoiResult result = new PoiResult(mQuery, pois);
            Places.post(() -> {
                if (mListener != null) {
                    mListener.onPoiSearched(result, AMapException.CODE_AMAP_SUCCESS);
                }
            });
        });
    }

    private static PoiItem item(LatLonPoint point, String title, Address address) {
        PoiItem item = new PoiItem(point.toString(), new LatLonPoint(point.getLatitude(), point.getLongitude()),
                title, Places.addressLine(address));
        if (address != null) {
            item.setCityName(address.getLocality());
            item.setAdName(address.getSubLocality());
        }
        return item;
    }
}
