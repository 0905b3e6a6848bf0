/*
 * Wraps one AMap 2D map view and a location client so screens can move the camera, drop a marker
 * with a custom info bubble, draw an accuracy circle, locate the device once, and run keyword and
 * nearby POI searches. The constructor records privacy consent, installs MapInfoWindowAdapter and
 * creates the location client; onDestroy detaches map listeners and destroys the client and the
 * view. Bubble text travels from updateMarkerInfo through the marker's object to the adapter,
 * which puts it into a single reused view. Search and location results arrive asynchronously
 * through the listeners passed in.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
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
import com.miui.dalmedor.R;

/**
 * 高德地图工具类
 */

public class LocationMapHelper {
    private AMap map;
    private MapView mapView;
    /**
     * The marker from the latest showMarker; updateMarkerInfo and hideInfoWindow act on it and do
     * nothing while it is null.
     */
    private Marker locationMarker;
    /**
     * Circle from the latest showCircle, cleared by removeCircle.
     */
    private Circle accuracyCircle;
    private AMapLocationClient locationClient;
    /**
     * Configured by startLocation just before each start.
     */
    private AMapLocationClientOption locationOption;
    private Context context;

    /**
     * Privacy consent is recorded before the location client is built, which the AMap location SDK
     * requires before a client can be constructed; the throws clause passes construction failures
     * to the caller.
     */
    public LocationMapHelper(Context context, MapView mapView) throws Exception {
        AMapLocationClient.updatePrivacyAgree(context, true);
        AMapLocationClient.updatePrivacyShow(context, true, true);
        this.context = context;
        this.mapView = mapView;
        this.map = mapView.getMap();
        //自定义信息框View,必须继承InfoWindowAdapter,否则会显示地图默认弹框
        map.setInfoWindowAdapter(new MapInfoWindowAdapter(context));
        this.locationOption = new AMapLocationClientOption();
        // The application context keeps the client from holding on to the passed context when that
        // is an Activity.
        this.locationClient = new AMapLocationClient(context.getApplicationContext());
    }

    /**
     * Puts the marker at the pixel position of the current camera target, the centre of the map,
     * anchored at the icon's bottom middle so the icon's tip marks that point; placing it by
     * pixels keeps it fixed on screen while the map moves under it.
     */
    public void showMarker(int resId, CharSequence info) {
        CameraPosition cameraPosition = this.map.getCameraPosition();
        LatLng target = cameraPosition.target;
        Point screenLocation = this.map.getProjection().toScreenLocation(target);
        locationMarker = this.map.addMarker(new MarkerOptions()
                .anchor(0.5F, 1.f).icon(BitmapDescriptorFactory.fromResource(resId)));
        //设置信息框文字
        updateMarkerInfo(info);
        locationMarker.setPositionByPixels(screenLocation.x, screenLocation.y);
        // Z-index 1 draws the marker above overlays with a lower z-index.
        locationMarker.setZIndex(1);
    }

    public void clearMap() {
        // Removes every overlay on the map, including any marker and circle this helper added.
        this.map.clear();
    }

    public void showCircle(LatLng latLng, double radius) {
        // Alpha 60 of 255, about 24% opaque, for both fill and stroke; with stroke width 0 only
        // the fill shows. The radius is in metres.
        this.accuracyCircle = this.map.addCircle(new CircleOptions()
                .center(latLng).radius(radius)
                .fillColor(Color.argb(60, 0, 97, 255))
                .strokeColor(Color.argb(60, 0, 97, 255)).strokeWidth(0F));
    }

    public AMap getMap() {
        return this.map;
    }

    public void hideInfoWindow() {
        if (locationMarker != null) {
            locationMarker.hideInfoWindow();
        }
    }

