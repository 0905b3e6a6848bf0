/*
 * Shows a transit card's details: a header with logo and name loaded in the background, plus the
 * number, balance, validity period and a link to trade records, all taken from args.
 * onActivityCreated fills the args-based rows at once and starts CardInfoLoadTask. The task looks
 * the card up by its "card_id" in the content provider, lets CardConfigManager settings override
 * the logo and name, stores the result in cardInfo and binds the header. The task is cancelled in
 * onPause and restarted in onResume if it was cancelled. When hasAccount() is true, onViewCreated
 * also calls loadCardInfo with the transit banner key.
 */
package app.nfccard;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.miui.dalmedor.database.DatabaseConstants;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardConfigManager;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.ui.nfc.NfcTransCardRecordActivity;
import com.miui.dalmedor.ui.widget.SingleLineItemView;
import com.miui.dalmedor.util.DateUtils;
import com.miui.dalmedor.util.ExceptionUtils;
import com.dalmedor.smartcard.model.SmartCardInfo;

import tracking.OneTrackHelper;
import tracking.OneTrackHelper.EventParams;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

public class TransCardDetailFragment extends NfcReadCardFragment {

    private ImageView cardLogoView;
    private TextView cardNameView;
    private SingleLineItemView cardNumLayout;
    private SingleLineItemView payRecordLayout;
    private SingleLineItemView validView;
    private SingleLineItemView balanceLayout;
    private CardInfoLoadTask loadTask;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cardLogoView = (ImageView) view.findViewById(R.id.card_logo);
        cardNameView = (TextView) view.findViewById(R.id.card_name);
        cardNumLayout = (SingleLineItemView) view.findViewById(R.id.card_num_layout);
        payRecordLayout = (SingleLineItemView) view.findViewById(R.id.pay_record_layout);
        validView = (SingleLineItemView) view.findViewById(R.id.valid_view);
        balanceLayout = (SingleLineItemView) view.findViewById(R.id.balance_layout);

        if (addCardLayout != null) {
            addCardLayout.setVisibility(View.GONE);
        }

