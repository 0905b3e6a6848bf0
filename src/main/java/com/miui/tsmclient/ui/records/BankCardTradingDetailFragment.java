/*
 * Displays one bank card transaction: its amount, merchant, date, a list of discount lines and,
 * when the record has an order number, a barcode image with the formatted number beneath it. The
 * record either arrives as a JSON string in the fragment arguments, which is parsed and shown at
 * once, or, when that string is empty, is fetched. On the fetch path, queryConfig asks the trading
 * config model whether the feature is available, and loadTradingRecord then asks
 * TradingRecordDataManager for the newest record of the token id in the arguments. Every branch
 * that updates the screen ends in showDetailView or showErrorHint, and both hide the loading
 * spinner. mRecordString, set by initData, also decides how a back press is handled.
 */
package com.miui.tsmclient.ui.records;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.miui.dalmedor.util.CardResultParser;
import com.miui.tsmclient.util.FormatterUtils;
import com.miui.dalmedor.util.CodeBitmaps;
import com.miui.dalmedor.util.UiUtils;
import com.miui.dalmedor.ui.records.DiscountListAdapter;

import java.util.ArrayList;
import java.util.List;

public class BankCardTradingDetailFragment extends BaseFragment {

    /**
     * Created in doCreate and released in onDestroy; queryConfig calls it without a null check.
     */
    private BankTradingConfigModel mBankTradingConfigModel;
    /**
     * The record JSON from the arguments, or an empty string when none was passed; empty selects
     * the fetch path in initData and the bank card list navigation in startBackPressed.
     */
    private String mRecordString;

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        mBankTradingConfigModel = BaseModel.create(getContext(), BankTradingConfigModel.class);
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trading_record_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only once the view exists, because both showDetailView and showErrorHint
        // look up their views through getView().
        initData();
    }

    /**
     * Reruns the whole load for a new intent; when the intent has extras they replace the
     * arguments, otherwise the previous arguments are read again.
     */
    public void onNewIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            setArguments(bundle);
        }
        initData();
    }

    @Override
    public void onDestroy() {
        // Releases both the shared data manager's addon and this fragment's config model, which
        // queryConfig and loadTradingRecord use.
        TradingRecordDataManager.getInstance().releaseTsmAddon();
        if(mBankTradingConfigModel != null) {
            mBankTradingConfigModel.release();
        }
        super.onDestroy();
    }

    private void initData() {
        // Null arguments become an empty string, so the emptiness test below treats them the same
        // as a missing record extra.
        mRecordString = getArguments() == null ? "" : getArguments().getString(BankCardTradingRecordsFragment.EXTRA_KEY_TRADING_RECORD);
        if (!TextUtils.isEmpty(mRecordString)) {
            BankCardTradingRecord recordEntity = BankCardTradingRecord.fromJson(mRecordString);
            // When fromJson returns null, nothing further is shown on this path.
            if (recordEntity != null) {
                showDetailView(recordEntity);
            }
        } else {
            queryConfig();
        }
    }

    /**
     * Returns true when the press was handled here. With no record string it opens the bank card
     * list and finishes this screen if the fragment is still valid; otherwise doBackPressed
     * decides.
     */
    public boolean startBackPressed() {
        if (TextUtils.isEmpty(mRecordString)) {
            UiUtils.startMiPayBankCardList(mContext);
            if (isFragmentValid()) {
                finish();
            }
            return true;
        } else {
            return doBackPressed();
        }
    }

    private void queryConfig() {
        mBankTradingConfigModel.queryBankTradeConfigInfo(new ResponseListener<BankTradingConfigInfo>() {
            @Override
            public void onSuccess(BankTradingConfigInfo response) {
                // An unavailable config and a device without trading record support both show the
                // title and description carried by the config response.
                if (response.isAvailable()) {
                    if (TradingRecordDataManager.getInstance().isSupportTradingRecord(mContext)) {
                        loadTradingRecord();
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

    private void loadTradingRecord() {
        // A non-empty token id is required to fetch a record; without one, the empty-records hint
        // is shown right away.
        if(getArguments() != null && !TextUtils.isEmpty(getArguments().getString(BankCardTradingRecordsFragment.EXTRA_KEY_TOKEN_ID))) {
            String tokenId = getArguments().getString(BankCardTradingRecordsFragment.EXTRA_KEY_TOKEN_ID);
            TradingRecordDataManager.getInstance().getNewTradingRecord(mContext,
                    tokenId, new TradingRecordDataManager.IDataCallBack() {
                        @Override
                        public void onResult(int resultCode, final List<BankCardTradingRecord> tradingRecordList) {
                            // Only the first element of the returned list is shown; a null or
                            // empty list shows the empty-records hint instead.
                            if(tradingRecordList != null && !tradingRecordList.isEmpty()) {
                                // The view update is posted to the UI thread because the data
                                // manager callback is not assumed to run there.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDetailView(tradingRecordList.get(0));
                                    }
                                });
                            } else {
                                showErrorHint(getString(R.string.card_detail_consume_record_empty), null);
                            }
                        }
                        @Override
                        public void onError(final String errorCode, final String desc) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The raw error code is appended directly after the localized
                                    // hint text, with no separator.
                                    showErrorHint(getString(R.string.bank_card_trading_records_detail_error_hint) + errorCode, null);
                                }
                            });
                        }
                    });
        } else {
            showErrorHint(getString(R.string.card_detail_consume_record_empty), null);
        }
    }

    /**
     * Each line is shown only when its text is non-empty, so a null errorDesc leaves the
     * description view as the layout defines it.
     */
    private void showErrorHint(String errorStr, String errorDesc) {
        ProgressBar progressBar = getView().findViewById(R.id.progress_loading);
        progressBar.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(errorStr)) {
            TextView textView = getView().findViewById(R.id.tv_error_hint);
            textView.setVisibility(View.VISIBLE);
            textView.setText(errorStr);
        }
        if (!TextUtils.isEmpty(errorDesc)) {
            TextView textView = getView().findViewById(R.id.tv_error_desc);
            textView.setVisibility(View.VISIBLE);
            textView.setText(errorDesc);
        }
    }

    private void showDetailView(BankCardTradingRecord recordEntity) {
        ProgressBar progressBar = getView().findViewById(R.id.progress_loading);
        progressBar.setVisibility(View.GONE);
        LinearLayout contentView = getView().findViewById(R.id.linear_content);
        contentView.setVisibility(View.VISIBLE);
        TextView mTxtViewAmount = getView().findViewById(R.id.tv_amount);
        // The amount is the format argument of a string resource, so the unit text around it comes
        // from resources.
        mTxtViewAmount.setText(getResources().getString(R.string.bank_card_trading_records_detail_unit_text, recordEntity.getAmount()));
        TextView mTxtViewMerchant = getView().findViewById(R.id.tv_merchant_name);
        mTxtViewMerchant.setText(recordEntity.getMerchantName());
        TextView mTxtViewTradingDate = getView().findViewById(R.id.tv_transaction_date);
        mTxtViewTradingDate.setText(recordEntity.getTransactionDate());

        ListView mListViewDiscountList = getView().findViewById(R.id.lv_discount_list);
        DiscountListAdapter adapter = new DiscountListAdapter(mContext);
        mListViewDiscountList.setAdapter(adapter);
        // Each discount entry becomes a label and its text joined by '&' for DiscountListAdapter.
        // With more than one entry the label is numbered from 1, so three entries get labels
        // formatted with 1, 2 and 3; a single entry uses the unnumbered label; no entries give an
        // empty list.
        List<String> content = recordEntity.getContent();
        List<String> resultList = new ArrayList<String>();
        if (content.size() > 1) {
            for (int i = 0; i < content.size(); i++) {
                resultList.add(String.format(getString(R.string.bank_card_trading_record_detail_discount_info_count, i + 1)) + '&'
                        + content.get(i));
            }
        } else if (content.size() == 1) {
            resultList.add(getString(R.string.bank_card_trading_record_detail_discount_info)
                    + '&' + content.get(0));
        }
        adapter.updateData(resultList);

        // The barcode and its text appear only for a non-empty order number; the bitmap's width
        // and height come from dimension resources, and its fourth argument is a color resource
        // value.
        if(!TextUtils.isEmpty(recordEntity.getOrderNo())) {
            ImageView mImgViewQRCode = getView().findViewById(R.id.iv_qr_order_no);
            mImgViewQRCode.setVisibility(View.VISIBLE);
            Bitmap orderNOQRCodeBitmap = CodeBitmaps.createBarCode(
                    recordEntity.getOrderNo(),
                    getResources().getDimensionPixelOffset(R.dimen.bank_card_trading_record_detail_order_no_width),
                    getResources().getDimensionPixelOffset(R.dimen.bank_card_trading_record_detail_order_no_height),
                    getResources().getColor(R.color.bank_card_trading_record_detail_qr_pay_container_bg_color));
            mImgViewQRCode.setImageBitmap(orderNOQRCodeBitmap);
            TextView mTxtViewOrderNo = getView().findViewById(R.id.tv_qr_order_no);
            mTxtViewOrderNo.setVisibility(View.VISIBLE);
            // The same order number is also shown as text, formatted by FormatterUtils with the
            // TYPE_QR_CODE type.
            mTxtViewOrderNo.setText(FormatterUtils.format(recordEntity.getOrderNo(), CardResultParser.PhoneNumberType.TYPE_QR_CODE));
        }
    }

}
