/*
 * Collects a bank card number for binding from manual entry, an NFC tap read through TagReader
 * with a BankCardHandler, a camera OCR activity, or the "bank_card_no" argument, and remembers in
 * mCardNumSource which of these last filled the field. The agreement checkbox enables the verify
 * button; a valid entry is copied into mCardInfo and startQueryPan asks the presenter to check
 * basic functions and then either query the PAN (secure element available) or encrypt it (QR
 * card). Presenter callbacks post their UI work to mHandler and, on success, pass the card info,
 * number source and optional identity data to the check-info fragment, which setCheckInfoFragment
 * must have supplied first. The NFC reader polls between doResume and onPause and is shut down in
 * onDestroy.
 */
package com.miui.tsmclient.ui.bankcard;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.miui.tsmclient.R;
import com.miui.dalmedor.analytics.AnalyticManager;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.dalmedor.analytics.TSMDataStatInterface;
import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.BankCardInputItemInfo;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.entity.QrBankCardInfo;
import com.miui.dalmedor.model.BaseResponse;
import com.miui.dalmedor.model.ErrorCode;
import com.miui.tsmclient.net.AuthRequest;
import com.miui.tsmclient.presenter.BindBankCardContract;
import com.miui.tsmclient.presenter.BindBankCardPresenter;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.ui.widget.BindBankCardInputItemView;
import com.miui.dalmedor.ui.widget.OnValidClickListener;
import com.miui.tsmclient.ui.widget.SafeKeyboard;
import com.miui.tsmclient.util.FormatterUtils;
import com.miui.dalmedor.util.LogUtils;
import com.miui.tsmclient.util.NetworkUtil;
import com.miui.dalmedor.util.StringUtils;
import com.miui.dalmedor.util.UiUtils;
import com.miui.dalmedor.util.WebViewHelper;
import com.dalmedor.smartcard.handler.BankCardHandler;
import com.dalmedor.smartcard.handler.TagReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 绑定银行卡输入卡号页面
 */
public class BindBankCardFragment extends BaseBankCardFragment<BankCardInfo> implements BindBankCardContract.View {
    /**
     * Request code for the OCR activity; onActivityResult only reads results carrying this code.
     */
    private final int REQUEST_CODE_RECOGNIZE_BANK_CARD = 11;
    /**
     * The question icon picks this or the staging list by AuthRequest.STAGING.
     */
    private static final String URL_SUPPORT_BANK_LIST_ONLINE = "https://sf.pay.example/issuers/supportedlist";
    private static final String URL_SUPPORT_BANK_LIST_STAGING = "https://staging.sf.pay.example/issuers/supportedlist";

    private static final String PAGE_SCREEN_NAME = "inputCardNo";

    /**
     * Argument key under which the check-info page receives the CardNumSource name.
     */
    public static final String EXTRA_CARD_NUM_SOURCE = "card_num_source";

    /**
     * Identity keys are added only when the real-name check returns both a name and an ID number.
     */
    public static final String EXTRA_IDENTITY_ID_CARD_NAME = "identity_id_card_name";
    public static final String EXTRA_IDENTITY_ID_CARD_NUM = "identity_id_card_num";
    private BindBankCardPresenter mPresenter;
    private CheckBox mAgreeCheckBox;
    private TextView mAgreement;
    private View mBtnCheckBankCard;
    private BindBankCardInputItemView mBankCardNumItemView;
    private BankCardInputItemInfo mBankCardNumItemInfo;
    private BindBankCardCheckInfoFragment mCheckInfoFragment;
    private TagReader mSmartCardReader;
    /**
     * Starts as MANUAL and is overwritten with NFC or CAMERA when those fill the field; nothing
     * here sets it back to MANUAL after a later manual edit.
     */
    private TsmRpcModels.CardNumSource mCardNumSource = TsmRpcModels.CardNumSource.MANUAL;

