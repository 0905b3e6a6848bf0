/*
 * Shows the banks that support one-click binding and lets the user search them and pick one.
 * onViewCreated shows progress and asks the presenter for the list; showBankInfo and
 * showBankInfoError post to the handler to fill the adapter or show the empty hint. bankList keeps
 * the full list, and the search action mode filters it into the adapter as the user types. A tap
 * opens the card type screen as request 20, and an OK result from it is passed up and closes the
 * host activity.
 */
package app.bankcard2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tracking.OneTrackHelper;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.tsmclient.entity.BankInfo;
import com.miui.tsmclient.entity.BankInfoResponse;
import com.miui.tsmclient.presenter.BankInfoPresenter;
import com.miui.tsmclient.presenter.BankInfoView;
import com.miui.dalmedor.ui.BankCardListAdapter;
import com.miui.dalmedor.ui.bankcard.Token2SelectBankCardTypeActivity;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;

import mvp.BasePresenter;
import decoration.DividerDecoration;

import miuix.view.SearchActionMode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * bank card list view (one key binding support)
 */
public class OneClickCardListFragment extends BaseBankCardFragment<BankCardInfo> implements BankInfoView {
    /**
     * Taken from the last non-empty bank list response and sent with each tap to the card type
     * screen.
     */
    private boolean protocolSupported;
    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            bankListView.setVisibility(View.VISIBLE);
            errorHintView.setVisibility(View.GONE);
            errorDescView.setVisibility(View.GONE);
            if (s.length() < 1) {
                bankListAdapter.setBankCards(bankList);
            } else {
                filterBanks(s);
            }
        }
    };
    private View errorHintView;
    private TextView errorDescView;
    private View searchLayout;
    private SearchActionMode.Callback actionModeCallback = new ActionModeCallback();

    private RecyclerView bankListView;
    private BankCardListAdapter bankListAdapter;
    /**
     * Full list from the last non-empty response; filtering reads it and never changes it.
     */
    private List<BankInfo> bankList = new ArrayList<>();

    private BankInfoPresenter presenter;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.token2_one_click_card_binding_fragment, container, false);
    }

    @Override
    protected ViewGroup getInsetsTarget(View contentView) {
        // Returns the bank list view, which is null until onViewCreated assigns it.
        return bankListView;
    }

    @Override
    protected BasePresenter createPresenter() {
        // Created once and reused; onViewCreated calls presenter directly, so this has to run
        // before it.
        if (presenter == null) {
            presenter = new BankInfoPresenter();
        }
        return presenter;
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        errorHintView = rootView.findViewById(R.id.tv_error_hint);
        errorDescView = rootView.findViewById(R.id.tv_error_desc);

        bankListView = rootView.findViewById(R.id.bank_card_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        bankListView.setLayoutManager(linearLayoutManager);
        bankListAdapter = new BankCardListAdapter(mActivity);
        bankListView.setAdapter(bankListAdapter);

        bankListView.addItemDecoration(new DividerDecoration(mActivity));
        bankListAdapter.setOnItemClickListener((items, view, position, bankInfo) -> onBankClicked(items, view, position, bankInfo));

        searchLayout = rootView.findViewById(R.id.card_binding_search_layout);
        searchLayout.setOnClickListener(v -> onSearchClicked(v));

        ((TextView) rootView.findViewById(android.R.id.input)).setHint(R.string.token2_one_click_card_binding_search);
        // Progress stays up until showBankList or showBankListFailed hides it.
        showProgress();

        presenter.queryBankListOfOneKey();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();

        // Rebinds every row after the margins change.
        bankListAdapter.notifyDataSetChanged();
        bankListAdapter.refresh();
    }

    private void onBankClicked(List<?> items, View view, int position, BankInfo bankInfo) {
        OneTrackHelper.EventParams ep = new OneTrackHelper.EventParams();
        ep.putParam("tsm_clickId", "chooseBank")
                .putParam("tsm_screenName", "mipayOneClickCardList")
                .putParam("tsm_bankName", bankInfo == null ? "" : bankInfo.getBankName());
        OneTrackHelper.track("tsm_pageClick", ep);

        Intent intent = new Intent(mAppContext, Token2SelectBankCardTypeActivity.class);
        // The extra is the clicked item cast to Parcelable, so list items must be Parcelable; the
        // bankInfo argument is used only for tracking.
        intent.putExtra("oneClickCardBinding", (Parcelable) items.get(position));
        intent.putExtra("protocolSwitch", protocolSupported);
        startActivityForResult(intent, 20);
    }

    private void onSearchClicked(View v) {
        // The callback attaches the search watcher when the mode is created and removes it when
        // the mode ends.
        mActivity.startActionMode(actionModeCallback);
    }

    private void filterBanks(Editable s) {
        String searchString = s.toString();
        List<BankInfo> results = new ArrayList<>();

        try {
            // Search text is matched literally
            Pattern pattern = Pattern.compile(Pattern.quote(searchString));
            for (BankInfo candidate : bankList) {
                // Case-sensitive substring match on the bank name; quoting makes a query such as
                // a.b match only the literal text a.b.
                if (pattern.matcher(candidate.getBankName()).find()) {
                    results.add(candidate);
                }
            }
        } catch (Exception e) {
            Logger.logException("queryBankInfoFromEditViewInput fail:", e);
        }

        // No match hides the list and shows the hint text.
        if (CollectionUtils.isListEmpty(results)) {
            bankListView.setVisibility(View.GONE);
            showEmptyHint();
        } else {
            bankListAdapter.setBankCards(results);
        }
    }

    private void showEmptyHint() {
        errorHintView.setVisibility(View.VISIBLE);
        errorDescView.setVisibility(View.VISIBLE);
        errorDescView.setText(R.string.token2_one_click_card_binding_desc);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume; an offline device gets an alert, and the list query is not
        // repeated here.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            Logger.warn("network unavailable");
            showAlertByResId(R.string.alert_title_default, getString(R.string.error_network));
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        // Only an OK result from the card type screen is forwarded, after which the host activity
        // finishes.
        if (requestCode == 20) {
            if (resultCode == Activity.RESULT_OK) {
                mActivity.setResult(resultCode, data);
                mActivity.finish();
            }
        }
    }

    @Override
    public void showBankInfo(BankInfoResponse bankInfoResponse) {
        // Posted so the views are changed from the handler's thread.
        mHandler.post(() -> showBankList(bankInfoResponse));
    }

    @Override
    public void showBankInfoError(int errorCode, String errorDesc) {
        mHandler.post(() -> showBankListFailed());
    }

    private void showBankListFailed() {
        hideProgress();
        bankListView.setVisibility(View.GONE);
        showEmptyHint();
    }


    private void showBankList(BankInfoResponse bankGroupResponse) {
        hideProgress();
        // An empty response shows the hint and keeps the previous bankList and protocol flag.
        if (CollectionUtils.isListEmpty(bankGroupResponse.getBankInfoList())) {
            showEmptyHint();
        } else {
            errorHintView.setVisibility(View.GONE);
            errorDescView.setVisibility(View.GONE);
            // Cleared before copying so a repeated response replaces the list instead of appending
            // to it.
            bankList.clear();
            bankList.addAll(bankGroupResponse.getBankInfoList());
            bankListAdapter.setBankCards(bankList);
            protocolSupported = bankGroupResponse.isSupportProtocol();
        }
    }

    @Override
    public void onDestroy() {
        OneTrackHelper.EventParams op = new OneTrackHelper.EventParams();
        op.putParam("tsm_screenName", "mipayOneClickCardList")
                .putParam("tsm_sourceChannel", sourceChannel);

        OneTrackHelper.track("tsm_dalmeDorFragment", op);
        super.onDestroy();
    }

    /**
     * Creating the mode hides the list and attaches the watcher, which shows the list again on the
     * first text change; ending the mode removes the watcher and shows the list view.
     */
    private class ActionModeCallback implements SearchActionMode.Callback {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Returns false: no menu items are handled.
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            SearchActionMode amEx = (SearchActionMode) mode;
            amEx.setAnchorView(searchLayout);
            amEx.setResultView(bankListView);
            bankListView.setVisibility(View.GONE);
            amEx.getSearchInput().addTextChangedListener(searchTextWatcher);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false: the menu is not updated.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            SearchActionMode amEx = (SearchActionMode) mode;
            amEx.getSearchInput().removeTextChangedListener(searchTextWatcher);
            bankListView.setVisibility(View.VISIBLE);
        }
    }
}
