/*
 * Shows the details of one transit card. The number, balance, validity, transaction counter and
 * trade logs come straight from the fragment arguments. They are filled in synchronously once the
 * activity exists. The card's name and logo are looked up off the main thread by
 * QueryTransCardDetailsTask, keyed by the "card_id" argument. The task's result is kept in
 * mCardInfo, which the issue button also reads. The trade-log row opens NfcTransCardRecordActivity
 * with the same logs.
 */
package com.miui.dalmedor.ui.nfc;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.database.DatabaseConstants;
import com.miui.dalmedor.entity.CardConfigManager;
import com.miui.tsmclient.ui.BaseFragment;
import com.miui.dalmedor.ui.widget.LayoutAware;
import com.miui.dalmedor.util.DateUtils;
import com.miui.dalmedor.util.IOUtils;
import com.miui.dalmedor.util.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalmedor.smartcard.model.SmartCardInfo;
import com.dalmedor.smartcard.model.TradeLog;

import java.util.ArrayList;

public class NfcTransCardDetailsFragment extends BaseFragment {
    private static final String TAG = "NfcTransCardDetailsFragment";

    private static final int REQUEST_CODE_RECHARGE = 1;
    private static final String TAG_ISSUE_SOURCE = "issue_source";
    private static final String ISSUE_BY_NFC = "from_nfc";
    private static final String LOGO_PATH_DEFAULT = "card_logo_default.png";

    private TextView mCardNameView;
    private ImageView mLogoView;
    private TextView mCardNumView;
    private TextView mValidDateView;
    private TextView mBalanceView;
    private TextView mTradeTimes;
    private TextView mIssueView;
    private LinearLayout mRecordLayout;
    private LinearLayout mTradeTimesLayout;
    private LinearLayout mValidLayout;
    private LinearLayout mBalanceLayout;

    /**
     * The single query that may be in flight. getCardInfo and onPause cancel it, and onResume
     * checks whether it was cancelled to decide whether to query again.
     */
    private QueryTransCardDetailsTask mQueryCardTask;

    /**
     * Null until the query task's onPostExecute assigns it; the logo and name views and the issue
     * button all read from it.
     */
    private SmartCardInfo mCardInfo;

    /**
     * Arguments bundle. It holds the values shown on screen under keys such as account_num,
     * e_balance, valid_start, valid_end, atc and trade_log, plus card_id, which is used as the
     * query key.
     */
    private Bundle mData;