    @Override
    protected IPresenter onCreatePresenter() {
        // Created lazily and reused, so repeated calls return the same presenter that
        // onViewCreated and startQueryPan use.
        if (mPresenter == null) {
            mPresenter = new BindBankCardPresenter();
        }
        return mPresenter;
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        setImmersionMenuEnabled(true);

        // Card info is only created when none exists yet; the branch depends on whether the NFC
        // secure element is usable, and the second branch casts the result to QrBankCardInfo.
        if (mCardInfo == null) {
            if (checkNfcEEStatus()) {
                mCardInfo = (BankCardInfo) CardInfoFactory.makeCardInfo("BANKCARD", null);
            } else {
                mCardInfo = (QrBankCardInfo) CardInfoFactory.makeCardInfo("BANKCARD", null);
            }
        }

        // The reader must exist before doResume starts polling and before doNewIntent hands it
        // tags.
        initSmartCardReader();

        AnalyticManager.getInstance().recordEvent("bank", String.format("key_enter_%s", "BindBankCardFragment"));
        TSMDataStatInterface.getInstance().recordStringEvent(14, "0");//进入绑定流程
    }

    private void initSmartCardReader() {
        mSmartCardReader = new TagReader(getActivity());
        mSmartCardReader.addSmartCardHandler(new BankCardHandler());
        mSmartCardReader.setListener(mCardEventListener);
    }

    /**
     * Tags delivered by an NFC intent go to the reader, whose result arrives in
     * mCardEventListener; intents without EXTRA_TAG are ignored.
     */
    public void doNewIntent(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            mSmartCardReader.handleTag(tag);

        }
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bind_bank_card_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Presenter setup and card info come first because the click handlers below call the
        // presenter.
        mPresenter.initUpTsmAddon();
        mPresenter.setCardInfo(mCardInfo);

        mAgreeCheckBox = view.findViewById(R.id.mipay_cb_agreement);
        mAgreement = view.findViewById(R.id.mipay_tv_agreement);
        mBtnCheckBankCard = view.findViewById(R.id.rl_check_card_number_bind_card);
        mBankCardNumItemView = view.findViewById(R.id.bank_card_item);

