/*
 * Lists the bank card transactions for the token id given in the arguments and opens the detail
 * screen when a row is tapped. After the views are bound, queryConfig checks with the config model
 * that the feature is available and that the device supports trading records. loadTradingRecords
 * then fetches the list from TradingRecordDataManager and applies the result on the UI thread to
 * mTradingRecordList and the adapter, or hands failures to showErrorHint. A click passes the
 * selected record's string form to BankCardTradingDetailActivity under EXTRA_KEY_TRADING_RECORD,
 * and the detail fragment parses that extra with BankCardTradingRecord.fromJson.
 */
package com.miui.tsmclient.ui.records;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.miui.tsmclient.R;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.database.TradingRecordDataManager;
import com.miui.tsmclient.entity.BankCardTradingRecord;
import com.miui.tsmclient.entity.BankTradingConfigInfo;
import mvp.BaseModel;
import app.bankcard.BankTradingConfigModel;
import com.miui.tsmclient.ui.BaseFragment;
import com.miui.tsmclient.util.PushUtils;
import com.miui.dalmedor.util.UiUtils;
import com.miui.dalmedor.ui.records.BankCardTradingRecordListAdapter;
import com.miui.dalmedor.ui.records.BankCardTradingDetailActivity;

import java.util.List;

/**
 * Shows bank card trading records.
 */
public class BankCardTradingRecordsFragment extends BaseFragment {
    /**
     * Extra keys shared with BankCardTradingDetailFragment: one carries a record string from a
     * list row to the detail screen, the other the token id whose records are fetched.
     */
    public static final String EXTRA_KEY_TRADING_RECORD = "extra_key_trading_record";
    public static final String EXTRA_KEY_TOKEN_ID = "tokenId";
    private ListView mListView;
    private TextView mErrorHintView;
    private TextView mErrorDescView;
    private ProgressBar mProgressLoading;
    private BankCardTradingRecordListAdapter mAdapter;
    /**
     * Read once from the arguments in onCreate; it stays null when no arguments are set and is
     * passed unchanged to the data manager.
     */
    private String mTokenId;
    /**
     * The list last received from the data manager; item clicks index into it by position.
     */
    private List<BankCardTradingRecord> mTradingRecordList;
    private BankTradingConfigModel mBankTradingConfigModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeRes(R.style.Theme_Light_NoTitle);
        if(getArguments() != null) {
            mTokenId = getArguments().getString(EXTRA_KEY_TOKEN_ID);
        }
        mBankTradingConfigModel = BaseModel.create(getContext(), BankTradingConfigModel.class);
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bank_card_trading_records_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mErrorHintView = view.findViewById(R.id.tv_error_hint);
        mErrorDescView = view.findViewById(R.id.tv_error_desc);
        mProgressLoading = view.findViewById(R.id.progress_loading);
        mListView = view.findViewById(android.R.id.list);
        mAdapter = new BankCardTradingRecordListAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mItemClickListener);
        PushUtils.clearPushNotification(mContext, 1001);
        // Loading starts after the views are bound, because every result path writes to them.
        queryConfig();
    }

    @Override
    public void onDestroy() {
        TradingRecordDataManager.getInstance().releaseTsmAddon();
        if(mBankTradingConfigModel != null) {
            mBankTradingConfigModel.release();
        }
        super.onDestroy();
    }

    private void queryConfig() {
        mBankTradingConfigModel.queryBankTradeConfigInfo(new ResponseListener<BankTradingConfigInfo>() {
            @Override
            public void onSuccess(BankTradingConfigInfo response) {
                if(response.isAvailable()) {
                    if (TradingRecordDataManager.getInstance().isSupportTradingRecord(mContext)) {
                        loadTradingRecords();
                    } else {
                        showErrorHint(response.getTitle(), response.getDesc());
                    }
                } else {
                    showErrorHint(response.getTitle(), response.getDesc());
                }
            }

            @Override
            public void onFailed(int errorCode, String errorDesc, BankTradingConfigInfo response) {
                // error code 2 means a network failure
                showErrorHint(errorCode == 2 ? getString(R.string.error_network)
                        : getString(R.string.error_server_response), null);
            }
        });
    }

    private void loadTradingRecords() {
        TradingRecordDataManager.getInstance().getNewTradingRecordList(mContext, mTokenId, new TradingRecordDataManager.IDataCallBack() {
            @Override
            public void onResult(int resultCode, final List<BankCardTradingRecord> tradingRecordList) {
                // Results that arrive once the fragment is no longer valid are dropped, so the
                // views of a detached fragment are not touched.
                if (UiUtils.isFragmentValid(BankCardTradingRecordsFragment.this)) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressLoading.setVisibility(View.GONE);
                            // Stored even when empty, so it always reflects the latest result; the
                            // adapter is updated only when there are records to show.
                            mTradingRecordList = tradingRecordList;
                            if (mTradingRecordList != null && !mTradingRecordList.isEmpty()) {
                                mAdapter.updateData(mTradingRecordList);
                                mErrorHintView.setVisibility(View.GONE);
                            } else {
                                showErrorHint(getString(R.string.card_detail_consume_record_empty), null);
                            }
                        }
                    });
                }
            }
            @Override
            public void onError(final String code, final String msg) {
                if (UiUtils.isFragmentValid(BankCardTradingRecordsFragment.this)) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The code and message are concatenated with no separator.
                            showErrorHint(code + msg, null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Hides the spinner and shows each non-empty text; a null or empty argument leaves its view
     * unchanged.
     */
    private void showErrorHint(String errorStr, String errorDesc) {
        mProgressLoading.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(errorStr)) {
            mErrorHintView.setVisibility(View.VISIBLE);
            mErrorHintView.setText(errorStr);
        }
        if (!TextUtils.isEmpty(errorDesc)) {
            mErrorDescView.setVisibility(View.VISIBLE);
            mErrorDescView.setText(errorDesc);
        }
    }

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position is checked against the adapter's count before mTradingRecordList is
            // indexed with it.
            if (mAdapter != null && mAdapter.getCount() > position) {
                Intent tripDetailIntent = new Intent(getContext(), BankCardTradingDetailActivity.class);
                tripDetailIntent.putExtra(EXTRA_KEY_TRADING_RECORD, mTradingRecordList.get(position).toString());
                startActivity(tripDetailIntent);
            }
        }
    };
}
