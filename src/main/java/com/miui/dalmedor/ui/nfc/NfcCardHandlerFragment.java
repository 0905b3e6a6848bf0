/*
 * Entry screen for reading a card: it takes an NFC tag from its arguments, hands it to the host
 * activity's SmartCardReader on resume, and acts on the reader's callbacks. While the reader
 * works, a loading dialog is shown. On success the result bundle becomes the arguments of the
 * transit-card or bank-card details fragment, which replaces this one. On failure the warning
 * layout is shown and a hint toast is posted after a delay. The static helpers map card-type,
 * currency and trade-type codes to string resources for the details and record screens.
 */
package com.miui.dalmedor.ui.nfc;

import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.dalmedor.R;
import com.miui.tsmclient.ui.BaseFragment;
import com.miui.tsmclient.ui.nfc.NfcReadCardActivity;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.UiUtils;
import com.dalmedor.smartcard.handler.SmartCardReader;
import com.dalmedor.smartcard.handler.TagReader;

public class NfcCardHandlerFragment extends BaseFragment {

    /**
     * Prefix that the bank details and support list screens put before a logo file name to load it
     * from assets.
     */
    public static final String ASSETS_FOLDER_CARD_LOGO = "assets://card_logo/";

    /**
     * Null when the screen opens without a tag, which shows the warning at inflate and skips
     * handleTag on resume.
     */
    private Tag mTag;
    private SmartCardReader mSmartCardReader;

    private LinearLayout mWarningLayout;
    private String mExceptionToastHint;

    /**
     * Carries the delayed error toast; onDestroy drops anything still pending.
     */
    private Handler mHandler = new Handler();

    private Runnable mExceptionToast = new Runnable() {
        @Override
        public void run() {
            // The hint is read when the toast runs, so it shows the latest value set by
            // onCompleteHandle.
            UiUtils.showToast(getActivity(), mExceptionToastHint);
        }
    };

