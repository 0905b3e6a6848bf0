/*
 * Lets the user pick an issue city and returns the chosen CityInfo to the calling activity as a
 * RESULT_OK result under "selected_city". onViewCreated reads the current city name from the
 * arguments before initViews shows it, wires the widgets and asks the presenter for cities. The
 * presenter answers through showCities or showCityListError. Three lists share the work: allCities
 * is the unfiltered list, displayedCities holds hot cities, and searchableCities is what a query
 * is run against. Typing swaps the adapter to the matches or to the empty-result message, and
 * clearing the query restores the unfiltered list.
 */
package com.miui.dalmedor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tracking.OneTrackHelper;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CityInfo;
import com.miui.tsmclient.presenter.ChooseCityPresenter;
import com.miui.tsmclient.presenter.ChooseCityView;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ViewUtil;

import mvp.BasePresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class CityChooseFragment extends ProgressFragment implements ChooseCityView {

    private LinearLayout errorLayout;
    private TextView errorDescription;
    private ChooseCityPresenter presenter;
    private RecyclerView cityList;
    private CityListAdapter cityAdapter;
    private TextView currentCityView;
    private EditText searchEdit;
    private ImageView searchDeleteView;
    private TextView searchCancelView;
    /**
     * List shown while no query is active: a "hotCities" header placeholder followed by every open
     * city. It is rebuilt in place by showCities.
     */
    private List<CityInfo> allCities = new ArrayList<>();
    /**
     * Hot cities, handed to the adapter next to whichever list is shown. itemClickListener indexes
     * into it by position.
     */
    private List<CityInfo> displayedCities = new ArrayList<>();
    /**
     * Open cities that a search runs against. showCities replaces it with the presenter's list by
     * reference, so hot cities are searched only if they are also open.
     */
    private List<CityInfo> searchableCities = new ArrayList<>();
    /**
     * City name from the arguments. When it is null or empty, the current-city line shows the
     * location-empty text instead.
     */
    private String selectedCity;
    private View divider;

    /**
     * Shared by the delete icon and the cancel text. Both clear the query and show the unfiltered
     * list again. Cancel also gives up focus and hides itself.
     */
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.search_cancel) {
                // Losing focus runs the focus listener, which hides the soft keyboard.
                searchEdit.clearFocus();
                searchCancelView.setVisibility(View.GONE);
            }
            searchEdit.setText("");
            cityAdapter.setCities(allCities, displayedCities);
        }
    };

    /**
     * Handles a city tap reported by the adapter: logs the choice, returns the CityInfo under
     * "selected_city" with RESULT_OK and closes the activity.
     */
    private CityListAdapter.OnCityClickListener cityClickListener
            = new CityListAdapter.OnCityClickListener() {
        @Override
        public void onCityClick(int position, CityInfo city) {
            trackCitySelect(city.mCityName);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable("selected_city", city);
            intent.putExtras(bundle);
            setResult2(Activity.RESULT_OK, intent);
            finishActivity();
        }
    };

    /**
     * Same result path as cityClickListener, but it looks the city up by position in
     * displayedCities. The position must therefore index the hot city list.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CityInfo chosenCity = displayedCities.get(position);
            trackCitySelect(chosenCity.mCityName);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable("selected_city", chosenCity);
            intent.putExtras(bundle);
            setResult2(Activity.RESULT_OK, intent);
            finishActivity();
        }
    };

    /**
     * Nothing happens when the activity has no action bar.
     */
    private void setupActionBar() {
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setTitle(R.string.nextpay_choose_issue_city_title);
    }

    /**
     * Presenter must already exist, since both the retry button and the fetch at the end call it.
     * The search listeners use searchDeleteView and searchCancelView, which are assigned further
     * down; this works because the listeners only run after setup.
     */
    private void initViews(View view) {
        errorLayout = view.findViewById(R.id.error_layout);
        errorLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        errorDescription = view.findViewById(R.id.error_description);
        errorDescription.setTextSize(20);
        View retryButton = view.findViewById(R.id.button_retry);
        retryButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSafeClick(View v) {
                presenter.fetchCities();
            }
        });
        // The cast needs the description's parent to be a LinearLayout. The 200 pixel top margin
        // moves the message down inside the error layout.
        ViewGroup.MarginLayoutParams params = (LinearLayout.LayoutParams) errorDescription.getLayoutParams();
        params.setMargins(0, 200, 0, 0);
        errorDescription.setLayoutParams(params);

        searchEdit = (EditText) view.findViewById(R.id.search_edit);
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus reveals the delete and cancel controls. Losing focus only hides the
                // keyboard; the controls stay until cancel is clicked.
                if (hasFocus) {
                    searchDeleteView.setVisibility(View.VISIBLE);
                    searchCancelView.setVisibility(View.VISIBLE);
                } else {
                    ViewUtil.setSoftInputVisible(mAppContext, v, false);
                }
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit first returns to the list view. filterCities may switch back to the
                // error layout when nothing matches.
                cityList.setVisibility(View.VISIBLE);
                divider.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                // A query of one character or more is filtered. An empty query hides the delete
                // icon with INVISIBLE, so it keeps its space, and shows the unfiltered list.
                if (searchEdit.getEditableText().length() >= 1) {
                    filterCities();
                    searchDeleteView.setVisibility(View.VISIBLE);
                } else {
                    searchDeleteView.setVisibility(View.INVISIBLE);
                    cityAdapter.setCities(allCities, displayedCities);
                }
            }
        });
        searchDeleteView = view.findViewById(R.id.search_edit_delete);
        // Starts invisible and appears on focus or once text is typed.
        searchDeleteView.setVisibility(View.INVISIBLE);
        searchDeleteView.setOnClickListener(searchClickListener);
        searchCancelView = view.findViewById(R.id.search_cancel);
        searchCancelView.setOnClickListener(searchClickListener);

        currentCityView = view.findViewById(R.id.current_city_name);
        cityList = view.findViewById(R.id.city_list);
        cityList.setLayoutManager(new LinearLayoutManager(getActivity()));
        cityAdapter = new CityListAdapter(getContext());
        cityAdapter.setOnCityClickListener(cityClickListener, itemClickListener);
        cityList.setAdapter(cityAdapter);
        cityList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Starting to drag the list hides the keyboard so that it does not cover the
                // results.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    ViewUtil.setSoftInputVisible(recyclerView.getContext(), recyclerView, false);
                }
            }
        });
        divider = view.findViewById(R.id.divider);
        currentCityView.setText(getResources().getString(R.string.nextpay_choose_issue_city_current_city,
                TextUtils.isEmpty(selectedCity) ? getString(R.string.nextpay_choose_issue_city_location_empty) : selectedCity));
        // Fetched again by the retry button if it fails.
        presenter.fetchCities();
    }

    /**
     * The query is used as a case-sensitive regular expression, and find accepts a match anywhere
     * in the name. For example, in English mode "jing" keeps "Beijing" and "Nanjing", but "bei"
     * does not keep "Beijing".
     */
    private void filterCities() {
        String cityName = searchEdit.getText().toString();
        Pattern pattern;
        // Queries containing Latin letters are matched against the English city names
        boolean enMode = Pattern.compile("[A-Za-z]").matcher(cityName).find();
        List<CityInfo> result = new ArrayList<>();
        try {
            // Characters such as "." or "(" act as regex syntax here. An unbalanced "(" throws, is
            // logged, and leaves result empty.
            pattern = Pattern.compile(cityName);
            for (CityInfo crc : searchableCities) {
                boolean matches = enMode
                        ? pattern.matcher(crc.mCityNameEn).find()
                        : pattern.matcher(crc.mCityName).find();
                if (matches) {
                    result.add(crc);
                }
            }
        } catch (PatternSyntaxException e) {
            Logger.error("queryCityInfoFromEditViewInput fail: ", e);
        }
        // No match, including an invalid pattern, hides the list and shows the empty-result
        // message with the divider.
        if (CollectionUtils.isListEmpty(result)) {
            cityList.setVisibility(View.GONE);
            divider.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.VISIBLE);
            errorDescription.setText(R.string.nextpay_search_city_result_empty);
        } else {
            cityAdapter.setCities(result, displayedCities);
        }
    }

    /**
     * Sends a page-click event carrying the chosen city name and this screen's name.
     */
    private void trackCitySelect(String cityName) {
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_clickId", "citySelect")
                .putParam("tsm_city", cityName)
                .putParam("tsm_screenName", "issueCityChoose");
        OneTrackHelper.track("tsm_pageClick", eventParams);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // selectedCity must be read before initViews, which writes it into the current-city line
        // and starts the fetch.
        Bundle bundle = getArguments();
        if (bundle != null) {
            selectedCity = bundle.getString("selected_city");
        }
        setupActionBar();
        initViews(view);
        // Records a tracking event for this screen once the view is built.
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_screenName","issueCityChoose");
        OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.choose_recommendation_city_fragment, container, false);
    }

    @Override
    protected ViewGroup getInsetsTarget(View view) {
        return cityList;
    }

    /**
     * Shows the fetch failure in the shared error layout, whose retry button fetches again.
     */
    @Override
    public void showCityListError() {
        cityList.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorDescription.setText(R.string.choose_recommended_city_empty);
    }

    @Override
    protected BasePresenter createPresenter() {
        // Keeps a typed reference to the presenter given to the base class, for fetchCities calls.
        presenter = new ChooseCityPresenter();
        return presenter;
    }

    /**
     * Example: 3 hot and 50 open cities give displayedCities 3 entries and allCities 51 entries,
     * the header included. The search field is left as it is, so a query already typed is not
     * re-applied to the new data.
     */
    @Override
    public void showCities(List<CityInfo> hotCities, List<CityInfo> openCities) {
        errorLayout.setVisibility(View.GONE);
        cityList.setVisibility(View.VISIBLE);
        searchableCities = openCities;
        // Cleared and refilled in place rather than replaced, because itemClickListener reads this
        // same list object.
        displayedCities.clear();
        displayedCities.addAll(hotCities);
        allCities.clear();
        // Header entry for the hot city section
        CityInfo hotCityPlaceHolder = new CityInfo("hotCities");
        allCities.add(hotCityPlaceHolder);
        allCities.addAll(openCities);
        cityAdapter.setCities(allCities, displayedCities);
    }

    @Override
    protected void updateHorizontalMargin() {
        // Runs after the base class margins and needs getView to be non-null, since the search row
        // is looked up from it.
        super.updateHorizontalMargin();
        ViewUtil.setMarginHorizontal(currentCityView, R.dimen.choose_recommended_city_current_city_content_margin_start);
        View searchContainer = getView().findViewById(R.id.search_container);
        ViewUtil.setMarginHorizontal(searchContainer, R.dimen.choose_recommended_city_search_margin_horizontal);
        ViewUtil.setMarginHorizontal(divider, R.dimen.divider_margin_horizontal);
        ViewUtil.setMarginHorizontal(cityList, R.dimen.common_margin_horizontal);
    }

}
