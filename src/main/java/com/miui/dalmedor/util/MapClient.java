/*
 * Bundles an AMap 2D map view, the map it controls and an AMap location client. Callers use it to
 * get one location fix, move or zoom the camera, pin a marker at the screen centre, draw a
 * translucent circle, and run keyword tip or nearby POI searches. Location and search results
 * arrive asynchronously through listeners the caller supplies, and POI results are forwarded
 * together with the query that produced them. Besides the SDK objects, the only state kept is the
 * most recently drawn circle. onDestroy releases the location client and the map view.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

public class MapClient {
    /**
     * Zoom level used by moveCamera(LatLng).
     */
    public static final float DEFAULT_ZOOM = 16.0f;
    public static final float MIN_ZOOM = 14.0f;
    /**
     * Only the most recently drawn circle is kept, so removeCircle reaches that one alone.
     */
    private Circle mCircle;
    private Context mContext;
    private MapView mMapView;

    /**
     * Mirrors the SDK's POI search callbacks, with the originating query added as a third
     * argument.
     */
    public interface OnPoiSearchListener {
        void onPoiItemSearched(PoiItem poiItem, int i, PoiSearch.Query query);

        void onPoiSearched(PoiResult poiResult, int i, PoiSearch.Query query);
    }

    private AMap mAMap;
    private AMapLocationClient mLocationClient;
    /**
     * Reused and reconfigured on each startLocation call.
     */
    private AMapLocationClientOption mAMapLocationClientOption;

    public MapClient(final Context context, final MapView mapView) {
        mContext = context;
        mMapView = mapView;
        this.mAMap = mapView.getMap();
        mAMapLocationClientOption = new AMapLocationClientOption();
        // The location client is built on the application context, not on the context passed in.
        mLocationClient = new AMapLocationClient(context.getApplicationContext());
    }

    public AMap getAMap() {
        return this.mAMap;
    }

    /**
     * One flag switches pinch-zoom and panning together; the zoom buttons are set separately by
     * setZoomControlsEnabled.
     */
    public void setMapGesture(boolean isCanGesture) {
        this.mAMap.getUiSettings().setZoomGesturesEnabled(isCanGesture);
        this.mAMap.getUiSettings().setScrollGesturesEnabled(isCanGesture);
    }

    public void startLocation(AMapLocationListener aMapLocationListener) {
        // Asks for a single high-accuracy fix; the option is applied before startLocation, and the
        // result arrives asynchronously at the listener.
        this.mAMapLocationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        this.mAMapLocationClientOption.setOnceLocation(true);
        this.mLocationClient.setLocationListener(aMapLocationListener);
        this.mLocationClient.setLocationOption(this.mAMapLocationClientOption);
        this.mLocationClient.startLocation();
        // Turns on the my-location layer, which takes its positions from the LocationSource set
        // through setLocationSource.
        this.mAMap.setMyLocationEnabled(true);
    }

    public void moveCamera(LatLng latLng) {
        moveCamera(latLng, DEFAULT_ZOOM);
    }

    public void moveCamera(LatLng latLng, float f) {
        this.mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, f));
    }

    /**
     * Changes only the zoom level and keeps the current centre.
     */
    public void moveCamera(float f) {
        this.mAMap.moveCamera(CameraUpdateFactory.zoomTo(f));
    }

    public void clearMark() {
        // Removes every overlay from the map, markers and circles alike.
        this.mAMap.clear();
    }

    public void drawCircle(LatLng latLng, double d) {
        // The radius is in metres. Alpha 60 of 255 makes the blue about 24% opaque, and a stroke
        // width of 0 leaves only the fill visible.
        this.mCircle = this.mAMap.addCircle(new CircleOptions().center(latLng).radius(d).fillColor(Color.argb(60, 0, 97, 255)).strokeColor(Color.argb(60, 0, 97, 255)).strokeWidth(0.0f));
    }

    public void removeCircle() {
        if (this.mCircle != null) {
            this.mCircle.remove();
            this.mCircle = null;
        }
    }

    public void addMarkerInScreenCenter(int iconResId) {
        // Projects the camera target to screen pixels and pins the marker there with
        // setPositionByPixels. Anchor (0.5, 1.0) puts the icon's bottom centre on that point, and
        // z-index 1 draws it above overlays with a lower index.
        LatLng latLng = this.mAMap.getCameraPosition().target;
        Point point = this.mAMap.getProjection().toScreenLocation(latLng);
        Marker marker = this.mAMap.addMarker(new MarkerOptions().anchor(0.5F, 1.0F).icon(BitmapDescriptorFactory.fromResource(iconResId)));
        marker.setPositionByPixels(point.x, point.y);
        marker.setZIndex(1.0F);
    }

    public void setupLocationStyle(int iconResId, LocationSource.OnLocationChangedListener onLocationChangedListener, AMapLocation aMapLocation) {
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(iconResId));
        // Colour 0 is fully transparent, so with zero stroke width the accuracy circle is hidden
        // and only the icon shows.
        myLocationStyle.strokeColor(0);
        myLocationStyle.strokeWidth(0.0F);
        myLocationStyle.radiusFillColor(0);
        this.mAMap.setMyLocationStyle(myLocationStyle);
        // Pushing the given location right after setting the style lets the layer draw it at once
        // instead of waiting for another update.
        onLocationChangedListener.onLocationChanged(aMapLocation);
    }

    public void setZoomControlsEnabled(boolean enabled) {
        this.mAMap.getUiSettings().setZoomControlsEnabled(enabled);
    }

    public void setLocationSource(LocationSource locationSource) {
        this.mAMap.setLocationSource(locationSource);
    }

    public void setOnCameraChangeListener(AMap.OnCameraChangeListener onCameraChangeListener) {
        this.mAMap.setOnCameraChangeListener(onCameraChangeListener);
    }

    public void queryInputTip(String keyword, Inputtips.InputtipsListener inputtipsListener) {
        InputtipsQuery inputtipsQuery = new InputtipsQuery(keyword, "");
        Inputtips inputtips = new Inputtips(this.mContext, inputtipsQuery);
        inputtips.setInputtipsListener(inputtipsListener);
        // Tips arrive asynchronously on the listener; nothing is returned here.
        inputtips.requestInputtipsAsyn();
    }

    public void search(String keyword, LatLonPoint latLonPoint, final OnPoiSearchListener onPoiSearchListener) {
        // Asks for the first page of at most ten results; final so the anonymous listener can
        // report it with each result.
        final PoiSearch.Query finalQuery = new PoiSearch.Query(keyword, null, "");
        finalQuery.setPageSize(10);
        finalQuery.setPageNum(0);
        PoiSearch poiSearch;
        try {
            poiSearch = new PoiSearch(this.mContext, finalQuery);
        } catch (AMapException e) {
            // A search that cannot be set up is reported to the listener as a failed search.
            if (onPoiSearchListener != null) {
                onPoiSearchListener.onPoiSearched(null, e.getErrorCode(), finalQuery);
            }
            return;
        }
        // Adapts the SDK callback to OnPoiSearchListener, adding the query and allowing a null
        // listener.
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            public void onPoiSearched(PoiResult poiResult, int resultCode) {
                if (onPoiSearchListener != null) {
                    onPoiSearchListener.onPoiSearched(poiResult, resultCode, finalQuery);
                }
            }

            public void onPoiItemSearched(PoiItem poiItem, int resultCode) {
                if (onPoiSearchListener != null) {
                    onPoiSearchListener.onPoiItemSearched(poiItem, resultCode, finalQuery);
                }
            }
        });
        // Limits results to 1000 metres around latLonPoint, with the true flag sorting them by
        // distance; the bound is set before searchPOIAsyn starts the request.
        poiSearch.setBound(new PoiSearch.SearchBound(latLonPoint, 1000, true));
        poiSearch.searchPOIAsyn();
    }

    public void onDestroy() {
        // Releases the location client first, then the map view.
        if (this.mLocationClient != null) {
            this.mLocationClient.onDestroy();
        }
        if (this.mMapView != null) {
            this.mMapView.onDestroy();
        }
    }
}
