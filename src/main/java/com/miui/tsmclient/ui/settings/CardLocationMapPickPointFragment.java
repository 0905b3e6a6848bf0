/*
 * Lets the user pick the centre of a card's location fence on an AMap 2D map and a radius on a
 * bubble seek bar, then returns the result as a Fence in the activity result. Without a fence
 * argument the map centres on the device location; with one it opens on the stored fence,
 * converted from WGS-84 to GCJ coordinates for display. Each time the camera rests at zoom 14 or
 * closer, the centre becomes pickedPoint, a nearby POI search fills the pick list, and the marker
 * and circle are redrawn. Confirming an entry converts its point back to WGS-84 and finishes the
 * screen. A full-screen search overlay offers input tips, and choosing one moves the camera.
 */
package com.miui.tsmclient.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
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
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.miui.tsmclient.R;
import com.miui.dalmedor.geofence.Fence;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.ui.settings.SwipingCardLocationMapPickPointAdapter;
import com.miui.dalmedor.ui.settings.SwipingCardLocationMapSearchAdapter;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;
import com.miui.tsmclient.ui.widget.bubbleseekbar.BubbleSeekBar;
import com.miui.dalmedor.util.CoordinateConverter;
import com.miui.dalmedor.util.DialogUtils;
import com.miui.dalmedor.util.LocationMapHelper;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import tracking.OneTrackHelper;

/**
 * Serves as the POI search callback for mapClient.searchPoi and as the location listener for
 * mapClient.startLocation, so the results of both come back to this instance.
 */