    @Override
    public void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        mData = getArguments();
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nfc_read_card_trans_card_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCardNameView = (TextView)view.findViewById(R.id.card_name);
        mCardNumView = (TextView)view.findViewById(R.id.card_num);
        mBalanceView = (TextView)view.findViewById(R.id.balance);
        mValidDateView = (TextView)view.findViewById(R.id.valid_date);
        mTradeTimes = (TextView) view.findViewById(R.id.trade_times);
        mIssueView = (TextView) view.findViewById(R.id.issue);
        mLogoView = (ImageView)view.findViewById(R.id.card_logo);
        mRecordLayout = (LinearLayout) view.findViewById(R.id.pay_record);
        mTradeTimesLayout = (LinearLayout) view.findViewById(R.id.trade_count);
        mValidLayout = (LinearLayout) view.findViewById(R.id.valid_view);
        mBalanceLayout = (LinearLayout) view.findViewById(R.id.balance_layout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.nfc_read_card_trans_card_details_title);
        }
        mRecordLayout.setOnClickListener(mRecordClickListener);
        mIssueView.setOnClickListener(mIssueClickListener);
        // The query is started before the synchronous fields are filled. The argument values show
        // at once, while the name and logo appear only when the task finishes.
        getCardInfo();
        updateCardDetailsView();
    }

    @Override
    public void onPause() {
        // Cancelling with interrupt means onPostExecute is skipped, so a finished query never
        // touches views after the screen leaves. onResume queries again when the task was
        // cancelled.
        if (mQueryCardTask != null && mQueryCardTask.getStatus() != AsyncTask.Status.FINISHED) {
            mQueryCardTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a query cancelled by onPause is restarted; a query that finished is not repeated.
        if (mQueryCardTask != null && mQueryCardTask.isCancelled()) {
            getCardInfo();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the recharge request closes this screen; any other request
        // code or result is only logged.
        switch (requestCode) {
            case REQUEST_CODE_RECHARGE:
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
                break;
            default:
                LogUtils.i(TAG, "No handler for request:" + requestCode + " result:" + resultCode);
                break;
        }
    }

    private void getCardInfo() {
        // Cancelling the unfinished query first means an older lookup cannot later overwrite the
        // result of the new one.
        if (mQueryCardTask != null && mQueryCardTask.getStatus() != AsyncTask.Status.FINISHED) {
            mQueryCardTask.cancel(true);
        }

        // The task keeps the current activity as its context for the content resolver and for
        // image loading.
        mQueryCardTask = new QueryTransCardDetailsTask(getActivity());
        mQueryCardTask.execute(mData.getString("card_id"));
    }

    private void updateCardInfoView(Context context) {
        // The query task always sets a non-empty logo, at least the default asset path, so the
        // image is normally loaded here.
        if (!TextUtils.isEmpty(mCardInfo.getCardLogo())) {
            ImageLoader.getInstance().displayImage(mCardInfo.getCardLogo(), new LayoutAware(context, mLogoView));
        }
        mCardNameView.setText(mCardInfo.getCardName());
    }

    private void updateCardDetailsView() {
        String cardNum = mData.getString("account_num");
        // Only a non-empty, all-digit number is shown; otherwise the view keeps its inflated text.
        if (!TextUtils.isEmpty(cardNum) && TextUtils.isDigitsOnly(cardNum)) {
            mCardNumView.setText(cardNum);
        }

        // The value -999 hides the balance row. Any other value is in hundredths, so 1234 shows as
        // "12.34"; a missing key reads as 0 and shows "0.00".
        int balance = mData.getInt("e_balance");
        if (balance == -999) {
            mBalanceLayout.setVisibility(View.GONE);
        } else {
            mBalanceView.setText(String.format("%.2f", balance / 100.0f));
        }

        String vStart = mData.getString("valid_start");
        String vEnd = mData.getString("valid_end");
        // Validity is shown only when both ends are present. Each end is reformatted from yyyyMMdd
        // to yyyy/MM/dd, and the two are joined as "start - end".
        if (!TextUtils.isEmpty(vStart) && !TextUtils.isEmpty(vEnd)) {
            vStart = DateUtils.formatDate(vStart, "yyyyMMdd", "yyyy/MM/dd");
            vEnd = DateUtils.formatDate(vEnd, "yyyyMMdd", "yyyy/MM/dd");
            mValidDateView.setText(vStart + " - " + vEnd);
            mValidLayout.setVisibility(View.VISIBLE);
        }

        // A counter of 0, which is also what a missing atc key reads as, leaves the trade-count
        // row as inflated. Any other value is shown and the row made visible.
        int atc = mData.getInt("atc");
        if (atc != 0) {
            mTradeTimes.setText(String.valueOf(atc));
            mTradeTimesLayout.setVisibility(View.VISIBLE);
        }

        ArrayList<TradeLog> tradeLogs = mData.getParcelableArrayList("trade_log");
        // With no logs, the record screen would have nothing to list, so its entry row is hidden.
        if (tradeLogs == null || tradeLogs.isEmpty()) {
            mRecordLayout.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener mIssueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setPackage("com.miui.dalmedor");
            // The link carries the card code from mCardInfo, which is set only once the query task
            // has posted its result.
            intent.setData(Uri.parse("https://wallet.example?action=issue&type=" + mCardInfo.getCardCode()));
            intent.putExtra(TAG_ISSUE_SOURCE, ISSUE_BY_NFC);
            startActivity(intent);
        }
    };

    private View.OnClickListener mRecordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), NfcTransCardRecordActivity.class);
            // The logs are passed on unchanged under the same "trade_log" key.
            ArrayList<TradeLog> tradeLogs = mData.getParcelableArrayList("trade_log");
            intent.putParcelableArrayListExtra("trade_log", tradeLogs);
            startActivity(intent);
        }
    };

    /**
     * Looks up display data for the card code given as the first parameter. It always returns a
     * non-null SmartCardInfo, even when nothing matches.
     */
    private class QueryTransCardDetailsTask extends AsyncTask<String, Void, SmartCardInfo> {

        private Context mContext;

        public QueryTransCardDetailsTask(Context context) {
            mContext = context;
        }

        @Override
        protected SmartCardInfo doInBackground(String... params) {
            SmartCardInfo cardInfo = new SmartCardInfo();
            // Default asset logo, kept when neither the database row nor the card config supplies
            // one.
            cardInfo.setCardLogo(NfcCardHandlerFragment.ASSETS_FOLDER_CARD_LOGO + LOGO_PATH_DEFAULT);

            Uri uri = DatabaseConstants.CONTENT_URI_TRANS_CARD_INFO;
            String selection = "card_code=?";
            String[] selectionArgs = {params[0]};
            Cursor cursor = null;
            try {
                cursor = mContext.getContentResolver().query(uri, DatabaseConstants.PROJECTION_TRANS_CARD_INFO, selection, selectionArgs, null, null);
                // Only the first matching row is used. With no row, the name and code stay unset
                // unless the card config fills them.
                if (cursor != null && cursor.moveToFirst()) {
                    String logoPath = cursor.getString(cursor.getColumnIndex("card_logo"));
                    if (logoPath != null) {
                        cardInfo.setCardLogo("assets://card_logo/" + logoPath);
                    }
                    cardInfo.setCardName(cursor.getString(cursor.getColumnIndex("card_name")));
                    cardInfo.setIssuable(cursor.getInt(cursor.getColumnIndex("issuable")));
                    cardInfo.setCardCode(cursor.getString(cursor.getColumnIndex("card_code")));
                }
            } finally {
                // Closed in finally so the cursor is released even if reading a column throws.
                IOUtils.closeQuietly(cursor);
            }

            // Non-empty card config values override the database ones, so a config icon URL wins
            // over an asset logo. The code is set from the query key whenever a config exists.
            CardConfigManager.CardConfig cardConfig = CardConfigManager.getInstance().getCardConfigByType(params[0]);
            if (cardConfig != null) {
                if (!TextUtils.isEmpty(cardConfig.getCardIconUrl())) {
                    cardInfo.setCardLogo(cardConfig.getCardIconUrl());
                }
                if (!TextUtils.isEmpty(cardConfig.getCardName())) {
                    cardInfo.setCardName(cardConfig.getCardName());
                }
                cardInfo.setCardCode(params[0]);
            }
            return cardInfo;
        }

        @Override
        protected void onPostExecute(SmartCardInfo smartCardInfo) {
            // Runs on the main thread, so mCardInfo and the logo and name views are updated there.
            if (smartCardInfo != null) {
                mCardInfo = smartCardInfo;
                updateCardInfoView(mContext);
            }
        }
    }
}
