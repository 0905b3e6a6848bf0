/*
 * Shows the details of one bank card read over NFC, using the account number, card type, card
 * scheme and trade log passed in the arguments. After the views are found in onViewCreated,
 * onActivityCreated sets the title, wires the record row, starts a background lookup of the bank
 * name and logo, and fills the type and tail-number rows straight from the arguments. The lookup's
 * result replaces the inherited cardInfo and is bound into the logo and name views. onViewCreated
 * also asks the parent to load banners for the card's issuer prefix when an account exists, and
 * otherwise moves the add-card area. Tapping the record row opens the trade record screen with the
 * log and scheme.
 */
package app.nfccard;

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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.miui.dalmedor.database.DatabaseConstants;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.ui.nfc.NfcBankCardRecordActivity;
import com.miui.dalmedor.ui.nfc.NfcReadCardWarningFragment;
import com.miui.dalmedor.ui.widget.SingleLineItemView;
import com.miui.dalmedor.util.DateUtils;
import com.dalmedor.smartcard.model.SmartCardInfo;
import tracking.OneTrackHelper;

public class BankCardDetailFragment extends NfcReadCardFragment {

    private ImageView bankLogoView;
    private TextView bankNameView;
    private SingleLineItemView cardTypeLayout;
    private SingleLineItemView cardNumLayout;
    private SingleLineItemView recordLayout;

    private CardInfoLoadTask loadTask;

