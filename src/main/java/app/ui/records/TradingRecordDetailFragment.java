/*
 * Shows the detail of one bank card trading record, or an error hint when none can be shown. After
 * the view is created, and on each new intent, loadArguments picks a source. It uses a record
 * passed in the arguments, a record parsed from a push message, or else a config query followed by
 * a fetch by tokenId through TradingRecordManager. Async callbacks stop early once the fragment is
 * inactive, and the token fetch switches to the UI thread before touching views. Both bindRecord
 * and showErrorHint end the progress state and reveal only the rows whose values are non-empty.
 */
package app.ui.records;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.miui.dalmedor.R;
import com.miui.tsmclient.entity.BankCardTradingRecord;
import com.miui.tsmclient.entity.BankTradingConfigInfo;
import com.miui.dalmedor.model.ModelBase;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.ui.records.DiscountListAdapter;
import com.miui.dalmedor.ui.widget.SingleLineItemView;
import com.miui.dalmedor.util.CardResultParser;
import com.miui.dalmedor.util.CodeBitmaps;
import com.miui.dalmedor.util.ViewUtils;

import app.bankcard.BankTradingConfigModel;
import network.ResultCallback;
import app.cardrecord.TradingRecordManager;

import java.util.ArrayList;
import java.util.List;

public class TradingRecordDetailFragment extends ProgressFragment {
    /**
     * Null until a record with an order number is bound; bindRecord assigns it so that
     * updateHorizontalMargin can reach the barcode block.
     */
    private View qrOrderLayout;
    /**
     * Created in onPostCreate and released in onDestroy; loadConfig queries through it.
     */
    private BankTradingConfigModel tradingModel;
    /**
     * Record text read from the arguments by loadArguments. When it is empty, handleBack opens the
     * card list instead of popping back.
     */
    private String recordJson;

    /**
     * Static entry points that the anonymous callbacks use to reach the private loading and
     * display methods.
     */
    static void loadRecord(TradingRecordDetailFragment owner) {
        owner.loadRecordByToken();
    }

    static void showRecord(TradingRecordDetailFragment owner, BankCardTradingRecord record) {
        owner.bindRecord(record);
    }

    static void showError(TradingRecordDetailFragment owner, String errorHint, String errorDesc) {
        owner.showErrorHint(errorHint, errorDesc);
    }

    /**
     * Picks the record source in priority order: explicit record text, then the push message
     * payload, then a remote lookup gated by the trading config. Progress is shown before any
     * branch, and bindRecord or showErrorHint hides it again.
     */
    private void loadArguments() {
        // Missing arguments are treated as an empty bundle, so the getString calls below always
        // have a bundle to read from.
        Bundle bundle = getArguments() == null ? new Bundle() : getArguments();
        recordJson = bundle.getString("extra_key_trading_record");
        // The push payload is parsed even when recordJson is present, but is used only when
        // recordJson is empty.
        BankCardTradingRecord record = BankCardTradingRecord.fromJsonMap(bundle.getString("pushMessage"));
        showProgress();
        if (!TextUtils.isEmpty(recordJson)) {
            bindRecord(BankCardTradingRecord.fromJson(recordJson));
        } else if (record != null) {
            bindRecord(record);
        } else {
            loadConfig();
        }
    }

    /**
     * Fetches transactions for the tokenId argument and shows the first one. Without a tokenId, it
     * shows the empty-record hint at once and makes no request.
     */
    private void loadRecordByToken() {
        if (getArguments() == null || TextUtils.isEmpty(getArguments().getString("tokenId"))) {
            showError(this, getString(R.string.card_detail_consume_record_empty), null);
            return;
        }
        String tokenId = getArguments().getString("tokenId");
        TradingRecordManager.getInstance().loadTransactions(mAppContext, tokenId, new TradingRecordManager.TradingRecordCallback() {
            @Override
            public void onResult2(int result, List<BankCardTradingRecord> records) {
                // Skips the update once the fragment is no longer active, before getActivity or
                // getString are used.
                if (!isFragmentActive()) {
                    return;
                }
                if (records == null || records.isEmpty()) {
                    getActivity().runOnUiThread(() -> showError(TradingRecordDetailFragment.this,
                            getString(R.string.card_detail_consume_record_empty), null));
                    return;
                }
                // Only the first record is shown. Storing its toString text under
                // extra_key_trading_record lets a later loadArguments bind it directly, without
                // another request.
                getActivity().runOnUiThread(() -> {
                    showRecord(TradingRecordDetailFragment.this, records.get(0));
                    getArguments().putString("extra_key_trading_record", records.get(0).toString());
                });
            }

            @Override
            public void onError(String result, String desc) {
                if (!isFragmentActive()) {
                    return;
                }
                getActivity().runOnUiThread(() -> {
                    // The raw result string is appended directly after the hint text, with no
                    // separator.
                    String errorHint = getString(R.string.bank_card_trading_records_detail_error_hint) + result;
                    showError(TradingRecordDetailFragment.this, errorHint, null);
                });
            }
        });
    }