        if (hasAccount()) {
            String cardId  = args.getString("card_id");
            PayableCardInfo info = new PayableCardInfo(cardId);
            loadCardInfo(info, "TRANS_READ_CARD_BANNER_KEY");
        } else {
            resetAddButtonMargin();
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nfc_read_card_trans_card_details, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.nfc_read_card_trans_card_details_title);
        }
        payRecordLayout.setOnClickListener(recordClickListener);
        // The header load runs in the background while showCardDetails fills the other rows from
        // args right away, so those rows don't wait for the query.
        queryCardInfo();
        showCardDetails();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventParams params = new EventParams();
        params.putParam("tsm_cardType", "transcard").putParam("tsm_screenName", "cardInfo");
        OneTrackHelper.track("tsm_pageClick", params);
    }

    private void queryCardInfo() {
        // A task that is still pending or running is cancelled before a new one starts. Cancelling
        // with true also interrupts its thread, and a cancelled AsyncTask never reaches
        // onPostExecute.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED){
            loadTask.cancel(true);
        }
        loadTask = new CardInfoLoadTask(getActivity());
        loadTask.execute(args.getString("card_id"));
    }

    @Override
    public void onPause() {
        // Cancelling here stops a late header bind after pause. onResume queries again when the
        // task was cancelled.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED){
            loadTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume the task from onActivityCreated is not cancelled, so no second query
        // runs; only a task stopped by onPause is restarted.
        if (loadTask != null && loadTask.isCancelled()) {
            queryCardInfo();
        }
    }

    private void showCardDetails() {
        String accountNum = args.getString("account_num");
        if (!TextUtils.isEmpty(accountNum)) {
            cardNumLayout.setValue(accountNum);
        }
        // e_balance is in hundredths of a yuan, so 1234 becomes "12.34". -999 hides the row, and a
        // missing key reads as 0 and shows "0.00".
        int balance = args.getInt("e_balance");
        if (balance == -999) {
            balanceLayout.setVisibility(View.GONE);
        } else {
            balanceLayout.setValue(String.format("%.2f", ((float) balance) / 100));
            balanceLayout.setTvRightContentDescription(balanceLayout.getValue() + getString(R.string.yuan));
        }
        String validStart = args.getString("valid_start");
        String validEnd = args.getString("valid_end");
        // The validity row is shown only when both ends are present; otherwise its visibility
        // stays as the layout sets it. Each end is converted from yyyyMMdd to yyyy/MM/dd.
        if (!TextUtils.isEmpty(validStart) && !TextUtils.isEmpty(validEnd)) {
            validView.setValue(DateUtils.formatDate(validStart, "yyyyMMdd", "yyyy/MM/dd")
                    + " - " + DateUtils.formatDate(validEnd, "yyyyMMdd", "yyyy/MM/dd"));
            // The content description joins the two ends with a spoken linking word instead of the
            // " - " shown on screen.
            validView.setTvRightContentDescription(DateUtils.formatDate(validStart, "yyyyMMdd", "yyyy/MM/dd")
                    + getString(R.string.valid_link_to)
                    + DateUtils.formatDate(validEnd, "yyyyMMdd", "yyyy/MM/dd"));
            validView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes the "trade_log" list from args to the record activity under the same key.
     */
    private View.OnClickListener recordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), NfcTransCardRecordActivity.class);
            intent.putParcelableArrayListExtra("trade_log",
                    args.getParcelableArrayList("trade_log"));
            startActivity(intent);
        }
    };

    /**
     * Relies on cardInfo having been set by onPostExecute. The placeholder shows until the logo
     * loads, and CircleCrop crops the logo to a circle.
     */
    private void bindCardHeader(Context context) {
        ((RequestBuilder) Glide
                .with(this)
                .load(cardInfo.getCardLogo())
                .placeholder(R.drawable.ic_transport_round_corner_default))
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .into(cardLogoView);
        cardNameView.setText(cardInfo.getCardName());
    }

    /**
     * Runs the content provider query and the config lookup off the main thread and returns a
     * SmartCardInfo for the header.
     */
    private class CardInfoLoadTask extends AsyncTask<String, Void, SmartCardInfo> {

        private Context context;

        public CardInfoLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected SmartCardInfo doInBackground(String... params) {
            SmartCardInfo cardInfo = new SmartCardInfo();
            Cursor cursor = null;
            try {
                // params[0] is the card id and is matched against the card_code column; only the
                // first matching row is used.
                cursor = context.getContentResolver().query(DatabaseConstants.CONTENT_URI_TRANS_CARD_INFO, DatabaseConstants.PROJECTION_TRANS_CARD_INFO,
                        "card_code=?", new String[]{params[0]},
                        null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String logo = cursor.getString(cursor.getColumnIndex("card_logo"));
                    // Logo file names become android_asset URLs; a null name leaves the logo
                    // unset.
                    if (logo != null) {
                        cardInfo.setCardLogo("file:///android_asset/card_logo/" + logo);
                    }
                    cardInfo.setCardName(cursor.getString(cursor.getColumnIndex("card_name")));
                    cardInfo.setIssuable(cursor.getInt(cursor.getColumnIndex("issuable")));
                    cardInfo.setCardCode(cursor.getString(cursor.getColumnIndex("card_code")));
                }
            } finally {
                ExceptionUtils.closeQuietly(cursor);
            }

            // Config values override the database ones only when non-empty; an empty string in the
            // config keeps the value read from the provider.
            CardConfigManager.CardConfig cardConfig = CardConfigManager.getInstance().getCardConfigByType(params[0]);
            if (cardConfig != null) {
                if (!TextUtils.isEmpty(cardConfig.getCardIconUrl())) {
                    cardInfo.setCardLogo(cardConfig.getCardIconUrl());
                }
                if (!TextUtils.isEmpty(cardConfig.getCardName())) {
                    cardInfo.setCardName(cardConfig.getCardName());
                }
                // When a config is present, the card code is set from the id even if no database
                // row matched.
                cardInfo.setCardCode(params[0]);
            }
            // If neither a row nor a config is found, an empty SmartCardInfo is still returned and
            // bound.
            return cardInfo;
        }

        @Override
        protected void onPostExecute(SmartCardInfo cardInfo) {
            if (cardInfo != null) {
                // The result goes into the inherited cardInfo field, which bindCardHeader reads.
                TransCardDetailFragment.this.cardInfo = cardInfo;
                bindCardHeader(context);
            }
        }
    }
}