        // The verify button's enabled state tracks the agreement checkbox.
        mAgreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mBtnCheckBankCard.setEnabled(b);
            }
        });
        SpannableString agreementText;
        agreementText = new SpannableString(String.format(getString(R.string.bank_card_agree_protocol), getString(R.string.bank_card_agree_protocol_private_content)));

        // The integer resource splits the formatted text: characters before it are gray, the rest
        // blue; with a split of 10 and a 25-character text, 0–9 are gray and 10–24 blue. A split
        // beyond the text length makes setSpan throw.
        int agreementSpanEnd = getResources().getInteger(R.integer.agreement_span);
        agreementText.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.gray)), 0, agreementSpanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementText.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.blue)), agreementSpanEnd, agreementText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mAgreement.setText(agreementText);
        mAgreement.setOnClickListener(new OnValidClickListener() {
            @Override
            protected void onValidClick(View v) {
                // The card name is passed, or an empty string when no card info exists.
                WebViewHelper.startNextPayHybrid(BindBankCardFragment.this,
                        "https://cdn.pay.example/nextpay/bankCard/protocol/privacy_protocol.html", mCardInfo == null ? "" : mCardInfo.mCardName);
            }
        });

        mBtnCheckBankCard.setOnClickListener(new OnValidClickListener() {
            @Override
            protected void onValidClick(View v) {
                // An invalid entry makes the click do nothing here.
                if (mBankCardNumItemView.isValid()) {
                    SafeKeyboard.hide(v);

                    // The PAN is stored before querying because the presenter was given mCardInfo
                    // and routeToCheckInfoPage later reads the PAN from it.
                    mCardInfo.mBankCardPan = mBankCardNumItemInfo.getClearFormatContent();
                    startQueryPan();

                    SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
                    builder.put("tsm_clickId", "verifyCardNo").put("tsm_inputType", mCardNumSource.name()).put("tsm_screenName", PAGE_SCREEN_NAME);
                    SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
                }
            }
        });

        //监听键盘布局状态，输入界面需要根据此状态调整元素布局
        SafeKeyboard.setKeyboardVisibilityListener(new SafeKeyboard.KeyboardVisibilityListener() {
            @Override
            public void onKeyboardVisibilityChanged(boolean isVisible) {
                adjustLayoutMarginBottom(isVisible);
            }
        });

        // The item view must be bound before parseIntentCardNo writes a number into it.
        createBankCardItemView();
        parseIntentCardNo();
    }

    /**
     * A number passed in the arguments is treated as read by NFC.
     */
    private void parseIntentCardNo() {
        if (getArguments() == null) {
            return;
        }
        String cardNo = getArguments().getString("bank_card_no");
        if (!TextUtils.isEmpty(cardNo)) {
            mBankCardNumItemView.setContent(cardNo);
            mCardNumSource = TsmRpcModels.CardNumSource.NFC;
        }
    }

    @Override
    public void doResume() {
        super.doResume();
        // When offline, an alert is shown and the NFC hint and polling are skipped for this
        // resume.
        if (!NetworkUtil.isConnected(getActivity())) {
            LogUtils.w("network unavailable");
            showAlertDialog(R.string.alert_title_default, getString(R.string.error_network));
            return;
        }
        // Polling only starts when the secure element is usable, matching the card type chosen in
        // doCreate.
        if (checkNfcEEStatus()) {
            mBankCardNumItemView.setHint(getString(R.string.bind_bank_card_num_hint_nfc));
            mSmartCardReader.startPoll();
        }
    }

    @Override
    public void onPause() {
        // Polling stops on every pause so the reader is not left active in the background.
        mSmartCardReader.stopPoll();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mSmartCardReader.shutdown();
        super.onDestroy();
    }

    private TagReader.SmartCardReaderListener mCardEventListener = new TagReader.SmartCardReaderListener() {

        @Override
        public void onStartHandleTag() {
        }

        @Override
        public void onCompleteHandle(Bundle bundle) {

            // A null bundle means the read failed without details.
            if (bundle == null) {
                UiUtils.showToast(getActivity(), getString(R.string.nfc_read_card_warning_toast_unknown));
                return;
            }
            // Success counts only with a non-empty, digits-only account number; otherwise it falls
            // through to the error switch, e.g. "1234 5678" fails isDigitsOnly, and with no
            // "error" key getInt returns 0 and no toast is shown.
            if (bundle.getBoolean("success")) {
                String accountNum = bundle.getString("account_num");
                if (!TextUtils.isEmpty(accountNum) && TextUtils.isDigitsOnly(accountNum)) {
                    mBankCardNumItemView.setContent(accountNum);
                    mCardNumSource = TsmRpcModels.CardNumSource.NFC;

                    Map<String, String> params = new HashMap<>();
                    // Capture method 2 marks NFC input; the OCR path records 3.
                    params.put("capture_method", Integer.toString(2));
                    AnalyticManager.getInstance().recordEvent("bank", "input_bank_card_num", params);
                    return;
                }
            }
            // Error 1 asks the user to hold the card still, error 2 reports an unsupported card,
            // other codes are silent.
            switch (bundle.getInt("error")) {
                case 1:
                    UiUtils.showToast(mContext, R.string.nfc_read_card_warning_toast_move);
                    break;
                case 2:
                    UiUtils.showToast(mContext, R.string.bank_card_not_supported);
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Builds the card-number input item with two operation icons, camera OCR and the
     * supported-bank list.
     */
    private void createBankCardItemView() {
        mBankCardNumItemInfo = new BankCardInputItemInfo();
        mBankCardNumItemInfo.setType(BankCardInputItemInfo.ItemType.CARD_NUM);
        mBankCardNumItemInfo.setErrorTip(getString(R.string.bank_card_input_error_num));

        List<View> operationViewList = new ArrayList<>();
        ImageView cameraView = new ImageView(mContext);
        cameraView.setImageResource(R.drawable.icon_camera);
        cameraView.setOnClickListener(new OnValidClickListener() {
            @Override
            protected void onValidClick(View v) {
                // OCR is launched as an ACTION_VIEW https URI with an id query parameter; its
                // result comes back to onActivityResult under REQUEST_CODE_RECOGNIZE_BANK_CARD.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("https");
                builder.authority("app.pay.example");
                builder.appendQueryParameter("id", "mipay.ocr");
                Uri uri = builder.build();
                intent.setData(uri);
                startActivityForResult(intent, REQUEST_CODE_RECOGNIZE_BANK_CARD);

                SensorsAnalyticManager.SensorsParamsBuilder builder2 = new SensorsAnalyticManager.SensorsParamsBuilder();
                builder2.put("tsm_clickId", "OCR").put("tsm_screenName", PAGE_SCREEN_NAME);
                SensorsAnalyticManager.recordEvent("tsm_pageClick", builder2);
            }
        });
        ImageView questionView = new ImageView(mContext);
        questionView.setImageResource(R.drawable.question_icon);
        questionView.setOnClickListener(new OnValidClickListener() {
            @Override
            protected void onValidClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("show_protocol", false);
                bundle.putBoolean("lock_default_title", true);
                // Opened with request code 0, which onActivityResult does not act on.
                WebViewHelper.startNextPayWebViewForResult(BindBankCardFragment.this,
                        AuthRequest.STAGING ? URL_SUPPORT_BANK_LIST_STAGING : URL_SUPPORT_BANK_LIST_ONLINE, getString(R.string.bank_card_webView_support_list), 0, bundle);

                SensorsAnalyticManager.SensorsParamsBuilder builder2 = new SensorsAnalyticManager.SensorsParamsBuilder();
                builder2.put("tsm_clickId", "help").put("tsm_screenName", PAGE_SCREEN_NAME);
                SensorsAnalyticManager.recordEvent("tsm_pageClick", builder2);

            }
        });
        operationViewList.add(cameraView);
        operationViewList.add(questionView);

        mBankCardNumItemView.bindData(mBankCardNumItemInfo);
        mBankCardNumItemView.setOperationViews(operationViewList);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The number is read from the "result" string inside the "result" bundle extra; a missing
        // bundle leaves the field unchanged.
        if (requestCode == REQUEST_CODE_RECOGNIZE_BANK_CARD && data != null) {
            Bundle bundle = data.getBundleExtra("result");
            if (bundle == null) {
                return;
            }
            String cardNum = bundle.getString("result");
            // The OCR string is cleaned before being set as the field content.
            cardNum = FormatterUtils.clean(cardNum);
            mBankCardNumItemView.setContent(cardNum);
            mCardNumSource = TsmRpcModels.CardNumSource.CAMERA;

            Map<String, String> params = new HashMap<>();
            params.put("capture_method", Integer.toString(3));
            AnalyticManager.getInstance().recordEvent("bank", "input_bank_card_num", params);
        }
    }

    /**
     * The progress dialog is shown before the checks and dismissed in the presenter result
     * callbacks; when the basic-function check reports status 0, onBasicFunctionResult calls this
     * method again after 500 ms.
     */
    private void startQueryPan() {
        showDialog(R.string.verifying_bank_card_trans_element);
        if (mPresenter.checkBasicFunction() && checkUPServiceStatus()) {//检查银联服务
            if (checkNfcEEStatus()) {//检查小卡服务状态
                mPresenter.queryPan();
            } else {//设备不支持小卡模式，即绑定二维码类型
                mPresenter.encryptPan();
            }
        }
    }

    @Override
    public void onBasicFunctionResult(int errorStatus, final String title, final String errorDesc) {
        // Negative status shows the error, 0 retries the query after 500 ms, and 1 or more does
        // nothing here.
        if (errorStatus < 0) {
            showAlertDialog(title, errorDesc);
        } else if (errorStatus < 1) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startQueryPan();
                }
            }, 500);
        }
    }

    @Override
    public void onQueryPanResult(final BaseResponse response) {
        // UI changes are posted to mHandler so they run on that handler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                // Result 0 routes straight on in NFC mode, while QR mode first needs real-name
                // identity data; -1 shows a generic error and other codes their mapped text.
                if (response.mResultCode == 0) {
                    if (checkNfcEEStatus()) {
                        routeToCheckInfoPage(null);
                    } else {//二维码模式依赖身份证信息
                        mPresenter.checkRealNameIdentity();
                    }
                } else if (response.mResultCode == -1) {
                    UiUtils.showToast(mContext, getString(R.string.error_common));
                } else {
                    UiUtils.showToast(mContext, ErrorCode.getErrorText(mContext, response.mResultCode, response.mMsg));
                }
            }
        });
        // Recorded outside the post, so it is logged for every result code, including failures.
        SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
        builder.put("tsm_clickId", "cardNoTrue").put("tsm_screenName", PAGE_SCREEN_NAME);
        SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
    }

    @Override
    public void onEncryptDataFail(final BaseResponse response) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                UiUtils.showToast(mContext, ErrorCode.getErrorText(mContext, response.mResultCode, response.mMsg));
            }
        });

    }

    @Override
    public void onCheckRealNameIdentityResult(final BaseResponse response) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                if (response.mResultCode == 0) {
                    // The first data element is expected to be a Bundle holding the real name and
                    // ID card number.
                    Bundle bundle = (Bundle) response.mDatas[0];
                    String name = bundle.getString("realname");
                    String idNum = bundle.getString("id_card_no");

                    Bundle additionalBundle = null;
                    // Identity data is forwarded only when both fields are present; otherwise
                    // routing proceeds with none.
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(idNum)) {
                        additionalBundle = new Bundle();
                        additionalBundle.putString(EXTRA_IDENTITY_ID_CARD_NAME, name);
                        additionalBundle.putString(EXTRA_IDENTITY_ID_CARD_NUM, idNum);
                    }
                    routeToCheckInfoPage(additionalBundle);
                } else if (response.mResultCode == -1) {
                    UiUtils.showToast(mContext, getString(R.string.error_common));
                } else {
                    UiUtils.showToast(mContext, ErrorCode.getErrorText(mContext, response.mResultCode, response.mMsg));
                }
            }
        });
    }

    public void setCheckInfoFragment(BindBankCardCheckInfoFragment fragment) {
        mCheckInfoFragment = fragment;
    }

    /**
     * Reuses this fragment's own arguments bundle when present, so the extra keys are written into
     * it, then passes it on to the check-info fragment.
     */
    private void routeToCheckInfoPage(Bundle addtionalBundle) {

        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }

        if (addtionalBundle != null) {
            bundle.putAll(addtionalBundle);
        }

        ((BankCardInfo) mCardInfo).mPanLastDigits = StringUtils.tail(((BankCardInfo) mCardInfo).mBankCardPan, 4);
        // mPanLastDigits was just set from the PAN's last four characters, e.g. 1234567812345678
        // gives 5678, so the parcelled card info carries it.
        bundle.putParcelable("card_info", mCardInfo);
        bundle.putString(EXTRA_CARD_NUM_SOURCE, mCardNumSource.name());
        // Requires setCheckInfoFragment to have been called; otherwise mCheckInfoFragment is null
        // here.
        mCheckInfoFragment.setArguments(bundle);
        UiUtils.replaceFragment(getActivity(), mCheckInfoFragment, true);
    }

    @Override
    protected void onBackPressed() {
        // The exit event is recorded after the base back handling.
        super.onBackPressed();
        TSMDataStatInterface.getInstance().recordStringEvent(14, "-1");//退出绑定流程
    }

    private void adjustLayoutMarginBottom(boolean isKeyboardVisiblity) {
        // The button's bottom margin becomes the keyboard height while the keyboard shows and 0
        // otherwise; the cast requires the button's parent to be a LinearLayout.
        int marginBottom = isKeyboardVisiblity ? (int) mContext.getResources().getDimension(R.dimen.up_keyboard_height) : 0;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mBtnCheckBankCard.getLayoutParams();
        params.setMargins(0, 0, 0, marginBottom);
        mBtnCheckBankCard.requestLayout();
    }

}