public class CardLocationMapPickPointFragment extends BaseCardFragment implements LocationMapHelper.PoiSearchCallback,
        AMapLocationListener {

    /**
     * The point type user chosen when pick point.
     */
    public enum PickPointType {
        RECOMMEND("recommend"),
        MAP("map"),
        SEARCH("search");

        /**
         * Lowercase label sent as tsm_confirmType when a point is confirmed.
         */
        private String name;

        PickPointType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private View mBackButton;
    private MapView mapView;
    private ImageView locationButton;
    private LinearLayout fenceResultLayout;
    private LinearLayout searchButton;
    private ListView pickPointListView;
    private LinearLayout networkErrorLayout;
    private TextView retryButton;

    private FrameLayout contentFrame;
    private View searchView;
    private EditText searchEditText;
    private ImageView deleteImage;
    private TextView searchCancelButton;
    private ListView searchResultListView;

    private BubbleSeekBar bubbleSeekBar;
    private SwipingCardLocationMapPickPointAdapter pickPointAdapter;
    private SwipingCardLocationMapSearchAdapter searchAdapter;

    /**
     * Camera centre in map coordinates, taken from the latest onCameraChangeFinish. It stays null
     * until the camera first settles, which keeps onGlobalLayout and updateBubble from drawing
     * anything before then.
     */
    private LatLonPoint pickedPoint;
    /**
     * Value reported on confirm; it only changes through setPickPointType.
     */
    private PickPointType pickPointType = PickPointType.RECOMMEND;
    /**
     * Argument of the most recent setPickPointType call. setPickPointType uses it to tell a user
     * drag apart from the camera move that a location fix or a search selection causes.
     */
    private PickPointType lastPickPointType = PickPointType.RECOMMEND;
    /**
     * Latest location fix, drawn again as the blue dot whenever showLocationMarker clears the map.
     */
    private AMapLocation lastLocation;
    /**
     * Handed over by the map in LocationSource.activate and passed on to updateLocation; null
     * until the map activates the source.
     */
    private LocationSource.OnLocationChangedListener locationListener;
    /**
     * Mark current selected place name by user. It will be set to null
     * whenever changed by user.
     */
    private String selectedPlaceName;

    /**
     * Wraps the MapView and is built in initMap, so every method that uses it assumes initMap has
     * already run.
     */
    private LocationMapHelper mapClient;
    private String sourceChannel = "dalmedor";
    /**
     * Fence being edited, read from the arguments; null means a new fence is being added, which is
     * what hasNoFence checks.
     */
    private Fence fence;

    /**
     * True while searchView is attached to contentFrame. It decides whether back closes the
     * overlay or the whole screen.
     */
    private boolean searchShowing;
    private View emptyView;

    public CardLocationMapPickPointFragment() {

    }

    /**
     * Runs once when the listeners are set up and again on each retry. Without a network, the
     * result list is replaced by the error layout with its retry button.
     */
    private void updateNetworkState() {
        if (NetworkUtils.isNetworkAvailable(mAppContext)) {
            networkErrorLayout.setVisibility(View.GONE);
            fenceResultLayout.setVisibility(View.VISIBLE);
        } else {
            networkErrorLayout.setVisibility(View.VISIBLE);
            fenceResultLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The overlay goes into the activity's content frame rather than this fragment's view, so it
     * covers the whole window.
     */
    private void showSearchView() {
        if (contentFrame == null || searchView == null) {
            return;
        }

        // A second tap while the overlay is attached stops here, because adding a view that
        // already has a parent throws IllegalStateException.
        if (searchView.getParent() != null) {
            return;
        }

        searchView.clearAnimation();
        Animation enterAnim = AnimationUtils.loadAnimation(mAppContext, R.anim.anim_bottom_enter);
        enterAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Focus and the soft keyboard are requested only after the enter animation has
                // ended.
                searchEditText.requestFocus();
                ViewUtil.setSoftInputVisible(mAppContext, searchEditText, true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        searchView.setAnimation(enterAnim);
        contentFrame.addView(searchView);
        searchShowing = true;
        // Map gestures stay off while the overlay covers the map, so touches cannot drag the
        // camera underneath; hideSearchView turns them back on.
        mapClient.setGesturesEnabled(false);
    }

    /**
     * Starts a POI search near the point, using the place name as keyword when it came from a
     * search tip; results arrive in onPoiResultFound. A thrown exception is logged, and it is
     * shown as a toast only while the fragment is active, so a detached fragment is never asked
     * for a context.
     */
    private void doPoiSearch(String selectedPlaceName, LatLonPoint latLonPoint) {
        try {
            mapClient.searchPoi(selectedPlaceName, latLonPoint, this);
        } catch (Exception e) {
            LogUtil.e(mTag + " doPoiSearch failed, mapClient.search throw an exception:", e);
            if (isFragmentActive()) {
                ViewUtil.showToast(requireContext(), e.getMessage());
            }
        }
    }

    /**
     * Only used when editing: the stored fence is in WGS-84 and is converted to GCJ for the map.
     * initMap calls this only for an existing fence, so it never reaches the (0, 0) branch.
     */
    private LatLonPoint getPickPointLocation() {
        LatLonPoint latLonPoint;
        if (!hasNoFence()) { //edit fence type
            latLonPoint = new LatLonPoint(this.fence.getLatitude(), this.fence.getLongitude());
            return CoordinateConverter.wgs84ToGcj(latLonPoint);
        }

        //add fence type , location select first item type
        return new LatLonPoint(0, 0);
    }

    /**
     * Formats the bubble label around the radius text and colours the first occurrence of that
     * text. For example, progress "200" gets a span from its index in the formatted string to that
     * index plus 3.
     */
    private SpannableStringBuilder buildBubbleText(String progress) {
        String content = getString(R.string.swiping_card_location_map_bubble_txt, progress);
        int startSpan = content.indexOf(progress);
        int endSpan = startSpan + progress.length();
        SpannableStringBuilder builder = new SpannableStringBuilder(content);
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.swiping_card_location_map_distance_txt_color)), startSpan,
                endSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Returns the stored fence's POI id, not its name, so an edited fence keeps its id on confirm;
     * returns null when adding.
     */
    private String getFenceName() {
        if (!hasNoFence()) {
            return this.fence.getPoiId();
        }
        return null;
    }

    private int getBubbleProgress() {
        return bubbleSeekBar.getProgress();
    }

    /**
     * Detaches the overlay, turns map gestures back on and hides the keyboard. Unlike
     * showSearchView, it does not check whether the overlay is attached first.
     */
    private void hideSearchView() {
        if (contentFrame == null || searchView == null) {
            return;
        }
        searchView.clearAnimation();
        Animation exitAnim = AnimationUtils.loadAnimation(mAppContext, R.anim.anim_bottom_exit);
        searchView.setAnimation(exitAnim);
        contentFrame.removeView(searchView);
        searchShowing = false;
        mapClient.setGesturesEnabled(true);
        ViewUtil.setSoftInputVisible(mAppContext, searchEditText, false);
    }

    /**
     * Wires up both lists: the pick list of POIs near the camera centre and the tip list inside
     * the search overlay.
     */
    private void initPickPointList() {
        pickPointAdapter = new SwipingCardLocationMapPickPointAdapter(mAppContext);
        pickPointListView.setAdapter(pickPointAdapter);
        pickPointAdapter.setOnBtnClickListener(new SwipingCardLocationMapPickPointAdapter.OnPickPointClickListener() {
            @Override
            public void onItemClick(PoiItem item) {
                if (item == null) {
                    return;
                }
                // Tapping an entry scrolls the list to the top and centres the map on that POI,
                // keeping the zoom at 14 or more. When that camera move settles, a new POI search
                // runs around the POI.
                pickPointListView.setSelection(0);
                moveCamera(new LatLng(item.getLatLonPoint().getLatitude(), item.getLatLonPoint().getLongitude()), false);
            }

            @Override
            public void onConfirmClick(PoiItem item) {
                if (item == null) {
                    return;
                }

                LogUtil.d(mTag + " Before the conversion:Latitude = " + item.getLatLonPoint().getLatitude() +
                        " LonPoint = " + item.getLatLonPoint().getLongitude());
                // List items hold map coordinates, but the fence is stored in WGS-84, so the point
                // is converted back before saving.
                LatLonPoint latLonPoint = CoordinateConverter.gcjToWgs84(item.getLatLonPoint());
                LogUtil.d(mTag + " After the transformation:Latitude = " + latLonPoint.getLatitude() +
                        " LonPoint = " + latLonPoint.getLongitude());

                // When editing, a saved PREF_KEY_ENTER_LOCATION equal to the old fence's name is
                // removed before the replacement fence is returned.
                if (fence != null &&
                        TextUtils.equals(PreferenceUtils.getString(mAppContext, "PREF_KEY_ENTER_LOCATION", null), fence.getName())) {

                    PreferenceUtils.remove(mAppContext, "PREF_KEY_ENTER_LOCATION");
                }

                Intent intent = new Intent();
                // The radius comes from the seek bar. A new fence takes the POI's id; an edited
                // fence keeps the old fence's POI id through getFenceName.
                Fence targetFence = new Fence(mCardInfo.mAid, item.getTitle(), item.getSnippet(),
                        latLonPoint.getLatitude(),
                        latLonPoint.getLongitude(),
                        getBubbleProgress(), hasNoFence() ? item.getPoiId() : getFenceName());
                LogUtil.i("Location(" + targetFence.getLatitude() + "," + targetFence.getLongitude() +
                        "name:" + targetFence.getName() + ") is selected");
                // The result goes back under the extras fence_info and card_info.
                intent.putExtra("fence_info", targetFence);
                intent.putExtra("card_info", mCardInfo);
                setResult2(Activity.RESULT_OK, intent);

                LogUtil.d(mTag + " mPickPointType:" + pickPointType.getName());
                OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
                params.putParam("tsm_clickId", "confirmPoint")
                        .putParam("tsm_screenName", "cardLocSearch")
                        .putParam("tsm_channel", sourceChannel)
                        .putParam("tsm_confirmType", pickPointType.getName());
                OneTrackHelper.track("tsm_pageClick", params);
                finishFragment();
            }
        });
        searchAdapter = new SwipingCardLocationMapSearchAdapter(mAppContext);
        searchResultListView.setAdapter(searchAdapter);
        searchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a tip marks the pick as SEARCH, closes and clears the overlay, and
                // stores the tip's name. When the camera move ends, onCameraChangeFinish uses that
                // name as the search keyword once and then clears it.
                Tip data = searchAdapter.getItem(position);
                if (data != null) {
                    LogUtil.d(mTag + " map search return data = " + data.toString());
                    setPickPointType(PickPointType.SEARCH);
                    hideSearchView();
                    searchEditText.setText("");
                    selectedPlaceName = data.getName();
                    // getPoint is non-null here because onGetInputtips keeps only tips that have a
                    // point.
                    double latitude = data.getPoint().getLatitude();
                    double longitude = data.getPoint().getLongitude();
                    moveCamera(new LatLng(latitude, longitude), false);
                }
            }
        });

        // The empty view is added to the list's own parent so that setEmptyView can show it in
        // place of the list while no tips are loaded.
        emptyView = LayoutInflater.from(mAppContext).inflate(R.layout.swiping_card_location_map_search_empty, null);
        ((ViewGroup) searchResultListView.getParent()).addView(emptyView);
        searchResultListView.setEmptyView(emptyView);
    }

    private void initListeners() {
        mBackButton.setOnClickListener(this::onBackClick);

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLocating();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchView();
            }
        });

        updateNetworkState();
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateNetworkState();
                startLocating();
            }
        });

        deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
            }
        });

        searchCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearchView();
            }
        });

        bubbleSeekBar.setSeekBarListener(new BubbleSeekBar.SeekBarListener() {
            @Override
            public void onDecrease() {
                // The minus and plus buttons step the radius by 10, so 200 becomes 190 or 210.
                bubbleSeekBar.setProgress(bubbleSeekBar.getProgress() - 10);
            }

            @Override
            public void onProgressChanged(int progress) {
                // Every progress change redraws the circle and label around pickedPoint without
                // moving the camera.
                updateBubble(progress);
            }

            @Override
            public void onIncrease() {
                bubbleSeekBar.setProgress(bubbleSeekBar.getProgress() + 10);
            }
        });
    }

    private void initSearchInput() {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the text hides the delete icon, empties the tip list and returns before
                // any request is made. Non-empty text requests tips on every change, with the
                // query trimmed.
                if (s.length() <= 0) {
                    deleteImage.setVisibility(View.GONE);
                    searchAdapter.setData(new ArrayList<>());
                } else {
                    deleteImage.setVisibility(View.VISIBLE);
                }

                if (s.length() <= 0) {
                    return;
                }

                mapClient.requestInputTips(s.toString().trim(), new Inputtips.InputtipsListener() {
                    @Override
                    public void onGetInputtips(List<Tip> list, int i) {
                        // On a failed request the previous tips stay in the list and only the
                        // error code is logged.
                        if (i != AMapException.CODE_AMAP_SUCCESS) {
                            LogUtil.d(mTag + " map inputTips exception errorCode:" + i);
                            return;
                        }
                        List<Tip> data = new ArrayList<>();
                        // Tips without a point are dropped, because choosing a tip reads its point
                        // to move the camera.
                        for (Tip tip : list) {
                            if (tip.getPoint() != null) {
                                data.add(tip);
                            }
                        }
                        searchAdapter.setData(data);
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initMap(Bundle savedInstanceState) {
        // mapView.onCreate runs before the helper is built on this MapView. The listeners are all
        // set here, before the first camera move happens.
        mapView.onCreate(savedInstanceState);

        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Height seen on the previous layout pass; the marker is redrawn only when the map's
            // height changes, not on every pass.
            int lastHeight = 0;

            @Override
            public void onGlobalLayout() {
                if (pickedPoint == null) {
                    return;
                }

                LogUtil.d(mTag + " onGlobalLayout");
                if (mapView.getHeight() != lastHeight) {
                    lastHeight = mapView.getHeight();
                    showLocationMarker(new LatLng(pickedPoint.getLatitude(), pickedPoint.getLongitude()));
                }
            }
        });

        // If the helper cannot be built and the activity is present, a toast shows the error and
        // the screen closes before any further map setup runs.
        try {
            mapClient = new LocationMapHelper(mAppContext, mapView);
        } catch (Exception e) {
            LogUtil.e(mTag + " MapClient init failed:", e);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                ViewUtil.showToast(activity, e.getMessage());
                finishFragment();
                return;
            }
        }

        // 隐藏地图的缩放按钮
        mapClient.setZoomControlsEnabled(false);

        mapClient.setLocationSource(new LocationSource() {
            @Override
            public void activate(OnLocationChangedListener onLocationChangedListener) {
                LogUtil.d(mTag + " activate");
                // The listener is kept for showLocationMarker, which passes it to updateLocation
                // to draw the blue location dot.
                locationListener = onLocationChangedListener;
            }

            @Override
            public void deactivate() {
                LogUtil.d(mTag + " deactivate");
            }
        });

        mapClient.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Tapping the marker's info window hides the keyboard and shows a one-button
                // dialog about the fence scope, formatted with 500 and 100. It then records a
                // bubble click.
                ViewUtil.setSoftInputVisible(mAppContext, bubbleSeekBar, false);
                AlertDialogFragment dialogFragment =
                        new AlertDialogFragment.Builder(1)
                                .setTitle(getContext().getString(R.string.swiping_intelligent_selection_map_pick_point_fence_scope))
                                .setMessage(getContext().getString(R.string.swiping_intelligent_selection_map_pick_point_fence_explain,
                                        500, 100))
                                .build();
                dialogFragment.setPositiveButtonRes(R.string.tips_confirm, null);
                DialogUtils.showDialogAllowingStateLoss(dialogFragment, getFragmentManager(), "miuix");
                //open tracker
                OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
                params.putParam("tsm_clickId", "bubble");
                params.putParam("tsm_screenName", "cardLocSearch");
                OneTrackHelper.track("tsm_pageClick", params);

            }
        });

        // A new fence starts from the device location, while an edited fence moves straight to its
        // stored point. post delays that move until the map view has been attached and laid out.
        if (hasNoFence()) { //add type
            startLocating();
        } else { //edit type

            mapView.post(new Runnable() {
                @Override
                public void run() {
                    moveCamera(new LatLng(getPickPointLocation().getLatitude(), getPickPointLocation().getLongitude()), true);
                }
            });
        }

        mapClient.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                LogUtil.d(mTag + " onCameraChange");
                // While the camera moves, the circle and info window are removed;
                // onCameraChangeFinish draws them again.
                mapClient.removeCircle();
                mapClient.hideInfoWindow();
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                LogUtil.d(mTag + " onCameraChangeFinish mPickPointFrom = " + lastPickPointType.getName());
                // A rest below zoom 14 is corrected to 14 and returns here without picking a
                // point, so points are only taken at zoom 14 or closer. For example, pinching out
                // to 12 leads to zoomTo(14).
                if (cameraPosition.zoom < 14.0F) {
                    mapClient.zoomTo(14.0F);
                    return;
                }

                double latitude = cameraPosition.target.latitude;
                double longitude = cameraPosition.target.longitude;
                // The settled centre becomes pickedPoint and is used for the POI search.
                // selectedPlaceName is cleared right after, so a chosen tip's name serves as
                // keyword for only one search.
                pickedPoint = new LatLonPoint(latitude, longitude);
                doPoiSearch(selectedPlaceName, new LatLonPoint(latitude, longitude));
                selectedPlaceName = null;
                showLocationMarker(new LatLng(latitude, longitude));
                // This reports MAP, but setPickPointType keeps an earlier RECOMMEND or SEARCH
                // until a second camera rest follows.
                setPickPointType(PickPointType.MAP);
            }
        });
    }

    private void initViews(View view) {
        mBackButton = view.findViewById(R.id.btn_back);
        mapView = view.findViewById(R.id.mapView);
        locationButton = view.findViewById(R.id.btn_location);
        fenceResultLayout = view.findViewById(R.id.item_fence_result);
        searchButton = view.findViewById(R.id.btn_search);
        pickPointListView = view.findViewById(R.id.listView);
        networkErrorLayout = view.findViewById(R.id.item_fence_network_error);
        retryButton = view.findViewById(R.id.btn_retry);

        // The search overlay is inflated on its own and attached later to the activity's content
        // frame, not to this fragment's layout.
        contentFrame = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
        searchView = LayoutInflater.from(mAppContext).inflate(R.layout.swiping_card_location_map_serach, null);
        searchEditText = searchView.findViewById(R.id.edit_search);
        deleteImage = searchView.findViewById(R.id.img_delete);
        searchCancelButton = searchView.findViewById(R.id.btn_search_cancel);
        searchResultListView = searchView.findViewById(R.id.listView);

        bubbleSeekBar = view.findViewById(R.id.bubble_seek_bar);
        // The starting radius is 200 for a new fence, or the stored radius when editing.
        bubbleSeekBar.setProgress(fence == null
                ? 200
                : fence.getRadius());

        // The back button is moved below the status bar by the status bar's height plus a fixed
        // margin.
        mBackButton.setY(ViewUtil.getStatusBarHeight(mAppContext)
                + getResources().getDimensionPixelSize(R.dimen.swiping_card_intelligent_map_pick_point_back_icon_margin_top));
    }

    private boolean hasNoFence() {
        return fence == null;
    }

    private void onBackClick(View view) {
        handleBackPressed();
    }

    /**
     * true jumps to the point through moveToLocation. false keeps the current zoom but never goes
     * below 14, so zoom 12 becomes 14 while zoom 16 stays 16.
     */
    private void moveCamera(LatLng location, boolean goToLocation) {
        if (goToLocation) {
            mapClient.moveToLocation(location);
        } else {
            mapClient.moveToLocationWithZoom(location, Math.max(mapClient.getMap().getCameraPosition().zoom, 14.0F));
        }
    }

    private void readArguments() {
        Bundle bundle = getArguments();

        if (bundle == null) {
            return;
        }

        // Falls back to "dalmedor" when the key is absent; the field keeps the same default when
        // there are no arguments.
        sourceChannel = bundle.getString("extra_source_channel", "dalmedor");
        // getParcelable yields null when the key is missing, which leaves the screen in add mode.
        fence = bundle.getParcelable("fence_info");
    }

    private void updateBubble(int bubbleProgress) {
        if (pickedPoint != null) {
            zoomAndShowBubble(new LatLng(pickedPoint.getLatitude(), pickedPoint.getLongitude()), bubbleProgress);
        }
    }

    /**
     * Updates the reported pick point type. A MAP type only replaces it when the previous type was MAP as well.
     *
     * @param pickPointType current pick point type
     */
    private void setPickPointType(PickPointType pickPointType) {
        // Trace: a location fix sets RECOMMEND, and last becomes RECOMMEND. Its camera rest then
        // calls MAP; last is not MAP, so RECOMMEND stays and last becomes MAP. A later drag calls
        // MAP with last already MAP, so the type becomes MAP. A SEARCH selection survives its own
        // camera move the same way.
        if (pickPointType == PickPointType.MAP) {
            if (lastPickPointType == PickPointType.MAP) {
                this.pickPointType = pickPointType;
            }
        } else {
            this.pickPointType = pickPointType;
        }
        // last always follows the argument, even when the reported type is kept.
        lastPickPointType = pickPointType;
    }

    private void startLocating() {
        // Location results come back through onLocationChanged on this fragment.
        mapClient.startLocation(this);
    }

    private void zoomAndShowBubble(LatLng location, int bubbleRadius) {
        // Redraws only the circle and the label, leaving the marker position and the location dot
        // as they are.
        mapClient.removeCircle();
        mapClient.showCircle(location, bubbleRadius);
        mapClient.updateMarkerInfo(buildBubbleText(String.valueOf(getBubbleProgress())));
    }

    private void showLocationMarker(LatLng location) {
        // clearMap wipes everything, so the circle, the marker with its radius label, and the
        // location dot at lastLocation are all drawn again.
        mapClient.clearMap();
        mapClient.showCircle(location, getBubbleProgress());
        mapClient.showMarker(R.drawable.swiping_card_map_pick_point, buildBubbleText(String.valueOf(getBubbleProgress())));
        mapClient.updateLocation(R.drawable.swiping_card_map_blue_dot, locationListener, lastLocation);
    }

    public void handleBackPressed() {
        // Back closes the search overlay first; only when the overlay is closed does back finish
        // the screen.
        if (searchShowing) {
            hideSearchView();
        } else {
            finishFragment();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // initViews fills the view fields that the following init methods use. initMap comes last
        // because its callbacks use the adapters and views set up before it.
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initListeners();
        initSearchInput();
        initPickPointList();
        initMap(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Arguments are read in onPostCreate, before initViews uses fence for the starting radius.
        readArguments();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.swiping_card_location_map_pick_point_fragment, container, false);
    }

    public void finishFragment() {
        // The radius at closing time is tracked on every finish, whether or not a point was
        // confirmed.
        finishActivity();
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "cardLocSearch")
                .putParam("tsm_scope", getBubbleProgress());
        OneTrackHelper.track("tsm_dalmeDorFragment", params);
    }

    @Override
    public void onPoiItemFound(PoiItem poiItem, int code, PoiSearch.Query query) {
        // Single-item POI lookups are only logged.
        LogUtil.d(mTag + " onPoiItemSearched");
    }

    @Override
    protected ViewGroup getInsetsTarget(View container) {
        return pickPointListView;
    }

    @Override
    public void onPoiResultFound(PoiResult poiResult, int code, PoiSearch.Query query) {
        LogUtil.d(mTag + " onPoiSearched：code = " + code);
        // Failed, empty or outdated results clear the list. Comparing the result's query with the
        // query passed in drops a reply that belongs to an earlier search.
        if (code != AMapException.CODE_AMAP_SUCCESS || poiResult == null || poiResult.getQuery() == null ||
                !poiResult.getQuery().equals(query) || poiResult.getPois().isEmpty()) {
            LogUtil.d(mTag + " No search results ");
            pickPointAdapter.setData(null);
            return;
        }

        List<PoiItem> pois = poiResult.getPois();
        PoiItem first = pois.get(0);
        LogUtil.d(mTag + " Before the poi result： " + first.getLatLonPoint() + " poiId = " + first.getPoiId());
        // The first POI's coordinates are overwritten with pickedPoint, so confirming the top
        // entry saves the exact camera centre under that POI's name and id.
        first.getLatLonPoint().setLatitude(pickedPoint.getLatitude());
        first.getLatLonPoint().setLongitude(pickedPoint.getLongitude());
        LogUtil.d(mTag + " After the poi result：" + first.getLatLonPoint() + " poiId = " + first.getPoiId());

        pickPointAdapter.setData(pois);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Records the screen view with the channel read from the arguments, then hides the action
        // bar, leaving the layout's own back button for navigation.
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "cardLocSearch")
                .putParam("tsm_channel", sourceChannel);
        OneTrackHelper.track("tsm_dalmeDorFragment", params);

        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the map helper before the fragment itself is destroyed.
        mapClient.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation == null) {
            return;
        }

        LogUtil.d(mTag + " onLocationChanged");
        // A fix with a nonzero error code is logged but still used. The type becomes RECOMMEND,
        // the fix is kept for the blue dot, and the camera jumps to it.
        if (amapLocation.getErrorCode() != 0) {
            LogUtil.w(mTag + " location Error, ErrCode:"
                    + amapLocation.getErrorCode() + ", errInfo:"
                    + amapLocation.getErrorInfo());
        }
        setPickPointType(PickPointType.RECOMMEND);
        lastLocation = amapLocation;
        double latitude = amapLocation.getLatitude();
        double longitude = amapLocation.getLongitude();
        moveCamera(new LatLng(latitude, longitude), true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The MapView is driven through its own lifecycle calls here and in onResume and
        // onSaveInstanceState; its onCreate call is in initMap.
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }
}
