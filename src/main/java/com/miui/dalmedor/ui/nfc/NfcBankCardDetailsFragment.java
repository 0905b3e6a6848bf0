/*
 * Shows the details of a bank card that was read over NFC, using the argument bundle that
 * NfcCardHandlerFragment passes in on a successful read. The number, type, balances, counter and
 * limits are drawn straight from that bundle in onActivityCreated. The bank name and logo come
 * later from QueryBankCardDetailsTask: for scheme 1 it looks them up in a content provider by the
 * card's first six digits, and for scheme 2 it uses a fixed logo. The task's result replaces
 * mCardInfo only while the fragment is still added. The record row opens the trade-record screen,
 * and the bind button sends the card number out in an issue intent.
 */
package com.miui.dalmedor.ui.nfc;

import android.app.ActionBar;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.dalmedor.R;
import com.miui.dalmedor.database.DatabaseConstants;
import com.miui.tsmclient.ui.BaseFragment;
import com.miui.dalmedor.ui.widget.LayoutAware;
import com.miui.dalmedor.util.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalmedor.smartcard.model.SmartCardInfo;

public class NfcBankCardDetailsFragment extends BaseFragment {
    /**
     * Extra key that carries the full card number in the bind button's issue intent.
     */
    private static final String TSM_CLIENT_KEY_CARD_NO = "bank_card_no";
    /**
     * Logo file name inside the card_logo assets folder, used unless scheme 2 or a database row
     * supplies another.
     */
    private static final String LOGO_PATH_DEFAULT = "card_logo_default.png";
    private static final String LOGO_PATH_VISA = "card_logo_visa.png";
    /**
     * At most one lookup is kept here; getCardInfo cancels an unfinished one before starting a new
     * one.
     */
    private QueryBankCardDetailsTask mQueryCardTask;

    private LinearLayout mRecordLayout;
    private TextView mBankCardTypeView;
    private TextView mTailNumView;
    private TextView mBankNameView;
    private TextView mEBalanceView;
    private TextView mATCView;
    private TextView mPerLimitView;
    private TextView mBalanceLimitView;
    private Button mBindBtn;
    private ImageView mLogoView;
    /**
     * Argument bundle built by the NFC read; keys read here are account_num, bank_card_type,
     * e_balance, atc, per_limit, e_balance_limit, card_scheme and trade_log.
     */
    private Bundle mCardData;
    /**
     * Holds an empty info until the lookup finishes; only onPostExecute replaces it, just before
     * the name and logo are drawn.
     */
    private SmartCardInfo mCardInfo;