    /**
     * Checks the remote trading config before fetching by token. A failure, an unavailable config
     * or missing UnionPay support each end in an error hint; only the supported case calls
     * loadRecord.
     */
    private void loadConfig() {
        tradingModel.queryTradingConfig(new ResultCallback<BankTradingConfigInfo>() {
            @Override
            public void onFailed(int code, String res, BankTradingConfigInfo response) {
                if (!isFragmentActive()) {
                    return;
                }
                // code 2 means the network failed
                String errorHint = code == 2 ? getString(R.string.error_network)
                        : getString(R.string.error_server_response);
                showError(TradingRecordDetailFragment.this, errorHint, null);
            }

            @Override
            public void onSuccess(BankTradingConfigInfo response) {
                if (!isFragmentActive()) {
                    return;
                }
                if (!response.isAvailable()) {
                    // An unavailable config supplies its own title and description as the hint and
                    // the detail text.
                    showError(TradingRecordDetailFragment.this, response.getTitle(), response.getDesc());
                    return;
                }
                if (TradingRecordManager.getInstance().isUnionPaySupported(mAppContext)) {
                    loadRecord(TradingRecordDetailFragment.this);
                } else {
                    // Without UnionPay support, the same config title and description are shown
                    // even though the config reported itself available.
                    showError(TradingRecordDetailFragment.this, response.getTitle(), response.getDesc());
                }
            }
        });
    }

    /**
     * Hides progress first, so the spinner stops even for a null record, then reveals the content
     * container. Each optional row is filled only when its value is non-empty. Rows are only ever
     * made visible here, never hidden again, so a later bind with an empty value leaves an earlier
     * row showing.
     */
    private void bindRecord(BankCardTradingRecord record) {
        hideProgress();
        if (record == null) {
            return;
        }

        getView().findViewById(R.id.linear_content).setVisibility(View.VISIBLE);

        TextView amountTextView = getView().findViewById(R.id.tv_amount);
        // The amount is formatted through a string resource, then prefixed with the
        // transaction-type symbol and then the currency symbol.
        String amount = getResources().getString(R.string.bank_card_trading_records_detail_unit_text, record.getAmount());
        amountTextView.setText(record.getTransactionTypeSymbol() + record.getCurrencySymbol() + amount);
        TextView merchantTextView = getView().findViewById(R.id.tv_merchant_name);
        merchantTextView.setText(record.getMerchantName());

        if (!TextUtils.isEmpty(record.getTransactionStatus(mAppContext))) {
            TextView transactionStatusTextView = getView().findViewById(R.id.tv_transaction_status);
            transactionStatusTextView.setVisibility(View.VISIBLE);
            transactionStatusTextView.setText(record.getTransactionStatus(mAppContext));
        }
        if (!TextUtils.isEmpty(record.getTransactionType(getContext()))) {
            SingleLineItemView transactionTypeItemView = getView().findViewById(R.id.tv_transaction_type);
            transactionTypeItemView.setVisibility(View.VISIBLE);
            transactionTypeItemView.setValue(record.getTransactionType(getContext()));
        }
        if (!TextUtils.isEmpty(record.getTransactionDate())) {
            SingleLineItemView transactionDataItemView = getView().findViewById(R.id.tv_transaction_date);
            transactionDataItemView.setVisibility(View.VISIBLE);
            transactionDataItemView.setValue(record.getTransactionDate());
        }
        // The discount row is skipped when the amount is empty or exactly "0.00". Other spellings
        // of zero, such as "0", still show.
        if (!TextUtils.isEmpty(record.getDiscountAmount()) && !TextUtils.equals(record.getDiscountAmount(), "0.00")) {
            SingleLineItemView discountAmountItemView = getView().findViewById(R.id.tv_discount_amount);
            discountAmountItemView.setVisibility(View.VISIBLE);
            discountAmountItemView.setValue(record.getCurrencySymbol() + record.getDiscountAmount());
        }

        ListView discountListView = getView().findViewById(R.id.lv_discount_list);
        DiscountListAdapter adapter = new DiscountListAdapter(mAppContext);
        discountListView.setAdapter(adapter);
        List<String> contentList = record.getContent();
        List<String> discountInfoList = new ArrayList<>();
        // With several entries, each non-empty one gets a numbered label (index + 1) joined to its
        // text by "&". Empty entries are dropped but keep their number slot, so ["a","","c"]
        // yields items labelled 1 and 3. A single non-empty entry gets the unnumbered label
        // instead.
        if (contentList.size() > 1) {
            for (int i = 0; i < contentList.size(); i++) {
                if (!TextUtils.isEmpty(contentList.get(i))) {
                    discountInfoList.add(getString(R.string.bank_card_trading_record_detail_discount_info_count, i + 1) + "&" + contentList.get(i));
                }
            }
        } else if (contentList.size() == 1 && !TextUtils.isEmpty(contentList.get(0))) {
            discountInfoList.add(getString(R.string.bank_card_trading_record_detail_discount_info) + "&" + contentList.get(0));
        }
        // The adapter is recreated and given the list on every bind, so the discount list reflects
        // only the current record.
        adapter.updateData(discountInfoList);

        // The order number drives both the order row and the barcode block; with no order number,
        // neither is shown.
        if (!TextUtils.isEmpty(record.getOrderNo())) {
            SingleLineItemView orderInfoItemView = getView().findViewById(R.id.tv_order_info);
            orderInfoItemView.setVisibility(View.VISIBLE);
            orderInfoItemView.setValue(getString(R.string.bank_card_trading_record_detail_order_info_content));

            qrOrderLayout = getView().findViewById(R.id.qr_order_layout);
            qrOrderLayout.setVisibility(View.VISIBLE);
            ImageView qrOrderImageView = getView().findViewById(R.id.iv_qr_order_no);
            // The barcode size comes from dimension resources, and a color resource is passed as
            // the last argument to CodeBitmaps.createBarCode.
            qrOrderImageView.setImageBitmap(CodeBitmaps.createBarCode(
                    record.getOrderNo(),
                    getResources().getDimensionPixelOffset(R.dimen.bank_card_trading_record_detail_order_no_width),
                    getResources().getDimensionPixelOffset(R.dimen.bank_card_trading_record_detail_order_no_height),
                    getResources().getColor(R.color.bank_card_trading_record_detail_qr_pay_container_bg_color)));
            TextView qrOrderNoTextView = getView().findViewById(R.id.tv_qr_order_no);
            // The order number under the barcode is formatted with CardResultParser's QR code
            // type.
            qrOrderNoTextView.setText(CardResultParser.format(record.getOrderNo(), CardResultParser.PhoneNumberType.TYPE_QR_CODE));
        }
    }

