/*
 * Lets the user pick a city from a list fetched by the presenter and returns it to the caller as
 * an activity result. initView sets up the adapter and then calls fetchCities, and the answer
 * arrives through fetchCitiesSuccess or fetchCitiesFail. On success the adapter gets a "hotCities"
 * marker row followed by the common cities, while mCopyCommonCityList keeps the common cities
 * alone as the search source. Typing filters that source by substring and swaps the adapter's
 * list, and clearing or cancelling the search restores the full list. Choosing a city from the
 * grid or from the list puts its CityInfo under SELECTED_CITY in the result intent and finishes.
 */
package com.miui.tsmclient.ui;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.tsmclient.R;
import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.dalmedor.entity.CityInfo;
import com.miui.tsmclient.presenter.ChooseRecommendationCityContract;
import com.miui.tsmclient.presenter.ChooseRecommendationCityPresenter;
import com.miui.tsmclient.util.ObjectUtils;
import com.miui.dalmedor.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import miui.app.ActionBar;

public class ChooseRecommendationCityFragment extends BaseFragment implements ChooseRecommendationCityContract.View {
    /**
     * The same key reads the incoming current city name as a String and writes the chosen CityInfo
     * as a Parcelable.
     */
    public static final String SELECTED_CITY = "selected_city";

    private ChooseRecommendationCityPresenter mPresenter;

    /**
     * Holds the marker row at index 0 followed by every common city. It is cleared and refilled in
     * place, so the adapter can keep the same reference.
     */
    private List<CityInfo> mCityList = new ArrayList<>();
    /**
     * Grid positions index this list directly, because the adapter hands this same list to the
     * grid.
     */
    private List<CityInfo> mHotCityList = new ArrayList<>();
    /**
     * Points at the presenter's list itself rather than a copy. It lacks the marker row, so a
     * search never yields the grid row.
     */
    private List<CityInfo> mCopyCommonCityList = new ArrayList<>();

    private TextView mCurrentCityTv;
    private TextView mCancelTv;
    private EditText mSearchCityEt;
    private ImageView mDeleteIv;
    private RecyclerView mCityListRv;
    private LinearLayout mErrorLayout;
    private TextView mErrorTv;
    private View mDivider;

    private String mCurrentCity;

