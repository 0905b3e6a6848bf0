/*
 * Lists the bank card trading records for the tokenId passed in the arguments. When the view is
 * created, it sets up the RecyclerView, cancels notification 1001 and starts loadConfig. A usable
 * config with UnionPay support leads to requestRecords, which refreshes transactions through
 * TradingRecordManager. Results come back through RecordsCallback, which holds the fragment weakly
 * and forwards to postRecords or postError. Those two post to the UI thread only while the
 * activity is alive. Tapping a row opens BankCardTradingDetailActivity with that record's text.
 */
package app.ui.records;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.dalmedor.R;
import com.miui.tsmclient.entity.BankCardTradingRecord;
import com.miui.tsmclient.entity.BankTradingConfigInfo;
import com.miui.dalmedor.model.ModelBase;
import com.miui.dalmedor.ui.ItemClickTouchListener;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.ui.records.BankCardTradingDetailActivity;
import com.miui.dalmedor.util.NotificationUtils;
import com.miui.dalmedor.util.ViewUtils;

import app.bankcard.BankTradingConfigModel;
import network.ResultCallback;
import app.cardrecord.TradingRecordManager;
import decoration.DividerDecoration;

import java.lang.ref.WeakReference;
import java.util.List;

public class TradingRecordsFragment extends ProgressFragment {
    private RecyclerView recyclerView;
    private RecordListAdapter adapter;
    /**
     * The same list that applyRecords hands to the adapter; row clicks index into it by position.
     */
    private List<BankCardTradingRecord> records;
    private TextView errorHint;
    private TextView errorDesc;
    /**
     * Read once in onCreate, and stays null when the fragment has no arguments.
     */
    private String tokenId;
    private BankTradingConfigModel tradingModel;

    /**
     * Holds the fragment through a WeakReference, so a pending refresh does not keep it reachable.
     * Results are dropped once the fragment has been collected.
     */
    private static class RecordsCallback implements TradingRecordManager.TradingRecordCallback {
        private final WeakReference<TradingRecordsFragment> ownerReference;

        private RecordsCallback(TradingRecordsFragment owner) {
            this.ownerReference = new WeakReference<>(owner);
        }

        @Override
        public void onResult2(int result, List<BankCardTradingRecord> records) {
            TradingRecordsFragment owner = ownerReference.get();
            if (owner == null) {
                return;
            }
            onRecordsLoaded(owner, result, records);
        }

        @Override
        public void onError(String result, String desc) {
            TradingRecordsFragment owner = ownerReference.get();
            if (owner == null) {
                return;
            }
            showLoadError(owner, result, desc);
        }
    }

    /**
     * Static helpers that let the callback classes reach the fragment's private state and methods.
     */
    static RecordListAdapter getAdapter(TradingRecordsFragment owner) {
        return owner.adapter;
    }

    static List<BankCardTradingRecord> getRecords(TradingRecordsFragment owner) {
        return owner.records;
    }

    static void loadRecords(TradingRecordsFragment owner) {
        owner.requestRecords();
    }

    static void showLoadError(TradingRecordsFragment owner, String hint, String desc) {
        owner.postError(hint, desc);
    }

    static void onRecordsLoaded(TradingRecordsFragment owner, int result, List<BankCardTradingRecord> receiveRecords) {
        owner.postRecords(result, receiveRecords);
    }

    static void showConfigError(TradingRecordsFragment owner, String hint, String desc) {
        owner.showHintAndDesc(hint, desc);
    }

    /**
     * Joins hint and desc into the hint view with no separator; the description view is not used.
     */
    private void showCombinedError(String hint, String desc) {
        showHintAndDesc(hint + desc, null);
    }

    /**
     * Hides progress and keeps the list for click lookups. It then either shows the empty-record
     * hint, or fills the adapter and hides the hint view.
     */
    private void applyRecords(List<BankCardTradingRecord> receiveRecords) {
        hideProgress();
        records = receiveRecords;
        if (records == null || records.isEmpty()) {
            String emptyHint = getString(R.string.card_detail_consume_record_empty);
            showHintAndDesc(emptyHint, null);
            return;
        }
        adapter.setItems(records);
        errorHint.setVisibility(View.GONE);
    }