    @Override
    public void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        Bundle bundle = getArguments();
        mTag = bundle.getParcelable("tag");
    }

    @Override
    protected boolean needLogin() {
        return false;
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.nfc_read_card_warning, container, false);
        mWarningLayout = (LinearLayout) contentView.findViewById(R.id.warning_msg);
        if (mTag == null) {
            mWarningLayout.setVisibility(View.VISIBLE);
        }
        TextView supportCardListTipView = (TextView) contentView.findViewById(R.id.support_list_tip);
        supportCardListTipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiUtils.replaceFragment(getActivity(), new NfcSupportListFragment(), true, true, false);
            }
        });
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be an NfcReadCardActivity or this cast throws; the listener is set here,
        // before doResume hands over the tag.
        mSmartCardReader = ((NfcReadCardActivity) getActivity()).getSmartCardReader();
        mSmartCardReader.setListener(mCardEventListener);
    }

    @Override
    public void doResume() {
        super.doResume();
        if (mTag != null) {
            mSmartCardReader.handleTag(mTag);
        }
    }

    @Override
    public void onPause() {
        // Clearing the tag means a later resume does not read the same tag again.
        mTag = null;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Removes the pending toast so it cannot run against a destroyed fragment.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private TagReader.SmartCardReaderListener mCardEventListener = new TagReader.SmartCardReaderListener() {
        @Override
        public void onStartHandleTag() {
            LogUtils.d("onStartHandleTag");
            showDialog(R.string.loading);
        }

        @Override
        public void onCompleteHandle(Bundle extra) {
            // Nothing is done once UiUtils.isFragmentValid reports this fragment unusable.
            if (!UiUtils.isFragmentValid(NfcCardHandlerFragment.this)) {
                return;
            }
            dismissDialog();

            // A null result is treated as an unknown failure.
            if (extra == null) {
                mWarningLayout.setVisibility(View.VISIBLE);
                UiUtils.showToast(getActivity(), getString(R.string.nfc_read_card_warning_toast_unknown));
                return;
            }

            // Card type 2 opens the transit-card details and 1 the bank-card details; any other
            // type leaves this screen with the dialog dismissed.
            if (extra.getBoolean("success")) {
                int cardType = extra.getInt("card_type");
                switch (cardType) {
                    case 2:
                        NfcTransCardDetailsFragment transCardDetailsFragment = new NfcTransCardDetailsFragment();
                        // The reader's result bundle becomes the arguments, so its keys are the
                        // ones the details screens read.
                        transCardDetailsFragment.setArguments(extra);
                        UiUtils.replaceFragment(getActivity(), transCardDetailsFragment, false);
                        break;
                    case 1:
                        NfcBankCardDetailsFragment bankCardDetailsFragment = new NfcBankCardDetailsFragment();
                        bankCardDetailsFragment.setArguments(extra);
                        UiUtils.replaceFragment(getActivity(), bankCardDetailsFragment, false);
                        break;
                    default:
                        break;
                }
            } else {
                mWarningLayout.setVisibility(View.VISIBLE);
                int error = extra.getInt("error");
                // Error 1 asks the user to hold the card still and 2 reports an unsupported card;
                // other codes leave the hint unchanged, so with no earlier hint no toast is
                // posted.
                switch (error) {
                    case 1:
                        mExceptionToastHint = getString(R.string.nfc_read_card_warning_toast_move);
                        break;
                    case 2:
                        mExceptionToastHint = getString(R.string.nfc_read_card_warning_toast_support);
                        break;
                    default:
                        break;
                }

                if (!TextUtils.isEmpty(mExceptionToastHint)) {
                    // Removing before posting means failures within 1200 ms of each other give one
                    // toast, showing the latest hint.
                    mHandler.removeCallbacks(mExceptionToast);
                    mHandler.postDelayed(mExceptionToast, 1200);
                }
            }
        }
    };

    /**
     * Unknown card types fall back to the debit label.
     */
    public static int getCardTypeResId(int cardType) {
        int resId;
        switch (cardType) {
            case 1:
                resId = R.string.nfc_read_card_bank_card_type_debit;
                break;
            case 2:
                resId = R.string.nfc_read_card_bank_card_type_credit;
                break;
            case 4:
                resId = R.string.nfc_read_card_bank_card_type_ecash;
                break;
            default:
                resId = R.string.nfc_read_card_bank_card_type_debit;
                break;
        }
        return resId;
    }

    /**
     * Unknown currency codes fall back to the China label.
     */
    public static int getCurResId(int curCode) {
        int resId;
        switch (curCode) {
            case 1:
                resId = R.string.nfc_read_card_cur_china;
                break;
            case 2:
                resId = R.string.nfc_read_card_cur_hongkong;
                break;
            case 10:
                resId = R.string.nfc_read_card_cur_taiwan;
                break;
            case 6:
                resId = R.string.nfc_read_card_cur_macau;
                break;
            case 4:
                resId = R.string.nfc_read_card_cur_japan;
                break;
            case 7:
                resId = R.string.nfc_read_card_cur_singapore;
                break;
            case 5:
                resId = R.string.nfc_read_card_cur_korea;
                break;
            case 9:
                resId = R.string.nfc_read_card_cur_american;
                break;
            case 3:
                resId = R.string.nfc_read_card_cur_india;
                break;
            case 8:
                resId = R.string.nfc_read_card_cur_malaysia;
                break;
            default:
                resId = R.string.nfc_read_card_cur_china;
                break;
        }
        return resId;
    }

    /**
     * Unknown trade types fall back to the consume label; NfcBankCardRecordFragment skips type 0
     * before calling this.
     */
    public static int getTradeTypeResId(int tradeType) {
        int resId;
        switch (tradeType) {
            case 2:
                resId = R.string.nfc_read_card_trade_type_recharge;
                break;
            case 4:
                resId = R.string.nfc_read_card_trade_type_query_balance;
                break;
            case 3:
                resId = R.string.nfc_read_card_trade_type_deposit;
                break;
            case 1:
                resId = R.string.nfc_read_card_trade_type_consume;
                break;
            case 5:
                resId = R.string.nfc_read_card_trade_type_deposit_e_cash;
                break;
            case 6:
                resId = R.string.nfc_read_card_trade_type_withdraw;
                break;
            default:
                resId = R.string.nfc_read_card_trade_type_consume;
                break;
        }
        return resId;
    }
}