    private ChooseRecommendationCityAdapter mChooseCityAdapter;
    /**
     * Shared by the delete icon and the cancel text. Only cancel also drops focus and hides
     * itself. Setting empty text also fires afterTextChanged, which restores the full list a
     * second time.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.search_cancel) {
                mSearchCityEt.clearFocus();
                mCancelTv.setVisibility(View.GONE);
            }
            mSearchCityEt.setText("");
            mChooseCityAdapter.updateData(mCityList, mHotCityList);
        }
    };

    private ChooseRecommendationCityAdapter.OnItemClickListener mItemClickListener = new ChooseRecommendationCityAdapter.OnItemClickListener() {

        @Override
        public void onItemClick(int pos, CityInfo cityInfo) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable(SELECTED_CITY, cityInfo);
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    private AdapterView.OnItemClickListener mHotCityItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Relies on the grid's position matching the order of mHotCityList.
            CityInfo cityInfo = mHotCityList.get(position);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable(SELECTED_CITY, cityInfo);
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are optional; without them the current city line stays hidden.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mCurrentCity = bundle.getString(SELECTED_CITY);
        }
        initActionBar();
        initView(view);
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.choose_recommendation_city_fragment, container, false);
    }

    @Override
    protected IPresenter onCreatePresenter() {
        mPresenter = new ChooseRecommendationCityPresenter();
        return mPresenter;
    }

    @Override
    public void fetchCitiesSuccess(List<CityInfo> hotCityList, List<CityInfo> citiesInfoList) {
        mErrorLayout.setVisibility(View.GONE);

        // Assigned before the list is filled, so a later search filters exactly the cities shown.
        mCopyCommonCityList = citiesInfoList;

        mHotCityList.clear();
        mHotCityList.addAll(hotCityList);

        mCityList.clear();
        // Put first so the grid heads the list. The adapter draws a row as the grid when its group
        // id is "hotCities".
        CityInfo cityInfo = new CityInfo("hotCities");
        mCityList.add(cityInfo);
        mCityList.addAll(citiesInfoList);
        mChooseCityAdapter.updateData(mCityList, mHotCityList);
    }

    @Override
    public void fetchCitiesFail() {
        // The fetch failure reuses the search error layout with its own message.
        mCityListRv.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.VISIBLE);
        mErrorTv.setText(R.string.choose_recommended_city_empty);
    }

    private void initActionBar() {
        ActionBar actionBar = (ActionBar) (getActivity()).getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.nextpay_choose_issue_city_title);
        }
    }

    private void initView(View view) {
        mErrorLayout = view.findViewById(R.id.error_layout);
        mErrorLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        mErrorTv = view.findViewById(R.id.error_description);
        // Error text is enlarged and pushed down by 200 pixels, and the icon is hidden. This
        // tailors the shared error layout to this screen.
        mErrorTv.setTextSize(20);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mErrorTv.getLayoutParams();
        layoutParams.setMargins(0, 200, 0, 0);
        mErrorTv.setLayoutParams(layoutParams);

        ImageView errorIcon = view.findViewById(R.id.error_icon);
        errorIcon.setVisibility(View.GONE);

        mSearchCityEt = view.findViewById(R.id.search_edit);
        mSearchCityEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus reveals the delete and cancel controls, and losing focus hides the soft
                // keyboard.
                if (hasFocus) {
                    mDeleteIv.setVisibility(View.VISIBLE);
                    mCancelTv.setVisibility(View.VISIBLE);
                } else {
                    UiUtils.showSoftInputMethod(mContext, v, false);
                }
            }
        });

        mSearchCityEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit first resets to the list view. The query path below may switch back to
                // the error state when nothing matches.
                mCityListRv.setVisibility(View.VISIBLE);
                mDivider.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.GONE);


                Editable queryString = mSearchCityEt.getEditableText();
                if (queryString.length() >= 1) {
                    queryCityInfoFromEditViewInput();
                    mDeleteIv.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the icon's space, so the field does not
                    // shift.
                    mDeleteIv.setVisibility(View.INVISIBLE);
                    mChooseCityAdapter.updateData(mCityList, mHotCityList);
                }
            }
        });

        mDeleteIv = view.findViewById(R.id.search_edit_delete);
        // The icon starts hidden until focus or text appears.
        mDeleteIv.setVisibility(View.INVISIBLE);
        mDeleteIv.setOnClickListener(mClickListener);

        mCancelTv = view.findViewById(R.id.search_cancel);
        mCancelTv.setOnClickListener(mClickListener);

        mCurrentCityTv = view.findViewById(R.id.current_city_name);
        mCityListRv = view.findViewById(R.id.city_list);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mCityListRv.setLayoutManager(layoutManager);

        mChooseCityAdapter = new ChooseRecommendationCityAdapter(getContext());
        mChooseCityAdapter.setOnItemClickListener(mItemClickListener, mHotCityItemClickListener);
        mCityListRv.setAdapter(mChooseCityAdapter);
        mCityListRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Starting a drag on the list hides the keyboard.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    UiUtils.showSoftInputMethod(recyclerView.getContext(), recyclerView, false);
                }
            }
        });

        mDivider = view.findViewById(R.id.divider);

        // An empty or missing name leaves the current city line hidden.
        if (!TextUtils.isEmpty(mCurrentCity)) {
            mCurrentCityTv.setText(getResources().getString(R.string.nextpay_choose_issue_city_current_city, mCurrentCity));
            mCurrentCityTv.setVisibility(View.VISIBLE);
        }

        // Called after the adapter is attached, so the success callback has an adapter to update.
        mPresenter.fetchCities();
    }

    private void queryCityInfoFromEditViewInput() {
        String queryString = mSearchCityEt.getText().toString();
        // Any Latin letter in the query switches the search to the English names. "sh" therefore
        // matches within mCityNameEn, while a query without letters matches within mCityName.
        // Matching is case-sensitive because no flags are given.
        boolean matchCityNameEn = Pattern.compile("[A-Za-z]").matcher(queryString).find();

        // user input is matched literally, not as a regular expression
        Pattern pattern = Pattern.compile(Pattern.quote(queryString));
        List<CityInfo> citiesInfoList = new ArrayList<>();
        for (CityInfo cityInfo:mCopyCommonCityList) {
            Matcher matcher;
            if (matchCityNameEn) {
                matcher = pattern.matcher(cityInfo.mCityNameEn);
            } else {
                matcher = pattern.matcher(cityInfo.mCityName);
            }
            if (matcher.find()) {
                citiesInfoList.add(cityInfo);
            }
        }

        // No match hides the list and shows the divider plus the "no result" message.
        if (ObjectUtils.isCollectionEmpty(citiesInfoList)) {
            mCityListRv.setVisibility(View.GONE);
            mDivider.setVisibility(View.VISIBLE);
            mErrorLayout.setVisibility(View.VISIBLE);
            mErrorTv.setText(R.string.nextpay_search_city_result_empty);
        } else {
            // Filtered rows carry no marker row, so the grid is absent during a search.
            mChooseCityAdapter.updateData(citiesInfoList, mHotCityList);
        }

    }

}