    public void zoomTo(float zoom) {
        this.map.moveCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    public void moveToLocation(LatLng latLng) {
        // Default zoom level 16.
        moveToLocationWithZoom(latLng, 16);
    }

    /**
     * 移动至指定位置并调整缩放倍率
     *
     * @param latLng latitude/longitude
     * @param zoom   zoom rate
     */
    public void moveToLocationWithZoom(LatLng latLng, float zoom) {
        this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }

    /**
     * 释放资源
     */
    public void onDestroy() {
        // Listeners are removed before the client and view are destroyed, and each step is
        // null-checked.
        if (this.map != null) {
            this.map.setLocationSource(null);
            this.map.setOnInfoWindowClickListener(null);
            this.map.setOnCameraChangeListener(null);
        }
        if (this.locationClient != null) {
            this.locationClient.onDestroy();
        }
        if (this.mapView != null) {
            this.mapView.onDestroy();
        }
    }

    /**
     * 自动填充
     */
    public void requestInputTips(String text, Inputtips.InputtipsListener listener) {
        // The second argument is an empty city; suggestions come back through listener, not from
        // this call.
        InputtipsQuery query = new InputtipsQuery(text, "");
        Inputtips inputtips = new Inputtips(this.context, query);
        inputtips.setInputtipsListener(listener);
        inputtips.requestInputtipsAsyn();
    }

    public void removeCircle() {
        if (this.accuracyCircle != null) {
            this.accuracyCircle.remove();
            // Clearing the field makes repeated calls no-ops.
            this.accuracyCircle = null;
        }
    }

    /**
     * 搜索周边的node
     *
     * @param keyword 搜索关键字
     * @param latLonPoint 经纬度
     * @param callback 用于处理回调
     * @throws Exception exception
     */
    public void searchPoi(String keyword, LatLonPoint latLonPoint, final PoiSearchCallback callback) throws Exception {
        // Only AMapException is converted, to a plain Exception carrying its error message;
        // results arrive later through callback, and a null callback is tolerated.
        try {
            // 第一个参数表示搜索字符串，第二个参数表示 poi 搜索类型，第三个参数表示 poi 搜索区域（空字符串代表全国）
            PoiSearch.Query query = new PoiSearch.Query(keyword, null, "");
            // First page, ten results per page.
            query.setPageSize(10);
            query.setPageNum(0);
            PoiSearch poiSearch = new PoiSearch(this.context, query);
            PoiSearch.OnPoiSearchListener onPoiSearchListener = new PoiSearch.OnPoiSearchListener() {
                @Override
                public void onPoiSearched(PoiResult poiResult, int i) {
                    // The int is the result code reported by the search listener, passed on
                    // together with the query.
                    if (callback != null) {
                        callback.onPoiResultFound(poiResult, i, query);
                    }
                }

                @Override
                public void onPoiItemSearched(PoiItem poiItem, int i) {
                    if (callback != null) {
                        callback.onPoiItemFound(poiItem, i, query);
                    }
                }
            };
            poiSearch.setOnPoiSearchListener(onPoiSearchListener);
            poiSearch.setBound(new PoiSearch.SearchBound(latLonPoint, 1000, true));//设置周边搜索的中心点以及半径（这里以 1000 米的范围，true 表示搜索结果按距离排序）
            poiSearch.searchPOIAsyn();
        } catch (AMapException ex) {
            throw new Exception(ex.getErrorMessage());
        }
    }

    public void setLocationSource(LocationSource locationSource) {
        this.map.setLocationSource(locationSource);
    }

    public void setGesturesEnabled(boolean enabled) {
        this.map.getUiSettings().setZoomGesturesEnabled(enabled);
        this.map.getUiSettings().setScrollGesturesEnabled(enabled);
    }

    public void setZoomControlsEnabled(boolean enabled) {
        this.map.getUiSettings().setZoomControlsEnabled(enabled);
    }

    public void updateLocation(int resId, LocationSource.OnLocationChangedListener listener, AMapLocation aMapLocation) {
        // A null location returns before the style is set or listener is called; listener itself
        // must be non-null.
        if (aMapLocation == null) {
            return;
        }
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory
                .fromResource(resId));
        myLocationStyle.strokeColor(Color.TRANSPARENT);//设置圆形的边框颜色
        myLocationStyle.strokeWidth(0.0f);//设置圆形的边框粗细
        // Transparent stroke and fill hide the accuracy circle around the location icon, leaving
        // only the icon from resId.
        myLocationStyle.radiusFillColor(Color.TRANSPARENT);
        this.map.setMyLocationStyle(myLocationStyle);
        listener.onLocationChanged(aMapLocation);
    }

    public void updateMarkerInfo(CharSequence info) {
        // Title and snippet are blanked and the text is stored as the marker's object, which
        // MapInfoWindowAdapter casts back to CharSequence; nothing happens before showMarker has
        // run.
        if (locationMarker != null) {
            locationMarker.setTitle("");
            locationMarker.setSnippet("");
            //自定义信息框View,不调用的话显示默认地图弹框
            locationMarker.setObject(info);
            locationMarker.showInfoWindow();
        }
    }

    public void startLocation(AMapLocationListener aMapLocationListener) {
        // High-accuracy mode with a single fix, so the listener gets one result per start.
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationOption.setOnceLocation(true);
        // Listener and option are set before startLocation so the request uses them.
        this.locationClient.setLocationListener(aMapLocationListener);
        this.locationClient.setLocationOption(this.locationOption);
        this.locationClient.startLocation();
        this.map.setMyLocationEnabled(true);
    }

    public void setOnCameraChangeListener(AMap.OnCameraChangeListener cameraChangeListener) {
        this.map.setOnCameraChangeListener(cameraChangeListener);
    }

    /**
     * 设定点击地图上的信息窗口的事件监听回调
     *
     * @param listener 点击地图上的信息窗口的事件监听回调
     */
    public void setOnInfoWindowClickListener(AMap.OnInfoWindowClickListener listener) {
        if (this.map != null) {
            this.map.setOnInfoWindowClickListener(listener);
        }
    }

    /**
     * Inflates the bubble layout once and reuses that one view for every marker and for both
     * adapter calls, rebinding its distance text each time.
     */
    public static class MapInfoWindowAdapter implements AMap.InfoWindowAdapter {
        private Context context;
        private View infoView = null;
        private TextView _distanceText;

        MapInfoWindowAdapter(Context ctx) {
            this.context = ctx;
        }

        void bindMarkerInfo(Marker marker, View view) {
            // The marker's object must be a CharSequence, or the cast throws ClassCastException.
            _distanceText = (view.findViewById(R.id.tv_bubble_distance));
            _distanceText.setText((CharSequence) marker.getObject());
        }

        @Override
        public View getInfoWindow(Marker marker) {
            if (infoView == null) {
                LayoutInflater inflater = LayoutInflater.from(this.context);
                infoView = inflater.inflate(R.layout.swiping_card_location_map_buble, null);
            }
            bindMarkerInfo(marker, infoView);
            return infoView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            if (infoView == null) {
                LayoutInflater inflater = LayoutInflater.from(this.context);
                infoView = inflater.inflate(R.layout.swiping_card_location_map_buble, null);
            }
            bindMarkerInfo(marker, infoView);
            return infoView;
        }
    }

    /**
     * The int argument carries the result code from the search listener.
     */
    public interface PoiSearchCallback {
        void onPoiItemFound(PoiItem poiItem, int i, PoiSearch.Query query);

        void onPoiResultFound(PoiResult poiResult, int i, PoiSearch.Query query);
    }
}
