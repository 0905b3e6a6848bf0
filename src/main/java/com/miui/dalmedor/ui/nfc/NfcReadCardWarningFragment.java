/*
 * Shows the prompt to hold an NFC card to the phone, reads the tag passed in the arguments, and
 * sends the reader's result either to a card detail screen or to a warning with a delayed toast.
 * onPostCreate takes the tag and sets up the view model. createContentView then asks the view
 * model to load area info, which comes back through the observer to updateCardImage and the Glide
 * target. onActivityCreated attaches readerListener to the host activity's reader, and
 * onAccountVerified hands the held tag to that reader. The static helpers map numeric codes to
 * string resource ids.
 */
package com.miui.dalmedor.ui.nfc;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import app.nfccard.BankCardDetailFragment;
import app.nfccard.MifareCardDetailFragment;
import app.nfccard.SupportedCardListFragment;
import app.nfccard.TransCardDetailFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.miui.dalmedor.R;
import com.miui.tsmclient.ui.nfc.NfcReadCardActivity;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.ImageUrls;
import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.viewmodel.SwitchCardAreaViewModel;
import com.dalmedor.smartcard.handler.SmartCardReader;
import com.dalmedor.smartcard.handler.TagReader;

import tracking.OneTrackHelper;

import tsm.request.SwitchCardAreaRequest;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

public class NfcReadCardWarningFragment extends ProgressFragment {
    /**
     * Created with the looper of the thread that builds the fragment; it only carries the delayed
     * toast, which onStop and onDestroy remove.
     */
    private Handler handler = new Handler();
    /**
     * Tag from the fragment arguments; onPause clears it, so a later onAccountVerified does not
     * hand the same tag to the reader again.
     */
    private Tag tag;
    private SmartCardReader reader;
    private LinearLayout warningMsgLayout;
    private View progressBarLayout;
    private SwitchCardAreaViewModel viewModel;
    private ImageView switchCardAreaImage;
    /**
     * Text shown by hideToastRunnable; only the reader's error 1 sets it, and otherwise it keeps
     * whatever value it last had.
     */
    private String toastMessage;
    /**
     * Despite its name it shows toastMessage; onCompleteHandle posts it with a delay and removes
     * any pending copy first.
     */
    private Runnable hideToastRunnable = new Runnable() {
        @Override
        public void run() {
            ViewUtils.showToast(getActivity(), toastMessage);
        }
    };

    /**
     * Receives the reader's progress and result; installed on the activity's reader in
     * onActivityCreated.
     */
    private TagReader.SmartCardReaderListener readerListener = new TagReader.SmartCardReaderListener() {

        @Override
        public void onStartHandleTag() {
            Logger.debug("onStartHandleTag");
            // Uses showErrorDialog to display the loading text while the tag is processed.
            showErrorDialog(R.string.loading);
        }

        @Override
        public void onCompleteHandle(Bundle result) {
            // The result can arrive after the host has gone, so stop here before touching views or
            // the fragment manager.
            if (!ViewUtils.isActivityAlive(NfcReadCardWarningFragment.this)) {
                return;
            }
            postHideProgress();
            // A null result counts as an unknown failure: the warning layout and the unknown-card
            // toast appear at once, with no delay.
            if (result == null) {
                warningMsgLayout.setVisibility(View.VISIBLE);
                ViewUtils.showToast(getActivity(), getString(R.string.nfc_read_card_warning_toast_unknown));
                return;
            }
            // card_type 1 opens BankCardDetailFragment, 2 opens TransCardDetailFragment and 3
            // opens MifareCardDetailFragment, each with the whole result bundle as arguments; any
            // other type changes nothing on screen.
            if (result.getBoolean("success")) {
                switch (result.getInt("card_type")) {
                    case 1:
                        BankCardDetailFragment bankCardDetailFragment = new BankCardDetailFragment();
                        bankCardDetailFragment.setArguments(result);
                        ViewUtils.replaceContentFragment(getActivity(), bankCardDetailFragment, false);
                        break;
                    case 3:
                        MifareCardDetailFragment mifareCardDetailFragment = new MifareCardDetailFragment();
                        mifareCardDetailFragment.setArguments(result);
                        ViewUtils.replaceContentFragment(getActivity(), mifareCardDetailFragment, false);
                        break;
                    case 2:
                        TransCardDetailFragment transCardDetailFragment = new TransCardDetailFragment();
                        transCardDetailFragment.setArguments(result);
                        ViewUtils.replaceContentFragment(getActivity(), transCardDetailFragment, false);
                        break;

                }
            } else {
                warningMsgLayout.setVisibility(View.VISIBLE);
                // Error 1 only sets the move hint; error 2 still opens MifareCardDetailFragment
                // with the result; other codes leave toastMessage as it was.
                switch (result.getInt("error")) {
                    case 1:
                        toastMessage = getString(R.string.nfc_read_card_warning_toast_move);
                        break;
                    case 2:
                        MifareCardDetailFragment mifareCardDetailFragment = new MifareCardDetailFragment();
                        mifareCardDetailFragment.setArguments(result);
                        ViewUtils.replaceContentFragment(getActivity(), mifareCardDetailFragment, false);
                        break;
                }

                // Removing the pending runnable first means repeated failures show one toast, 1200
                // ms after the latest failure.
                if (!TextUtils.isEmpty(toastMessage)) {
                    handler.removeCallbacks(hideToastRunnable);
                    // show the hint toast after a short delay
                    if (canStartReadCardActivity())
                        handler.postDelayed(hideToastRunnable, 1200L);
                }
            }
        }

    };