    private void requestRecords() {
        // Each request gets a new callback with its own weak reference to this fragment.
        TradingRecordManager.getInstance().refreshTransactions(mAppContext, tokenId, new RecordsCallback(this));
    }

    private void postError(String hint, String desc) {
        // Checks that the activity is alive before calling getActivity(); the posted lambda then
        // runs later on the UI thread without checking again.
        if (ViewUtils.isActivityAlive(this)) {
            getActivity().runOnUiThread(() -> showCombinedError(hint, desc));
        }
    }

    private void postRecords(int result, List<BankCardTradingRecord> receiveRecords) {
        if (ViewUtils.isActivityAlive(this)) {
            getActivity().runOnUiThread(() -> applyRecords(receiveRecords));
        }
    }

    /**
     * Shows progress, then queries the config. A failure, an unavailable config or missing
     * UnionPay support shows a hint; only the supported case requests records.
     */
    private void loadConfig() {
        showProgress();
        tradingModel.queryTradingConfig(new ResultCallback<BankTradingConfigInfo>() {
            @Override
            public void onFailed(int code, String res, BankTradingConfigInfo response) {
                if (!isFragmentActive()) {
                    return;
                }
                // code 2 means the network failed
                String errorHint = code == 2 ? getString(R.string.error_network)
                        : getString(R.string.error_server_response);
                showConfigError(TradingRecordsFragment.this, errorHint, null);
            }

            @Override
            public void onSuccess(BankTradingConfigInfo response) {
                if (!isFragmentActive()) {
                    return;
                }
                if (!response.isAvailable()) {
                    // An unavailable config supplies its own title and description as the hint and
                    // the detail text.
                    showConfigError(TradingRecordsFragment.this, response.getTitle(), response.getDesc());
                    return;
                }
                if (TradingRecordManager.getInstance().isUnionPaySupported(mAppContext)) {
                    loadRecords(TradingRecordsFragment.this);
                } else {
                    showConfigError(TradingRecordsFragment.this, response.getTitle(), response.getDesc());
                }
            }
        });
    }

    /**
     * Hides progress; each view is shown and filled only when its text is non-empty, and neither
     * view is hidden here.
     */
    private void showHintAndDesc(String hint, String desc) {
        hideProgress();
        if (!TextUtils.isEmpty(hint)) {
            errorHint.setVisibility(View.VISIBLE);
            errorHint.setText(hint);
        }
        if (!TextUtils.isEmpty(desc)) {
            errorDesc.setVisibility(View.VISIBLE);
            errorDesc.setText(desc);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        errorHint = view.findViewById(R.id.tv_error_hint);
        errorDesc = view.findViewById(R.id.tv_error_desc);
        // The layout must provide a RecyclerView with the id android.R.id.list.
        recyclerView = view.findViewById(android.R.id.list);
        adapter = new RecordListAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerDecoration(mActivity));
        recyclerView.addOnItemTouchListener(new ItemClickTouchListener(recyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh, int position) {
                // The position is checked against the adapter's item count before the same index
                // is read from records, which applyRecords also handed to the adapter.
                if (getAdapter(TradingRecordsFragment.this) != null && getAdapter(TradingRecordsFragment.this).getItemCount() > position) {
                    Intent intent = new Intent(getContext(), BankCardTradingDetailActivity.class);
                    intent.putExtra("extra_key_trading_record", getRecords(TradingRecordsFragment.this).get(position).toString());
                    startActivity(intent);
                }
            }
        });
        NotificationUtils.cancelNotification(mAppContext, 1001);
        // The config check runs each time the view is created, so a recreated view fetches the
        // records again.
        loadConfig();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bank_card_trading_records_fragment, container, false);
    }

    @Override
    protected boolean needsNestedScroll() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tokenId and the model are set here, before onViewCreated calls loadConfig, which depends
        // on both.
        if (getArguments() != null) {
            tokenId = getArguments().getString("tokenId");
        }
        tradingModel = ModelBase.createInstance(getContext(), BankTradingConfigModel.class);
    }

    @Override
    public void onDestroy() {
        // Releases the model created in onCreate before the parent's teardown runs.
        if (tradingModel != null) {
            tradingModel.release();
        }
        super.onDestroy();
    }
}
