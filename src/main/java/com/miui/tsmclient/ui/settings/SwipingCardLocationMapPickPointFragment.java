/*
 * Lets the user choose a point on a 2D map and a radius, then hands them back to the calling
 * activity as a Fence in the result intent. Startup runs initWidget, initClickEvent, initEdit,
 * initAdapter and initMap in that order; the click and text listeners call mMapClient, which
 * initMap creates last, so they only work once it has run. A location fix or a picked search tip
 * moves the camera. Each finished camera move stores the centre in mLatLonPoint, runs a POI search
 * near it and redraws the circle. Tapping a POI row's button builds the Fence, records how the
 * point was chosen and finishes the fragment.
 */
package com.miui.tsmclient.ui.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.miui.tsmclient.R;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.dalmedor.util.DialogUtils;
import com.miui.dalmedor.geofence.Fence;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.tsmclient.ui.widget.SimpleDialogFragment;
import com.miui.dalmedor.util.GeometryUtils;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.MapClient;
import com.miui.tsmclient.util.NetworkUtil;
import com.miui.dalmedor.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as both the POI search callback and the location callback that MapClient reports to; both
 * are passed as this to mMapClient.search and mMapClient.startLocation.
 */
public class SwipingCardLocationMapPickPointFragment extends BaseCardFragment implements MapClient.OnPoiSearchListener, AMapLocationListener {

    /**
     * Sent as tsm_screenName with both analytics events recorded here: the screen event and the
     * confirm click.
     */
    private static final String SCREEN_NAME_CARD_LOC_SEARCH = "cardLocSearch";
    private MapView mMapView;
    private MapClient mMapClient;
    private ImageView mBtnLocation;
    private LinearLayout mBtnSearch;
    private FrameLayout mBtnFenceHint;
    private EditText mEditFenceScope;
    private TextView mTxtFenceHint;
    private ListView mListView;
    private LinearLayout mItemFenceNetworkError;
    private LinearLayout mItemFenceResult;
    private TextView mBtnRetry;
    private String mKeyWord;
    /**
     * Last fix from onLocationChanged, or null before one arrives; updateMapMarks passes it to
     * setupLocationStyle for the blue-dot drawing.
     */
    private AMapLocation mAMapLocation;
    /**
     * Camera target from the last finished camera move; stays null until the first one, and the
     * layout listener, setFenceScope and onPoiSearched read it for redraws and for the top
     * result's coordinates.
     */
    private LatLonPoint mLatLonPoint;
    /**
     * Listener the map hands over in LocationSource.activate; kept so updateMapMarks can pass it
     * to setupLocationStyle.
     */
    private LocationSource.OnLocationChangedListener mLocationChangedListener;
    private SwipingCardLocationMapPickPointAdapter mAdapter;
    private FrameLayout mDecorView;
    private View mSearchRootView;

    private EditText mEditSearch;
    private ImageView mImgDelete;
    private TextView mBtnSearchCancel;
    private ListView mSearchListView;
    private SwipingCardLocationMapSearchAdapter mSearchAdapter;
    /**
     * True only while the search overlay is attached to mDecorView; onBackPressed uses it to close
     * the overlay before finishing.
     */
    private boolean hasSearchRootView;

    private String mIntentFrom = "dalmedor";
    /**
     * How the current point was chosen; its name is sent as tsm_confirmType when a point is
     * confirmed.
     */
    private PickPointType mPickPointType = PickPointType.RECOMMEND; // Default
    /**
     * The type passed to the most recent setPickType call, used to tell a user drag apart from the
     * camera move that a search or location fix causes.
     */
    private PickPointType mPickPointFrom = PickPointType.RECOMMEND; // Default
    private View mSearchEmptyView;

    /**
     * Each constant carries the lowercase string that the analytics calls report.
     */
    public enum PickPointType {
        RECOMMEND("recommend"),
        MAP("map"),
        SEARCH("search");