    @Override
    public void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        mCardData = getArguments();
        mCardInfo = new SmartCardInfo();
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.nfc_read_card_bank_card_details, container, false);
        mRecordLayout = (LinearLayout) contentView.findViewById(R.id.e_cash_pay_record);
        mTailNumView = (TextView) contentView.findViewById(R.id.bank_card_tail_num);
        mBankCardTypeView = (TextView) contentView.findViewById(R.id.bank_card_type);
        mBankNameView = (TextView) contentView.findViewById(R.id.bank_name);
        mLogoView = (ImageView) contentView.findViewById(R.id.bank_logo);
        mEBalanceView = (TextView) contentView.findViewById(R.id.e_cash_balance);
        mATCView = (TextView) contentView.findViewById(R.id.trade_times);
        mPerLimitView = (TextView) contentView.findViewById(R.id.per_limit);
        mBalanceLimitView = (TextView) contentView.findViewById(R.id.balance_limit);
        mBindBtn = (Button) contentView.findViewById(R.id.bind);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.nfc_read_card_bank_card_details_title);
        }
        mBindBtn.setOnClickListener(mClickListener);
        mRecordLayout.setOnClickListener(mClickListener);
        // The lookup is started first, but its name and logo land later on the main thread, after
        // the bundle fields below are already shown.
        getCardInfo();
        updateCardDetailsView();
    }


    @Override
    public void onPause() {
        // A task left running after pause would deliver into a fragment that may be gone;
        // onPostExecute also checks isCancelled. onResume queries again when it was cancelled.
        if (mQueryCardTask != null && mQueryCardTask.getStatus() != AsyncTask.Status.FINISHED) {
            mQueryCardTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a lookup cut short by onPause is run again; a finished lookup is not repeated on
        // resume.
        if (mQueryCardTask != null && mQueryCardTask.isCancelled()) {
            getCardInfo();
        }
    }

    private void getCardInfo() {
        // the first six digits of the card number identify the issuing bank
        String binCode = mCardData.getString("account_num").substring(0, 6);
        if (mQueryCardTask != null && mQueryCardTask.getStatus() != AsyncTask.Status.FINISHED) {
            mQueryCardTask.cancel(true);
        }
        // The activity is kept as the context for the content resolver query and the image loader.
        mQueryCardTask = new QueryBankCardDetailsTask(getActivity());
        mQueryCardTask.execute(binCode);
    }

    private void updateCardInfoView(Context context) {
        String logoUri = NfcCardHandlerFragment.ASSETS_FOLDER_CARD_LOGO + mCardInfo.getCardLogo();
        ImageLoader.getInstance().displayImage(logoUri, new LayoutAware(context, mLogoView));

        // The name stays null for schemes other than 1 or when no bank row matched, and then the
        // default bank name is shown.
        if (mCardInfo.getCardName() != null) {
            mBankNameView.setText(mCardInfo.getCardName());
        } else {
            mBankNameView.setText(getString(R.string.nfc_read_card_bank_card_name_default));
        }
    }

    private void updateCardDetailsView() {
        String cardNum = mCardData.getString("account_num");
        int bankCardType = mCardData.getInt("bank_card_type");
        // Type codes map as 1 debit, 2 credit, 4 e-cash; any other code falls back to debit.
        mBankCardTypeView.setText(getString(NfcCardHandlerFragment.getCardTypeResId(bankCardType)));
        // The tail is set only for a non-empty all-digit number; otherwise the view keeps its
        // layout text.
        if (!TextUtils.isEmpty(cardNum) && TextUtils.isDigitsOnly(cardNum)) {
            mTailNumView.setText(String.format(getResources().getString(R.string.nfc_read_card_tail_num_hint), StringUtils.tail(cardNum, 4)));
        }
        // Bundle.getFloat returns 0 for a missing key, so an absent value shows as "0.00".
        mEBalanceView.setText(String.format("%.2f", mCardData.getFloat("e_balance")));

        mATCView.setText(String.valueOf(mCardData.getInt("atc")));
        mPerLimitView.setText(String.format("%.2f", mCardData.getFloat("per_limit")));
        mBalanceLimitView.setText(String.format("%.2f", mCardData.getFloat("e_balance_limit")));
        // For any scheme other than 1, the rows holding the e-cash balance and both limits are
        // hidden by hiding each view's parent; the transaction counter stays visible.
        if (mCardData.getInt("card_scheme") != 1) {
            ((View) mEBalanceView.getParent()).setVisibility(View.GONE);
            ((View) mPerLimitView.getParent()).setVisibility(View.GONE);
            ((View) mBalanceLimitView.getParent()).setVisibility(View.GONE);
        }
    }

    private class QueryBankCardDetailsTask extends AsyncTask<String, Void, SmartCardInfo> {
        private Context mContext;

        public QueryBankCardDetailsTask(Context context) {
            this.mContext = context;
        }

        /**
         * Runs on a background thread, so the scheme is read from the bundle here and the database
         * query stays off the main thread.
         */
        @Override
        protected SmartCardInfo doInBackground(String... binCode) {
            SmartCardInfo smartCardInfo = new SmartCardInfo();
            // The default logo is set first, so unknown schemes, a missing bank row or a null logo
            // column still leave a logo.
            smartCardInfo.setCardLogo(LOGO_PATH_DEFAULT);
            switch (mCardData.getInt("card_scheme")) {
                case 2:
                    smartCardInfo.setCardLogo(LOGO_PATH_VISA);
                    break;
                case 1:
                    Cursor cursor = null;
                    Uri bankUri = DatabaseConstants.CONTENT_URI_BANK_INFO;
                    String selectCondition = "bin_code=?";
                    // The bin code is passed as a selection argument, not joined into the
                    // selection string.
                    String[] selectArgs = new String[]{binCode[0]};

                    try {
                        cursor = mContext.getContentResolver().query(bankUri,
                                DatabaseConstants.PROJECTION_BANK_NAME_AND_LOGO, selectCondition, selectArgs, null, null);
                        // Only the first matching row is used; with no row the name stays null and
                        // the default logo stays.
                        if (cursor != null && cursor.moveToFirst()) {
                            smartCardInfo.setCardName(cursor.getString(cursor.getColumnIndex("bank_name")));
                            String logo = cursor.getString(cursor.getColumnIndex("bank_logo"));
                            if (logo != null) {
                                smartCardInfo.setCardLogo(logo);
                            }
                        }
                    } finally {
                        // The cursor is closed even when the query or a column read throws.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    break;
            }
            return smartCardInfo;
        }

        @Override
        protected void onPostExecute(SmartCardInfo result) {
            // A cancelled or detached fragment must not touch its views or call getString in
            // updateCardInfoView.
            if (isCancelled() || !isAdded()) {
                return;
            }
            mCardInfo = result;
            updateCardInfoView(mContext);
        }

    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // The record screen gets only the trade log and the scheme, the two keys
            // NfcBankCardRecordFragment reads.
            if (id == R.id.e_cash_pay_record) {
                    Intent intent = new Intent(getActivity(), NfcBankCardRecordActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("trade_log", mCardData.getParcelableArrayList("trade_log"));
                    bundle.putInt("card_scheme", mCardData.getInt("card_scheme"));
                    intent.putExtras(bundle);
                    startActivity(intent);
            } else if (id == R.id.bind) {
                    // The issue intent is limited to one package and carries the card number under
                    // TSM_CLIENT_KEY_CARD_NO.
                    Intent remoteIssue = new Intent();
                    remoteIssue.setPackage("com.miui.dalmedor");
                    remoteIssue.setData(Uri.parse("https://wallet.example?action=issue&type=BANKCARD"));
                    remoteIssue.putExtra(TSM_CLIENT_KEY_CARD_NO, mCardData.getString("account_num"));
                    // FLAG_ACTIVITY_NEW_TASK starts the target in its own task.
                    remoteIssue.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(remoteIssue);
            }
        }
    };
}