    @Override
    protected String getCardType() {
        // The parent's openCard compares this value, so the add button here opens the bank card
        // intro and passes the account number along.
        return "BANK_CARD_TYPE";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records a page event tagged as the bank card info screen, once per fragment creation.
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_cardType", "bankcard")
                .putParam("tsm_screenName", "cardInfo");
        OneTrackHelper.track("tsm_pageClick", eventParams);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.nfc_read_card_bank_card_details_title);
        }
        // recordLayout is assigned in onViewCreated, which runs before this callback, so the
        // listener has a view to attach to.
        recordLayout.setOnClickListener(recordClickListener);
        startLoadCardInfo();
        showCardDetails();
    }

    private void startLoadCardInfo() {
        String account = args.getString("account_num");
        // The first six characters of the account number serve as the lookup key. For example,
        // "6222021234567890" gives "622202".
        String bin = account.substring(0, 6);
        // Any unfinished earlier task is cancelled before it is replaced, so only the newest
        // lookup binds its result. A cancelled task's onPostExecute returns early.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        loadTask = new CardInfoLoadTask(getActivity());
        loadTask.execute(bin);
    }

    private void showCardDetails() {
        String account = args.getString("account_num");
        int cardType = args.getInt("bank_card_type");
        // The card type is taken from the arguments rather than from the lookup, so this row fills
        // in at once.
        cardTypeLayout.setValue(getString(NfcReadCardWarningFragment.getBankCardTypeName(cardType)));
        // The tail number is shown only when the account is non-empty and all digits; otherwise
        // the number row keeps its layout default.
        if (!TextUtils.isEmpty(account) && TextUtils.isDigitsOnly(account)) {
            String tailNum = DateUtils.takeLast(account, 4);
            String viewTailNum = String.format(getResources().getString(R.string.nfc_read_card_tail_num_hint), tailNum);
            cardNumLayout.setValue(viewTailNum);

            // separates every character with a space for the content description
            String contentDescription = DateUtils.replaceAll(viewTailNum, ".(?!$)", "$0 ");
            cardNumLayout.setTvRightContentDescription(contentDescription);
        }
    }

    private void bindCardViews(Context context) {
        // The logo file name comes from the lookup and is resolved inside the app's card_logo
        // asset folder. Glide crops the image to a circle.
        String logoPath = "file:///android_asset/card_logo/" + cardInfo.getCardLogo();
        Glide.with(this).load(logoPath).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(bankLogoView);
        // When the lookup found no bank name, for example for a scheme other than 1, a default
        // name string is shown instead.
        if (cardInfo.getCardName() != null) {
            bankNameView.setText(cardInfo.getCardName());
        } else {
            bankNameView.setText(getString(R.string.nfc_read_card_bank_card_name_default));
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nfc_read_card_bank_card_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bankLogoView = view.findViewById(R.id.bank_logo);
        bankNameView = view.findViewById(R.id.bank_name);
        cardNumLayout = view.findViewById(R.id.card_num_layout);
        recordLayout = view.findViewById(R.id.pay_record_layout);
        cardTypeLayout = view.findViewById(R.id.card_type_layout);

        // loadCardInfo uses the view model that the parent sets up in its own onViewCreated, so it
        // must come after the super call above. The issuer id is the same six-character prefix the
        // detail lookup uses.
        if (hasAccount()) {
            int cardType = args.getInt("bank_card_type");
            BankCardInfo cardInfo = new BankCardInfo();
            cardInfo.mBankCardType = cardType;
            cardInfo.mIssuerId = args.getString("account_num").substring(0, 6);
            loadCardInfo(cardInfo, "MIPAY_READ_CARD_BANNER_KEY");
        } else {
            // With no account, the add-card area is given a top margin from the dimension
            // resource.
            resetAddButtonMargin();
        }

    }

    @Override
    public void onPause() {
        Activity activity = getActivity();
        // The task is cancelled only when the activity is gone or finishing. On an ordinary pause,
        // such as opening the record screen, it keeps running and binds on return.
        if (activity == null || activity.isFinishing()) {
            if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
            }
        }
        super.onPause();
    }

    private View.OnClickListener recordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the pay record row uses this listener.
            if (v.getId() == R.id.pay_record_layout) {
                Intent intent = new Intent(getActivity(), NfcBankCardRecordActivity.class);
                Bundle bundle = new Bundle();
                // These are the same "trade_log" and "card_scheme" keys that TradeRecordFragment
                // reads from its arguments.
                bundle.putParcelableArrayList("trade_log", args.getParcelableArrayList("trade_log"));
                bundle.putInt("card_scheme", args.getInt("card_scheme"));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };

    /**
     * Runs off the main thread and returns a SmartCardInfo holding a logo file name and, for
     * scheme 1 only, a bank name.
     */
    private class CardInfoLoadTask extends AsyncTask<String, Void, SmartCardInfo> {
        private Context context;

        public CardInfoLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected SmartCardInfo doInBackground(String... params) {
            SmartCardInfo info = new SmartCardInfo();
            // The default logo is set first, so every scheme ends with a logo name even if the
            // query finds nothing.
            info.setCardLogo("card_logo_default.webp");
            int cardScheme = args.getInt("card_scheme");
            switch (cardScheme) {
                case 1:
                    final Uri uri = DatabaseConstants.CONTENT_URI_BANK_INFO;
                    String[] selection = new String[]{params[0]};
                    Cursor cursor = null;
                    try {
                        // Matches rows whose bin_code equals the six-character prefix passed to
                        // execute, and reads only the first matching row.
                        cursor = context.getContentResolver().query(uri, DatabaseConstants.PROJECTION_BANK_NAME_AND_LOGO,
                                "bin_code=?", selection, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            info.setCardName(cursor.getString(cursor.getColumnIndex("bank_name")));
                            final String value = cursor.getString(cursor.getColumnIndex("bank_logo"));
                            // A null logo column keeps the default, while the bank name is stored
                            // even when null. bindCardViews then falls back to the default name
                            // string.
                            if (value != null) {
                                info.setCardLogo(value);
                            }
                        }
                    } finally {
                        // The cursor is closed in finally, so it is released even if the query or
                        // a column read throws.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    break;
                case 2:
                    info.setCardLogo("card_logo_visa.webp");
                    break;
            }
            return info;
        }

        @Override
        protected void onPostExecute(SmartCardInfo result) {
            // A cancelled task, or a fragment no longer attached, skips binding. getString in
            // bindCardViews needs an attached fragment.
            if (isCancelled() || !isAdded()) {
                return;
            }
            cardInfo = result;
            bindCardViews(context);
        }
    }
}