        private String name;
        PickPointType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        parseArguments();
    }

    private void parseArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // The channel defaults to "dalmedor" when no arguments or no extra are given. It is
            // sent with every analytics event here.
            mIntentFrom = args.getString("extra_source_channel", "dalmedor");
        }
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.swiping_card_location_map_pick_point_fragment, container, false);
    }

    /**
     * Records the screen-view event with the channel read in doCreate, then hides the host
     * activity's action bar.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SensorsAnalyticManager.SensorsParamsBuilder paramsBuilder = new SensorsAnalyticManager.SensorsParamsBuilder();
        paramsBuilder.put("tsm_screenName", SCREEN_NAME_CARD_LOC_SEARCH)
                .put("tsm_channel", mIntentFrom);
        SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", paramsBuilder);

        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initWidget(view);
        initClickEvent();
        initEdit();
        initAdapter();
        initMap(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * The map client is released before the base class tears down.
     */
    @Override
    public void onDestroy() {
        mMapClient.onDestroy();
        super.onDestroy();
    }

    /**
     * Fills the result list from a POI search. The code treats 1000 as success, and the returned
     * query must equal the one passed back, so results for any other query fall through and clear
     * the list.
     */
    @Override
    public void onPoiSearched(PoiResult poiResult, int rCode, PoiSearch.Query query) {
        LogUtils.v(TAG + " onPoiSearched：code = " + rCode);
        if (rCode == 1000 && poiResult != null && poiResult.getQuery() != null
                && poiResult.getQuery().equals(query) && !poiResult.getPois().isEmpty()) {
            // result right
            List<PoiItem> poiList = poiResult.getPois();
            // The first POI takes the camera centre's coordinates, so the top entry describes
            // exactly the picked point. mLatLonPoint is set just before the only doPoiSearch call,
            // so it is not null here.
            PoiItem result = poiList.get(0);
            LogUtils.v(TAG + " Before the poi result： " + result.getLatLonPoint() + " poiId = " + result.getPoiId());
            result.getLatLonPoint().setLatitude(mLatLonPoint.getLatitude());
            result.getLatLonPoint().setLongitude(mLatLonPoint.getLongitude());
            LogUtils.v(TAG + " After the poi result：" + result.getLatLonPoint() + " poiId = " + result.getPoiId());
            mAdapter.setData(poiList);
            return;
        }
        // search error or no search results
        LogUtils.v(TAG + " No search results ");
        // A null list covers errors, mismatched queries and empty results alike.
        mAdapter.setData(null);
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int rCode, PoiSearch.Query query) {
        LogUtils.v(TAG + " onPoiItemSearched");
    }

    /**
     * A null fix is ignored. A non-zero error code is only logged, and the map still moves to the
     * coordinates the fix carries.
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation == null) {
            return;
        }
        LogUtils.v(TAG + " onLocationChanged");
        if (aMapLocation.getErrorCode() != 0) {
            LogUtils.e(TAG + " location Error, ErrCode:"
                    + aMapLocation.getErrorCode() + ", errInfo:"
                    + aMapLocation.getErrorInfo());
        }

        // prevent pickType error cause to be modified to search type
        setPickType(PickPointType.RECOMMEND);
        // Stored so that later updateMapMarks calls draw the location style with this fix.
        mAMapLocation = aMapLocation;

        // Move the camera to the located position
        double latitude = aMapLocation.getLatitude();
        double longitude = aMapLocation.getLongitude();
        // With zoomToDefault true, moveMap calls the one-argument moveCamera and does not apply
        // the 14 floor.
        moveMap(new LatLng(latitude, longitude), true);
    }

    @Override
    public void onBackPressed() {
        if (hasSearchRootView) {
            hideSearchView();
        } else {
            finish();
        }
    }

    private void initWidget(View view) {
        mMapView = view.findViewById(R.id.mapView);
        mBtnLocation = view.findViewById(R.id.btn_location);
        mItemFenceResult = view.findViewById(R.id.item_fence_result);
        mBtnSearch = view.findViewById(R.id.btn_search);
        mListView = view.findViewById(R.id.listView);
        mEditFenceScope = view.findViewById(R.id.edit_fence_scope);
        mBtnFenceHint = view.findViewById(R.id.btn_fence_hint);
        mTxtFenceHint = view.findViewById(R.id.text_fence_hint);
        mItemFenceNetworkError = view.findViewById(R.id.item_fence_network_error);
        mBtnRetry = view.findViewById(R.id.btn_retry);

        // The activity's content frame; the search overlay is added to and removed from it instead
        // of this fragment's own layout.
        mDecorView = (FrameLayout) mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
        // Inflated with no parent so it can be attached to mDecorView later; displaySearchView
        // checks getParent to avoid adding it twice.
        mSearchRootView = LayoutInflater.from(mContext).inflate(R.layout.swiping_card_location_map_serach, null);
        mEditSearch = mSearchRootView.findViewById(R.id.edit_search);
        mImgDelete = mSearchRootView.findViewById(R.id.img_delete);
        mBtnSearchCancel = mSearchRootView.findViewById(R.id.btn_search_cancel);
        mSearchListView = mSearchRootView.findViewById(R.id.listView);
    }

    private void initClickEvent() {
        mBtnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startLocation();
            }
        });
        mBtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displaySearchView();
            }
        });
        mBtnFenceHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the keyboard from the radius field before the explanation dialog opens;
                // the message is formatted with the 500 and 80 limits.
                UiUtils.showSoftInputMethod(mContext, mEditFenceScope, false);
                SimpleDialogFragment dialogFragment = new SimpleDialogFragment.SimpleDialogFragmentBuilder(1)
                        .setTitle(getContext().getString(R.string.swiping_intelligent_selection_map_pick_point_fence_scope))
                        .setMessage(getContext().getString(R.string.swiping_intelligent_selection_map_pick_point_fence_explain,
                                500, 80)).create();
                dialogFragment.setPositiveButton(R.string.tips_confirm, null);
                DialogUtils.showDialogAllowingStateLoss(dialogFragment, getActivity().getFragmentManager(), null);
            }
        });
        // Shows either the result list or the network error row, depending on connectivity when
        // the listeners are set up; retry checks again before locating.
        displayNetworkErrorView();
        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayNetworkErrorView();
                startLocation();
            }
        });

        mImgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditSearch.setText("");
            }
        });

        mBtnSearchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSearchView();
            }
        });
    }

    private void initEdit() {
        mEditFenceScope.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field counts as 0, which setFenceScope reports as below the 80 minimum.
                int scope = TextUtils.isEmpty(s) ? 0 : Integer.parseInt(s.toString());
                setFenceScope(scope);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEditSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each non-empty edit asks for input tips with the trimmed text; clearing the
                // field empties the list and hides the delete icon.
                if (s.length() > 0) {
                    mImgDelete.setVisibility(View.VISIBLE);
                    mMapClient.queryInputTip(s.toString().trim(), new Inputtips.InputtipsListener() {
                        @Override
                        public void onGetInputtips(List<Tip> list, int rCode) {
                            if (rCode != 1000) {
                                LogUtils.v(TAG + " map inputTips exception errorCode:" + rCode);
                                return;
                            }
                            // Tips without a point are dropped because the item click handler
                            // reads tip.getPoint() without a null check.
                            List<Tip> resultList = new ArrayList<>();
                            for (Tip tip : list) {
                                if (tip.getPoint() != null) {
                                    resultList.add(tip);
                                }
                            }
                            mSearchAdapter.setData(resultList);
                        }
                    });
                } else {
                    mImgDelete.setVisibility(View.GONE);
                    mSearchAdapter.setData(new ArrayList<>());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Sets up two lists: the POI rows under the map, whose button confirms a point, and the tip
     * rows in the search overlay, whose click moves the map.
     */
    private void initAdapter() {
        mAdapter = new SwipingCardLocationMapPickPointAdapter(mContext);
        mListView.setAdapter(mAdapter);
        mAdapter.setOnBtnClickListener(new SwipingCardLocationMapPickPointAdapter.OnBtnClickListener() {
            @Override
            public void onClick(PoiItem item) {
                LogUtils.v(TAG + " Before the conversion:" + "Latitude = "
                        + item.getLatLonPoint().getLatitude() + " LonPoint = "
                        + item.getLatLonPoint().getLongitude());

                // The POI coordinates go through GeometryUtils.gcj2wgs before being stored; the
                // log lines show the values before and after.
                LatLonPoint convertPoint = GeometryUtils.gcj2wgs(item.getLatLonPoint());
                LogUtils.v(TAG + " After the transformation:" + "Latitude = "
                        + convertPoint.getLatitude() + " LonPoint = "
                        + convertPoint.getLongitude());

                Intent intent = new Intent();
                // The radius comes from getRadius, so an empty field or a value below 80 is stored
                // as 100.
                Fence fence = new Fence(mCardInfo.mAid, item.getTitle(), item.getSnippet(),
                        convertPoint.getLatitude(), convertPoint.getLongitude(), getRadius(), item.getPoiId());

                LogUtils.d("Location(" + fence.getLatitude() + "," + fence.getLongitude() +
                        "name:" + fence.getName() +
                        ") is selected");
                intent.putExtra("fence_info", fence);
                intent.putExtra("card_info", mCardInfo);
                // The result carries both the new fence and the card it belongs to; finish() then
                // closes the screen.
                setResult(Activity.RESULT_OK, intent);

                LogUtils.v(TAG + " mPickPointType:" + mPickPointType.getName());
                SensorsAnalyticManager.SensorsParamsBuilder paramsBuilder = new SensorsAnalyticManager.SensorsParamsBuilder();
                paramsBuilder.put("tsm_clickId", "confirmPoint")
                        .put("tsm_screenName", SCREEN_NAME_CARD_LOC_SEARCH)
                        .put("tsm_channel", mIntentFrom)
                        .put("tsm_confirmType", mPickPointType.getName());
                SensorsAnalyticManager.recordEvent("tsm_pageClick", paramsBuilder);

                finish();
            }
        });

        mSearchAdapter = new SwipingCardLocationMapSearchAdapter(mContext);
        mSearchListView.setAdapter(mSearchAdapter);
        mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                final Tip tip = (Tip)mSearchAdapter.getItem(position);
                if (tip != null) {
                    LogUtils.v(TAG + " map search return data = " + tip.toString());
                    // Set to SEARCH before the map moves, so the camera-change finish that the
                    // move causes cannot turn it into MAP (see setPickType).
                    setPickType(PickPointType.SEARCH);

                    hideSearchView();
                    mEditSearch.setText("");
                    // The tip's name becomes the keyword for the next POI search only;
                    // onCameraChangeFinish clears it after one use.
                    mKeyWord = tip.getName();
                    double latitude = tip.getPoint().getLatitude();
                    double longitude = tip.getPoint().getLongitude();
                    // Keeps the current zoom but raises it to 14 if lower.
                    moveMap(new LatLng(latitude, longitude), false);
                }
            }
        });
        // The empty view is added to the list's own parent so setEmptyView can show it whenever
        // the tip adapter holds no rows.
        mSearchEmptyView = LayoutInflater.from(mContext).inflate(R.layout.swiping_card_location_map_search_empty, null);
        ((ViewGroup) mSearchListView.getParent()).addView(mSearchEmptyView);
        mSearchListView.setEmptyView(mSearchEmptyView);
    }

    private void initMap(Bundle savedInstanceState) {
        mMapView.onCreate(savedInstanceState);
        // Redraws the circle and marker on every layout pass once a centre exists, so they stay
        // drawn after the view changes size.
        mMapView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (mLatLonPoint == null) {
                            return;
                        }
                        LogUtils.v(TAG +" onGlobalLayout");
                        updateMapMarks(new LatLng(mLatLonPoint.getLatitude(), mLatLonPoint.getLongitude()));
                    }
                });
        mMapClient = new MapClient(mContext, mMapView);
        mMapClient.setZoomControlsEnabled(false);
        // The map calls activate with the listener that setupLocationStyle later receives;
        // deactivate keeps nothing.
        mMapClient.setLocationSource(new LocationSource() {
            @Override
            public void activate(OnLocationChangedListener onLocationChangedListener) {
                LogUtils.v(TAG +" activate");
                mLocationChangedListener = onLocationChangedListener;
            }

            @Override
            public void deactivate() {
                LogUtils.v(TAG +" deactivate");
            }
        });
        // Location starts as soon as the client exists, so the first fix moves the camera to the
        // user.
        startLocation();
        // The drag map triggers the event
        mMapClient.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                LogUtils.v(TAG +" onCameraChange");
                // The circle is removed while the camera moves and drawn again by updateMapMarks
                // when the move ends.
                mMapClient.removeCircle();
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                LogUtils.v(TAG +" onCameraChangeFinish mPickPointFrom = "
                        + mPickPointFrom.getName());
                // keep the zoom level at least 14
                if (cameraPosition.zoom < 14.0F) {
                    // Below zoom 14 the camera is zoomed to 14 and the method returns, so no
                    // centre is stored and no search or redraw runs at that zoom.
                    mMapClient.moveCamera(14.0F);
                    return;
                }
                double latitude = cameraPosition.target.latitude;
                double longitude = cameraPosition.target.longitude;
                // The centre is stored before the search so onPoiSearched can copy it into the
                // first result.
                mLatLonPoint = new LatLonPoint(latitude, longitude);
                doPoiSearch(mKeyWord, new LatLonPoint(latitude, longitude));
                mKeyWord = null;
                updateMapMarks(new LatLng(latitude, longitude));

                // Runs last, so a move caused by a search tip or a location fix keeps its earlier
                // type; only a second move in a row becomes MAP.
                setPickType(PickPointType.MAP);
            }
        });
    }

    private void doPoiSearch(String searchKeyWord, LatLonPoint latLonPoint) {
        mMapClient.search(searchKeyWord, latLonPoint, this);
    }

    private void startLocation() {
        mMapClient.startLocation(this);
    }

    /**
     * Clears old marks, draws the radius circle at the given point, puts the pick marker at the
     * screen centre and redraws the location style.
     */
    private void updateMapMarks(LatLng latLng) {
        mMapClient.clearMark();
        mMapClient.drawCircle(latLng, getRadius());
        mMapClient.addMarkerInScreenCenter(R.drawable.swiping_card_map_pick_point);
        mMapClient.setupLocationStyle(R.drawable.swiping_card_map_blue_dot, mLocationChangedListener, mAMapLocation);
    }

    /**
     * With zoomToDefault false the zoom stays where it is but is never below 14: zoom 12 moves at
     * 14, zoom 16 stays at 16.
     */
    private void moveMap(LatLng latLng, boolean zoomToDefault) {
        if (zoomToDefault) {
            mMapClient.moveCamera(latLng);
        } else {
            float maxZoomLevel = Math.max(mMapClient.getAMap().getCameraPosition().zoom, 14.0F);
            mMapClient.moveCamera(latLng, maxZoomLevel);
        }
    }

    /**
     * Values below 80 show the error hint with the 80 and 500 bounds and leave the map unchanged.
     * Other values show the normal hint and redraw the circle with getRadius once a centre exists.
     */
    private void setFenceScope(int radius) {
        if (radius < 80) {
            mTxtFenceHint.setText(getString(
                    R.string.swiping_intelligent_selection_map_pick_point_fence_scope_error,
                    80, 500));
            mTxtFenceHint.setTextColor(getContext().getColor(R.color.pick_card_fence_scope_error));
        } else {
            if (radius > 500) {
                // Replacing the text fires the field's watcher again, which calls
                // setFenceScope(100) inside this call; e.g. typing 600 leaves "100" in the field
                // and a 100 circle.
                mEditFenceScope.setText(String.valueOf(100));
                // Puts the cursor after the new text.
                mEditFenceScope.setSelection(mEditFenceScope.getText().length());
            }
            mTxtFenceHint.setText(getString(R.string.swiping_intelligent_selection_map_pick_point_fence_scope_tips));
            mTxtFenceHint.setTextColor(getContext().getColor(R.color.pick_card_btn_bg_color));
            if (mLatLonPoint != null) {
                updateMapMarks(new LatLng(mLatLonPoint.getLatitude(), mLatLonPoint.getLongitude()));
            }
        }
    }

    private void displayNetworkErrorView() {
        if(NetworkUtil.isConnected(mContext)) {
            mItemFenceNetworkError.setVisibility(View.GONE);
            mItemFenceResult.setVisibility(View.VISIBLE);
        } else {
            mItemFenceNetworkError.setVisibility(View.VISIBLE);
            mItemFenceResult.setVisibility(View.GONE);
        }
    }

    /**
     * Slides the search overlay in from the bottom over the whole content area. It returns early
     * when the overlay is already attached, and it disables map gestures while the overlay is
     * shown.
     */
    private void displaySearchView() {
        if (mDecorView == null) {
            return;
        }
        if (mSearchRootView == null || mSearchRootView.getParent() != null) {
            return;
        }
        mSearchRootView.clearAnimation();
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.anim_bottom_enter);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Focus and the keyboard wait for the enter animation to end.
                mEditSearch.requestFocus();
                UiUtils.showSoftInputMethod(mContext, mEditSearch, true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mSearchRootView.setAnimation(animation);
        mDecorView.addView(mSearchRootView);
        hasSearchRootView = true;
        mMapClient.setMapGesture(false);
    }

    /**
     * Detaches the overlay, restores map gestures and hides the keyboard; it runs even when the
     * overlay is not attached.
     */
    private void hideSearchView() {
        if (mDecorView == null) {
            return;
        }
        if (mSearchRootView == null) {
            return;
        }
        mSearchRootView.clearAnimation();
        mSearchRootView.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.anim_bottom_exit));
        mDecorView.removeView(mSearchRootView);
        hasSearchRootView = false;
        mMapClient.setMapGesture(true);
        UiUtils.showSoftInputMethod(mContext, mEditSearch, false);
    }

    /**
     * A MAP request only becomes the pick type when the previous request was also MAP. E.g. after
     * SEARCH, the camera move it causes calls setPickType(MAP): the type stays SEARCH and
     * mPickPointFrom becomes MAP, so a later user drag then sets MAP. mPickPointFrom always takes
     * the new value.
     */
    private void setPickType(PickPointType pickType) {
        if (pickType == PickPointType.MAP) {
            if (mPickPointFrom == PickPointType.MAP) {
                mPickPointType = pickType;
            }
        } else {
            mPickPointType = pickType;
        }
        mPickPointFrom = pickType;
    }

    /**
     * An empty field or a value below 80 gives 100; otherwise the typed value is used, e.g. "60"
     * gives 100 and "200" gives 200. Values above 500 are already replaced with 100 by
     * setFenceScope.
     */
    private int getRadius() {
        if (mEditFenceScope.getText().toString().length() == 0
                || Integer.parseInt(mEditFenceScope.getText().toString()) < 80) {
            return 100;
        } else {
            return Integer.parseInt(mEditFenceScope.getText().toString());
        }
    }
}