    /**
     * Glide target that switches the progress layout on when a load starts and off when the load
     * succeeds or fails, then puts the drawable into switchCardAreaImage.
     */
    private final CustomTarget<Drawable> imageTarget = new CustomTarget<Drawable>() {

        @Override
        public void onLoadStarted(@Nullable Drawable placeholder) {
            super.onLoadStarted(placeholder);
            progressBarLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
            progressBarLayout.setVisibility(View.GONE);
            switchCardAreaImage.setImageDrawable(resource);
        }

        // Glide passes the error drawable set in updateCardImage; if none arrives, the bundled
        // warning image is used.
        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            progressBarLayout.setVisibility(View.GONE);
            if (errorDrawable != null) {
                switchCardAreaImage.setImageDrawable(errorDrawable);
            } else {
                switchCardAreaImage.setImageResource(R.drawable.nfc_read_card_warning_bg);
            }
        }

        // Shows the placeholder Glide gives on clear, which may be null and then empties the
        // image.
        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
            switchCardAreaImage.setImageDrawable(placeholder);
        }
    };

    /**
     * Codes 1 to 10 each have their own string; any other code, such as 0 or 11, returns the same
     * string as 1.
     */
    public static int getCurrencyName(int cardCurrency) {
        switch (cardCurrency) {
            case 1:
                return R.string.nfc_read_card_cur_china;
            case 2:
                return R.string.nfc_read_card_cur_hongkong;
            case 3:
                return R.string.nfc_read_card_cur_india;
            case 4:
                return R.string.nfc_read_card_cur_japan;
            case 5:
                return R.string.nfc_read_card_cur_korea;
            case 6:
                return R.string.nfc_read_card_cur_macau;
            case 7:
                return R.string.nfc_read_card_cur_singapore;
            case 8:
                return R.string.nfc_read_card_cur_malaysia;
            case 9:
                return R.string.nfc_read_card_cur_american;
            case 10:
                return R.string.nfc_read_card_cur_taiwan;
            default:
                return R.string.nfc_read_card_cur_china;
        }
    }

    /**
     * Codes 1, 2 and 4 have their own strings; 3 or any other code falls back to the debit string.
     */
    public static int getBankCardTypeName(int cardType) {
        switch (cardType) {
            case 1:
                return R.string.nfc_read_card_bank_card_type_debit;
            case 2:
                return R.string.nfc_read_card_bank_card_type_credit;
            case 4:
                return R.string.nfc_read_card_bank_card_type_ecash;
            default:
                return R.string.nfc_read_card_bank_card_type_debit;
        }
    }

    /**
     * Codes 1 to 6 each have their own string; any other code falls back to the consume string.
     */
    public static int getTradeTypeName(int tradeType) {
        switch (tradeType) {
            case 1:
                return R.string.nfc_read_card_trade_type_consume;
            case 2:
                return R.string.nfc_read_card_trade_type_recharge;
            case 3:
                return R.string.nfc_read_card_trade_type_deposit;
            case 4:
                return R.string.nfc_read_card_trade_type_query_balance;
            case 5:
                return R.string.nfc_read_card_trade_type_deposit_e_cash;
            case 6:
                return R.string.nfc_read_card_trade_type_withdraw;
            default:
                return R.string.nfc_read_card_trade_type_consume;
        }
    }

    /**
     * Gates the delayed toast: it is posted only if IntentUtils reports that an intent for
     * NfcReadCardActivity can be started from the application context.
     */
    private boolean canStartReadCardActivity() {
        Intent intent = new Intent(mAppContext, NfcReadCardActivity.class);
        return IntentUtils.canStartActivity(mAppContext, intent);
    }

    /**
     * Called by the view model observer. Null info hides the spinner and shows the bundled image;
     * otherwise the URL is chosen by the current night mode.
     */
    private void updateCardImage(SwitchCardAreaRequest.TipInfo tipInfo) {
        if (tipInfo == null) {
            progressBarLayout.setVisibility(View.GONE);
            switchCardAreaImage.setImageResource(R.drawable.nfc_read_card_warning_bg);
            return;
        }

        String switchCardImageUrl = DeviceUtils.isNightMode(mAppContext) ? tipInfo.getDarkImgUrl() : tipInfo.getLightImgUrl();
        // Loads into imageTarget rather than straight into the ImageView, so that the target's
        // callbacks toggle the spinner; DiskCacheStrategy.ALL caches both the source and the
        // transformed image.
        Glide.with(mAppContext).load(ImageUrls.buildImageUrl(switchCardImageUrl, null))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.nfc_read_card_warning_bg)
                .into(imageTarget);
    }

    /**
     * Reading starts only while a tag is held; reader must already have been set by
     * onActivityCreated.
     */
    @Override
    public void onAccountVerified() {
        super.onAccountVerified();
        if (tag != null) {
            reader.handleTag(tag);
        }
    }

    @Override
    protected boolean shouldCheckAccount() {
        return false;
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // getArguments must not be null; if the "tag" entry is missing, tag stays null and
        // createContentView shows the warning layout.
        tag = getArguments().getParcelable("tag");

        viewModel = new ViewModelProvider(this).get(SwitchCardAreaViewModel.class);
        // Observed with this fragment's lifecycle, so image updates stop when the fragment is
        // destroyed.
        viewModel.getAreaInfoLiveData().observe(this, tipInfo -> {
            updateCardImage(tipInfo);
        });

        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "closeToNFCReader");
        OneTrackHelper.track("tsm_pageClick", params);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nfc_read_card_warning, container, false);
        warningMsgLayout = (LinearLayout) view.findViewById(R.id.warning_msg);
        // Without a tag nothing will be read, so the warning is visible straight away.
        if (tag == null) {
            warningMsgLayout.setVisibility(View.VISIBLE);
        }
        TextView tv = (TextView) view.findViewById(R.id.support_list_tip);

        switchCardAreaImage = view.findViewById(R.id.switch_card_area_image);
        progressBarLayout = view.findViewById(R.id.progressbar_layout);
        // Relies on viewModel having been created in onPostCreate before the content view is
        // built.
        viewModel.loadAreaInfo();

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the supported card list in place of this screen.
                ViewUtils.replaceContentFragmentWithOptions(getActivity(), new SupportedCardListFragment(), true, true, false);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be NfcReadCardActivity, or the cast throws ClassCastException; the
        // listener then routes every reader callback back to this fragment.
        reader = ((NfcReadCardActivity) getActivity()).getSmartCardReader();
        reader.setListener(readerListener);
    }

    @Override
    public void onDestroy() {
        // Passing null removes every pending callback and message, so no toast fires after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        tag = null;
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen drops a toast that has not shown yet.
        handler.removeCallbacks(hideToastRunnable);
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // Needs getView() to be non-null, so this works only while the content view exists.
        ViewUtils.setMarginHorizontal(this.getView().findViewById(R.id.warning_msg), R.dimen.nfc_read_card_common_margin);
    }

}