    /**
     * Hides progress and sets the hint and the description independently; a null or empty value
     * leaves that view untouched and in its previous visibility.
     */
    private void showErrorHint(String result, String desc) {
        hideProgress();
        if (!TextUtils.isEmpty(result)) {
            TextView errorHint = getView().findViewById(R.id.tv_error_hint);
            errorHint.setVisibility(View.VISIBLE);
            errorHint.setText(result);
        }
        if (!TextUtils.isEmpty(desc)) {
            TextView errorDesc = getView().findViewById(R.id.tv_error_desc);
            errorDesc.setVisibility(View.VISIBLE);
            errorDesc.setText(desc);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only once the view exists, because bindRecord and showErrorHint look up
        // views through getView().
        loadArguments();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        tradingModel = ModelBase.createInstance(getContext(), BankTradingConfigModel.class);

    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trading_record_detail, container, false);
    }

    /**
     * New extras replace the arguments, and the record source is chosen again. Without extras the
     * current arguments are reused, and after a token fetch they already hold the record text.
     */
    public void handleNewIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            setArguments(bundle);
        }
        loadArguments();
    }

    @Override
    protected boolean needsNestedScroll() {
        return true;
    }

    /**
     * Returns true after opening the card list itself; otherwise it returns whatever onBackPressed
     * reports.
     */
    public boolean handleBack() {
        // Opened without a record (e.g. from a push), so back leads to the card list
        if (TextUtils.isEmpty(recordJson)) {
            ViewUtils.openTsmCardList(mAppContext);
            // The card list is opened even when the fragment is inactive; only finishing the
            // activity is skipped then.
            if (isFragmentActive()) {
                finishActivity();
            }
            return true;
        }
        return onBackPressed();
    }

    @Override
    public void onDestroy() {
        if (tradingModel != null) {
            tradingModel.release();
        }
        super.onDestroy();
    }

    @Override
    protected void updateHorizontalMargin() {
        // Extends the parent's margin update to the barcode block that bindRecord located.
        super.updateHorizontalMargin();
        ViewUtils.setMarginHorizontal(qrOrderLayout, R.dimen.common_view_margin_horizontal);
    }
}
