/*
 * Lets the user search communities by keyword inside a search action mode and hands the tapped one
 * back to the calling activity. Each edit in the search input reaches search(): blank text clears
 * the list locally, and other text goes to the view model's loadDetail. The observed detail result
 * then comes back through onSearchResult and is split into success or failure handling. The
 * communities field is shared by the adapter and the item click listener, so a tapped position
 * indexes the list last passed to updateData. onCreate creates the view model and onViewCreated
 * starts the action mode, so both must run before any typing is handled.
 */
package com.miui.tsmclient.ui.door;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import app.evreza.response.CommunityListResponse;
import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.CommunityInfo;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.viewmodel.CommunityViewModel;

import java.util.ArrayList;
import java.util.List;
import com.miui.dalmedor.ui.door.DoorCardCommunitySearchAdapter;

public class DoorCardCommunitySearchFragment extends ProgressFragment {
    private CommunityViewModel viewModel;
    private DoorCardCommunitySearchAdapter searchAdapter;

    private View searchLayout;
    private View emptyLayout;
    private ListView resultList;
    /**
     * Starts empty so onViewCreated can bind the adapter before any search. A successful search
     * replaces it, and blank input or an empty or failed result clears it in place.
     */
    private List<CommunityInfo> communities = new ArrayList<>();

    /**
     * Attaches the text watcher when the search mode is created and removes it when the mode is
     * destroyed.
     */
    private miuix.view.SearchActionMode.Callback actionModeCallback = new SearchActionModeCallback();

    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Hides the no-results layout on every edit, so an empty state left from an earlier
            // query does not stay up while the new query runs.
            emptyLayout.setVisibility(View.GONE);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // There is no debouncing here, so every edit that leaves non-blank text issues a new
            // loadDetail request.
            search(s);
        }
    };

    private void onSearchResult(CommunityListResponse response) {
        // A null response is ignored and leaves the current list and layouts as they are.
        if (response != null) {
            if (response.isSuccess()) {
                // The response's selected id is what the adapter receives as its keyword.
                onSearchSuccess(response, response.getSelectedId());
            } else {
                onSearchFailed(response.getErrorCode(), response.getErrorDesc());
            }
        }
    }

    private void onSearchFailed(int errorCode, String errorMsg) {
        Logger.error("queryCommunityListByHotKey onFailed called. errorCode:" + errorCode + ", errorMsg:" + errorMsg);
        // Logging comes before the check, so failures are recorded even after the fragment stops
        // being active, but the views are only touched while it is active.
        if (!isFragmentActive()) {
            return;
        }
        showEmptyResult();
    }

    private void onSearchSuccess(CommunityListResponse response, String keyWord) {
        Logger.info("queryCommunityListByHotKey onSuccess called.");
        if (!isFragmentActive()) {
            return;
        }
        // An empty successful response is handled exactly like a failure and shows the no-results
        // layout.
        if (response.isEmpty()) {
            showEmptyResult();
        } else {
            searchAdapter.setKeyWord(keyWord);
            // Replaces the reference, so the click listener's positions now index into this
            // response's list.
            communities = response.getCommunities();
            searchAdapter.updateData(communities);
            emptyLayout.setVisibility(View.GONE);
            resultList.setVisibility(View.VISIBLE);
        }
    }

    private void search(Editable text) {
        // Trimming makes whitespace-only input count as empty, so "  " hides the list without
        // sending a request.
        String key = text.toString().trim();
        if (TextUtils.isEmpty(key)) {
            resultList.setVisibility(View.GONE);
            communities.clear();
            searchAdapter.updateData(communities);
        } else {
            // The inherited dialog is made non-cancelable before the request goes out.
            mAlertDialog.setCancelable(false);
            viewModel.loadDetail(key);
        }
    }

    private void showEmptyResult() {
        // Cleared in place so the adapter and the click listener keep seeing the same, now empty,
        // list.
        communities.clear();
        searchAdapter.updateData(communities);
        emptyLayout.setVisibility(View.VISIBLE);
        resultList.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchLayout = view.findViewById(R.id.door_card_community_search_layout);

        emptyLayout = view.findViewById(R.id.nextpay_door_card_community_search_result_empty_ll);

        resultList = view.findViewById(R.id.nextpay_door_card_community_search_result_list);

        resultList.setOnItemClickListener(itemClickListener);
        searchAdapter = new DoorCardCommunitySearchAdapter(getContext());
        resultList.setAdapter(searchAdapter);
        searchAdapter.updateData(communities);
        // Must come after the view lookups above, because the callback's onCreateActionMode uses
        // searchLayout and resultList.
        mActivity.startActionMode(actionModeCallback);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nextpay_door_card_community_search_fragment, container, false);
    }

    @Override
    protected ViewGroup getInsetsTarget(View mainView) {
        // Window insets are applied to the result list, not to the whole content view.
        return resultList;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent();
            // The position indexes communities, so it relies on the adapter showing that same
            // list. The entry is cast to Parcelable and stored under "community_info", the key
            // DoorCardVerifySmsFragment reads in readArguments.
            intent.putExtra("community_info", (Parcelable) communities.get(position));
            setResult2(Activity.RESULT_OK, intent);
            // The result is set before finishing so the caller receives RESULT_OK with the chosen
            // community.
            finishActivity();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(CommunityViewModel.class);
        // The observer is bound to this fragment's lifecycle, so responses arrive only while it is
        // at least started.
        viewModel.getDetailResult().observe(this, response -> onSearchResult(response));
    }

    private class SearchActionModeCallback implements miuix.view.SearchActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            miuix.view.SearchActionMode searchActionMode = (miuix.view.SearchActionMode) mode;
            searchActionMode.setAnchorView(searchLayout);
            searchActionMode.setResultView(resultList);
            // The list stays hidden until the first non-empty result makes it visible.
            resultList.setVisibility(View.GONE);
            searchActionMode.getSearchInput().addTextChangedListener(searchTextWatcher);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            ((miuix.view.SearchActionMode) mode).getSearchInput().removeTextChangedListener(searchTextWatcher);
            // Leaving the search mode also finishes the whole activity, so this screen never stays
            // open without an active search.
            resultList.setVisibility(View.GONE);
            mActivity.finish();
        }
    }
}
