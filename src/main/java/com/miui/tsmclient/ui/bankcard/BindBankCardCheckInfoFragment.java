/*
 * Collects the holder details needed to bind a bank card: identity name and credential number,
 * phone number, and either a PIN (debit) or an expiry date and CVV2 (credit). Each create*View
 * method fills a BankCardInputItemInfo, binds it to its view and appends it to the presenter's
 * input list, so the presenter reads the same models the user edits. The next button runs
 * submitAll. submitAll either binds identity and then runs itself again, or starts a phone check
 * that leads to encryption. Encryption ends either in enrollUPCard, with the intro activity
 * running while the card is installed, or directly in the SMS validation page. Presenter callbacks
 * post their work to mHandler, and the custom SafeKeyboard and the UP safety keyboard share one
 * bottom-margin adjustment through their visibility flags.
 */
package com.miui.tsmclient.ui.bankcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.miui.tsmclient.R;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.dalmedor.analytics.TSMDataStatInterface;
import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.BankCardInputItemInfo;
import com.miui.dalmedor.entity.CredentialTypeInfo;
import com.miui.dalmedor.entity.QrBankCardInfo;
import com.miui.dalmedor.entity.eventbus.BindBankCardIntroEvent;
import com.miui.dalmedor.model.BaseResponse;
import com.miui.dalmedor.model.ErrorCode;
import com.miui.tsmclient.presenter.BindBankCardCheckInfoContract;
import com.miui.tsmclient.presenter.BindBankCardCheckInfoPresenter;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.tsmclient.ui.ValidateSmsActivity;
import com.miui.dalmedor.ui.widget.BindBankCardInputItemView;
import com.miui.dalmedor.ui.widget.CardInfoView;
import com.miui.dalmedor.ui.widget.OnValidClickListener;
import com.miui.tsmclient.ui.widget.SafeKeyboard;
import com.miui.dalmedor.ui.widget.SimCardView;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.CardResultParser;
import com.miui.dalmedor.util.ImageUrls;
import com.miui.dalmedor.util.LogUtils;
import com.miui.tsmclient.util.NetworkUtil;
import com.miui.tsmclient.util.ObjectUtils;
import com.miui.dalmedor.util.PrefUtils;
import com.miui.dalmedor.util.StringUtils;
import com.miui.dalmedor.util.UiUtils;
import com.miui.dalmedor.util.WebViewHelper;
import com.dalmedor.smartcard.Coder;
import com.unionpay.tsmservice.mi.widget.UPSaftyKeyboard;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class BindBankCardCheckInfoFragment extends BaseBankCardFragment<BankCardInfo> implements
        BindBankCardCheckInfoContract.View {

    /**
     * Result codes handled in onActivityResult. 11 records a cancel stat and finishes the host
     * with that code, and 12 shows the "errorDesc" extra as a toast. 13 is only the request code
     * for starting the intro activity; onActivityResult switches on the result code, so this value
     * has no branch of its own.
     */
    public static final int RESULT_CODE_CANCEL_OPEN = 11;
    public static final int RESULT_CODE_CARD_INFO_INPUT_ERROR = 12;
    public static final int REQUEST_CODE_BIND_CARD_INTRO_FINISH = 13;

    /**
     * Views found in onViewCreated. Which input items become visible depends on the card type,
     * checkNfcEEStatus() and the fast-bind flag.
     */
    private CardInfoView mCardInfoView;
    private TextView mTailCardNumber;
    private ScrollView mScrollView;
    private BindBankCardInputItemView mPasswordItem;
    private BindBankCardInputItemView mIdentityNameItem;
    private BindBankCardInputItemView mIdentityItem;
    private BindBankCardInputItemView mPhoneNumberItem;
    private BindBankCardInputItemView mCanChangePhoneNumberItem;
    private BindBankCardInputItemView mCVV2Item;
    private BindBankCardInputItemView mValidItem;
    /**
     * Models behind the input views, each created by one create*View method. Only those created
     * for this card are non-null: password only for a debit card when checkNfcEEStatus() is true,
     * validity and CVV2 only for credit cards, name and identity only when checkNfcEEStatus() is
     * false.
     */
    private BankCardInputItemInfo mPasswordItemInfo;
    private BankCardInputItemInfo mIdentityNameItemInfo;
    private BankCardInputItemInfo mIdentityItemInfo;
    private BankCardInputItemInfo mPhoneNumberItemInfo;
    private BankCardInputItemInfo mValidItemInfo;
    private BankCardInputItemInfo mCVV2ItemInfo;
    private BindBankCardCheckInfoPresenter mPresenter;
    /**
     * Prefilled identity values from the arguments. When one is non-empty, its item is shown
     * masked and disabled, and isVerityIdentity is set so that submitAll skips bindIdentityInfo.
     */
    private String mIdCardNum;
    private String mIdCardName;
    /**
     * Becomes true from prefilled identity arguments or from a successful
     * onBindIdentityInfoResult. It sends the second submitAll pass to the phone check instead of
     * binding identity again.
     */
    private boolean isVerityIdentity = false;
    /**
     * Stays MANUAL when there are no arguments; it is passed to getRiskInfo both for enrolling and
     * for the SMS page bundle.
     */
    private TsmRpcModels.CardNumSource mCardNumSource = TsmRpcModels.CardNumSource.MANUAL;
    private CheckBox mAgreementCheckBox;
    private TextView mAgreementTextView;
    private Button mNextButton;
    private TextView mPasswordInputTips;
    /**
     * Results of the last submitAll validation. onDestroy reports them as analytics flags, so they
     * stay false if the next button was never pressed.
     */
    private boolean isValidIdCard;
    private boolean isValidIdName;
    private boolean isValidPhoneNum;
    private boolean isValidPassword;
    private boolean isValidDate;
    private boolean isValidCVV2;
    /**
     * Null until initUpKeyBoard runs, which happens in onViewCreated outside fast bind and again
     * in onUpTsmInitResult; each run replaces the manager. The focus and click listeners check it
     * for null for this reason.
     */
    private UpSafeKeyboardManger mUpSafeKeyboardManger;
    /**
     * Filled by onBindCardPhoneNumberSuccess in the fast-bind flow. The reserved number is the
     * fallback for the stored last phone digits when nothing was typed, and the fake PAN replaces
     * the real PAN when reading the PIN input in verifyAndInstallCard.
     */
    private String mReservedPhoneNumber;
    private boolean mIsFromFastBandCardFragment;
    private String mFakePan;
    private LinearLayout mContent;
    private SimCardView mSimCardView;
    /**
     * Set when a number is picked from mSimCardView and cleared when the typed text no longer
     * matches any SIM number; reported as tsm_numInputType when next is clicked.
     */
    private boolean isSelectedSimPhoneNumber;
    private List<CredentialTypeInfo> mCredentialTypeList;
    /**
     * The original type is the first entry of identity_type_id. The current type follows the
     * choice made in the credential dialog and decides whether identity binding runs in submitAll.
     */
    private CredentialTypeInfo mCurSelectedCredentialType;
    private CredentialTypeInfo mOriginSelectedCredentialType;
    /**
     * Visibility of the two keyboards. adjustLayoutMarginBottom combines them, and isLastFoldState
     * keeps the state it last applied so the margin is changed only on a real transition.
     */
    private boolean isUpKeyBoardShow = false;
    private boolean isSafeKeyBoardShow = false;
    private boolean isLastFoldState = false;

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bind_bank_card_check_info_fragment, container, false);
    }

    @Override
    protected IPresenter onCreatePresenter() {
        mPresenter = new BindBankCardCheckInfoPresenter();
        return mPresenter;
    }

    @Override
    public boolean doOptionsItemSelected(MenuItem item) {
        // A menu item press first closes the UP safety keyboard. The base class handles the item
        // only when hideUpSafetyKeyboard reports that nothing was hidden.
        return mUpSafeKeyboardManger.hideUpSafetyKeyboard() || super.doOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // The manager can be null here when it was never built, for example in fast bind before
        // onUpTsmInitResult arrives.
        if (mUpSafeKeyboardManger != null) {
            mUpSafeKeyboardManger.release();
        }

        // Exit analytics for this screen. tsm_isInputCardNo is fixed to true because the card
        // number is already known when this screen opens; the other flags come from the last
        // submitAll.
        SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager
                .SensorsParamsBuilder();
        builder.put("tsm_screenName", "inputCardNo")
               .put("tsm_mipayCardType", mCardInfo.mBankCardType)
               .put("tsm_isInputNum", isValidPhoneNum)
               .put("tsm_isInputCardNo", true)
               .put("tsm_isInputPW", isValidPassword)
               .put("tsm_isCVV2", isValidCVV2)
               .put("tsm_isInputExpiryDat", isValidDate)
               .put("tsm_isInputID", isValidIdCard);
        SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", builder);

        super.onDestroy();
    }

    @Override
    protected void doCreate(Bundle savedInstance) {
        // Arguments are parsed first because the fast-bind flag passed to the presenter comes from
        // them.
        super.doCreate(savedInstance);
        parseArguments();
        mPresenter.setFromFastBindCard(mIsFromFastBandCardFragment);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts the add-on initialisation. Its outcome arrives in onUpTsmInitResult, which shows
        // an alert on failure and builds the keyboard.
        mPresenter.initUpTsmAddon();

        // The presenter needs the card info before initView, because the create*View methods add
        // their models to its input list.
        mPresenter.setCardInfo(mCardInfo);
        mContent = view.findViewById(R.id.check_info_content);
        mScrollView = view.findViewById(R.id.sv_check_info);
        mCardInfoView = view.findViewById(R.id.civ_check_info);
        mTailCardNumber = view.findViewById(R.id.tv_tail_num_check_info);
        mPasswordInputTips = view.findViewById(R.id.tv_password_tips);
        mAgreementCheckBox = view.findViewById(R.id.cb_agreement);
        mAgreementTextView = view.findViewById(R.id.tv_agreement);
        mNextButton = view.findViewById(R.id.tv_next_check_info);
        mIdentityNameItem = view.findViewById(R.id.identity_card_name_item);
        mIdentityItem = view.findViewById(R.id.identity_card_num_item);
        mPhoneNumberItem = view.findViewById(R.id.phone_number_item);
        mCanChangePhoneNumberItem = view.findViewById(R.id.can_change_phone_number_item);
        mCVV2Item = view.findViewById(R.id.cvv2_item);
        mValidItem = view.findViewById(R.id.valid_item);
        mPasswordItem = view.findViewById(R.id.bank_card_password_item);
        mSimCardView = view.findViewById(R.id.sim_card_selector);

        // initView runs before fetchLineNumber because onGetSimPhoneNumber writes into
        // mSimCardView and mPhoneNumberItem.
        initView();
        mPresenter.fetchLineNumber();

        // In fast bind the presenter fetches the reserved phone number. The editable phone item
        // stays hidden until onBindCardPhoneNumberFailed shows it or the user taps change on the
        // reserved-number item. A debit card that needs the password element hides the password
        // item; otherwise a card that needs the expiry element hides the validity item. submitAll
        // skips or forces the matching checks.
        if (mIsFromFastBandCardFragment) {
            mPresenter.getBindCardPhoneNumber();
            mPhoneNumberItem.setVisibility(View.GONE);
            if (isDebitCard() && mCardInfo.isNeedPwdCardElement()) {
                mPasswordItem.setVisibility(View.GONE);
            } else if (mCardInfo.isNeedExpireCardElement()) {
                mValidItem.setVisibility(View.GONE);
            }
        }
    }

    private void parseArguments() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return;
        }
        mIdCardName = bundle.getString("identity_id_card_name");
        mIdCardNum = bundle.getString("identity_id_card_num");
        // When arguments exist they must hold a valid CardNumSource constant name, since
        // Enum.valueOf throws for null or an unknown name.
        mCardNumSource = TsmRpcModels.CardNumSource.valueOf(bundle.getString("card_num_source"));
        mIsFromFastBandCardFragment = bundle.getBoolean("extra_is_fast_bind_card", false);
    }

    private boolean isDebitCard() {
        // Card type 1 takes the debit path (PIN and debit label). Any other value takes the credit
        // path (validity date, CVV2 and credit label).
        return mCardInfo.mBankCardType == 1;
    }

    private void initView() {
        mCardInfoView.setBankName(mCardInfo.mBankName);
        String logoUrl = ImageUrls.buildImageUrl(mCardInfo.mBankLogoUrl, null);
        mCardInfoView.setIcon(logoUrl);
        mTailCardNumber.setText(getString(R.string.bank_card_bind_star_card_num, mCardInfo.mPanLastDigits));
        String agreementText = String.format(getString(R.string.bank_card_agree_protocol),
                getString(R.string.bank_card_agree_protocol_user_content));
        SpannableString agreementSpan = new SpannableString(agreementText);
        // The agreement_span integer splits the text: characters before it are gray and the rest,
        // the tappable terms, are blue. With a value of 4, characters 0 to 3 are gray and 4 to the
        // end are blue. The value must not exceed the text length or setSpan throws.
        int temp = getResources().getInteger(R.integer.agreement_span);
        agreementSpan.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.gray)), 0, temp,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementSpan.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.blue)), temp,
                agreementSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Picking a SIM number fills the phone item and hides the picker. The flag it sets feeds
        // the next-click analytics.
        mSimCardView.setOnSelectedListener(new SimCardView.OnSelectedListener() {

            @Override
            public void onSelected(String phoneNumber) {
                isSelectedSimPhoneNumber = true;
                mPhoneNumberItem.setContent(phoneNumber);
                showSimCardView(false);
            }
        });

        mAgreementTextView.setText(agreementSpan);

        // Next is enabled only while the agreement box is checked. Its starting state comes from
        // the layout until the first change.
        mAgreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mNextButton.setEnabled(isChecked);
            }
        });

        mAgreementTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the user terms page, falling back to an empty URL when there is no card
                // info.
                Bundle bundle = new Bundle();
                bundle.putBoolean("show_protocol", false);
                bundle.putBoolean("lock_default_title", true);
                WebViewHelper.startNextPayWebViewForResult(BindBankCardCheckInfoFragment.this,
                        mCardInfo == null ? "" : mCardInfo.mUserTerms,
                        getString(R.string.bank_card_agree_protocol_user_content), 0,
                        bundle);
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the custom SafeKeyboard before validation and the server steps start.
                SafeKeyboard.hide(mScrollView);
                submitAll();
                SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
                builder.put("tsm_clickId", "next")
                        .put("tsm_screenName", "inputCardNo")
                        .put("tsm_numInputType", isSelectedSimPhoneNumber);
                SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
            }
        });

        // Tapping change on the reserved-number item swaps it for the editable phone item and
        // focuses it. From then on the typed number, not mReservedPhoneNumber, is what
        // getClearFormatContent returns.
        mCanChangePhoneNumberItem.setOnTextClickListener(new BindBankCardInputItemView.OnTextClickListener() {

            @Override
            public void onTextClick(View v) {
                mPhoneNumberItem.setVisibility(View.VISIBLE);
                mPhoneNumberItem.inputGetFocus();
                mCanChangePhoneNumberItem.setContentDescVisible(View.GONE);
                mCanChangePhoneNumberItem.setVisibility(View.GONE);
            }
        });

        // When checkNfcEEStatus() is false, the identity name and credential number are collected.
        // When it is true, debit cards get a PIN field instead. Credit cards always get validity
        // and CVV2, and every card gets the phone item last.
        if (!checkNfcEEStatus()) {
            initCredentialTypeConfig();
            createIdentifyNameView();
            createIdentifyView();
        }
        if (isDebitCard()) {
            mPasswordInputTips.setText(getString(R.string.bank_card_password_input_tips, "密码"));
            mCardInfoView.setCardType(getString(R.string.bank_card_type_debit));
            if (checkNfcEEStatus()) {
                createPasswordView();
            }
        } else {
            mPasswordInputTips.setText(getString(R.string.bank_card_password_input_tips, "CVN2"));
            mCardInfoView.setCardType(getString(R.string.bank_card_type_credit));
            createValidView();
            createCVV2View();
        }

        createPhoneNumberView();


        // In fast bind the keyboard is built only in onUpTsmInitResult.
        if (!mIsFromFastBandCardFragment) {
            initUpKeyBoard(isDebitCard() ? mPasswordItem : mCVV2Item);
        }

        // The listener is registered on SafeKeyboard itself, so it can fire after this fragment
        // stops being valid; the isFragmentValid check prevents a layout change then.
        SafeKeyboard.setKeyboardVisibilityListener(new SafeKeyboard.KeyboardVisibilityListener() {
            @Override
            public void onKeyboardVisibilityChanged(boolean isVisible) {
                isSafeKeyBoardShow = isVisible;
                if (isFragmentValid()) {
                    adjustLayoutMarginBottom();
                }
            }
        });
    }

    private void initCredentialTypeConfig() {
        // The id and name arrays are paired by index, so the name array must be at least as long
        // as the id array. The lines after the loop read mCurSelectedCredentialType without a null
        // check, so the id array is expected to be non-empty.
        mCredentialTypeList = new ArrayList<>();
        int[] credentialTypeid = getResources().getIntArray(R.array.identity_type_id);
        String[] credentialTypeName = getResources().getStringArray(R.array.identity_type_name);
        for (int i = 0; i < credentialTypeid.length; i++) {
            CredentialTypeInfo credentialTypeInfo = new CredentialTypeInfo();
            credentialTypeInfo.setId(credentialTypeid[i]);
            credentialTypeInfo.setCredentialName(credentialTypeName[i]);
            mCredentialTypeList.add(credentialTypeInfo);
        }
        if (!ObjectUtils.isCollectionEmpty(mCredentialTypeList)) {
            mCurSelectedCredentialType = mOriginSelectedCredentialType = mCredentialTypeList.get(0);
        }
        mIdentityItem.getTitleView().setText(mCurSelectedCredentialType.getCredentialName());
        mIdentityItem.setHint(getString(R.string.bind_bank_card_owner_identity_card_num_hint, mCurSelectedCredentialType.getCredentialName()));
    }

    /*
    显示选择证件的dialog
     */
    private void chooseCertificateTypeDialog() {
        // Both keyboards are hidden before the dialog opens. The preselected row is the current
        // type when it differs from the original, otherwise the original. Choosing a type updates
        // the title and hint and clears the typed number, since a number entered for one
        // credential type does not carry over to another.
        if (!ObjectUtils.isCollectionEmpty(mCredentialTypeList)) {
            SafeKeyboard.hide(mIdentityItem);
            mUpSafeKeyboardManger.hideUpSafetyKeyboard();

            new AlertDialog.Builder(getActivity()).setTitle(R.string.bank_card_certificate_type)
                    .setSingleChoiceItems(new certificateTypeAdapter(getActivity(), mCredentialTypeList), mCredentialTypeList.indexOf(isCredentialTypeModified() ? mCurSelectedCredentialType : mOriginSelectedCredentialType), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            mCurSelectedCredentialType = mCredentialTypeList.get(which);
                            mIdentityItem.getTitleView().setText(mCurSelectedCredentialType.getCredentialName());
                            mIdentityItem.setHint(getString(R.string.bind_bank_card_owner_identity_card_num_hint, mCurSelectedCredentialType.getCredentialName()));
                            mIdentityItem.setContent("");
                            dialog.dismiss();
                        }
                    }).create().show();
        }

    }

    /**
     * Types are compared by id, not by reference.
     */
    private boolean isCredentialTypeModified() {
        return mCurSelectedCredentialType != null
                && mOriginSelectedCredentialType != null
                && mCurSelectedCredentialType.getId() != mOriginSelectedCredentialType.getId();
    }

    /**
     * While either keyboard shows, the bottom margin of mContent equals up_keyboard_height, so the
     * content can scroll above the keyboard. When one keyboard hides as the other shows, the
     * combined state may stay folded and no relayout happens.
     */
    private void adjustLayoutMarginBottom() {
        boolean isFolded = isSafeKeyBoardShow || isUpKeyBoardShow;
        if (isLastFoldState != isFolded) {
            isLastFoldState = isFolded;
            int margin = isFolded ? (int) mContext.getResources().getDimension(R.dimen.up_keyboard_height) : 0;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mContent.getLayoutParams();
            params.setMargins(0, 0, 0, margin);
            mContent.requestLayout();
        }
    }

    private void initUpKeyBoard(final BindBankCardInputItemView inputView) {
        // Each call creates a fresh manager and rewires every listener, so the later of the two
        // possible calls decides which item receives the keyboard output.
        mUpSafeKeyboardManger = new UpSafeKeyboardManger(mActivity, mCardInfo.mBankCardType);
        mUpSafeKeyboardManger.setOnEditorListener(new UPSaftyKeyboard.OnEditorListener() {
            @Override
            public void onEditorChanged(int count) {

                // The keyboard reports only how many characters were entered, and the item shows
                // that many asterisks; a count of 3 shows "***". The real input stays in the
                // manager and is read later through getInput.
                StringBuilder sb = new StringBuilder(count);
                while (count-- > 0) {
                    sb.append('*');
                }
                inputView.setContent(sb.toString());
            }
        });
        mUpSafeKeyboardManger.setOnShowListener(new UPSaftyKeyboard.OnShowListener() {
            @Override
            public void onShow() {
                // The margin changes first, and the scroll is posted so that it runs after the new
                // layout. It scrolls to the bottom of whichever phone item is visible.
                isUpKeyBoardShow = true;
                if (isFragmentValid()) {

                    adjustLayoutMarginBottom();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCanChangePhoneNumberItem.getVisibility() == View.VISIBLE) {
                                mScrollView.smoothScrollTo(0, mCanChangePhoneNumberItem.getBottom());
                            } else {
                                mScrollView.smoothScrollTo(0, mPhoneNumberItem.getBottom());
                            }
                        }
                    });
                }
            }
        });
        mUpSafeKeyboardManger.setOnHideListener(new UPSaftyKeyboard.OnHideListener() {
            @Override
            public void onHide() {
                isUpKeyBoardShow = false;
                if (isFragmentValid()) {
                    adjustLayoutMarginBottom();
                }
            }
        });
        mUpSafeKeyboardManger.setOnConfirmClickListener(new UPSaftyKeyboard.OnConfirmClickListener() {
            @Override
            public void onConfirmClick() {
                mUpSafeKeyboardManger.hideUpSafetyKeyboard();
            }
        });

        // A touch outside the keyboard hides it. The same coordinates are then replayed to the
        // activity as a down and an up event, so the tap still reaches the view underneath.
        mUpSafeKeyboardManger.setOnOutsideTouchListener(new UPSaftyKeyboard.OnOutsideTouchListener() {
            @Override
            public void onTouch(float x, float y) {

                mUpSafeKeyboardManger.hideUpSafetyKeyboard();

                if (isFragmentValid()) {
                    MotionEvent downEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
                    getActivity().dispatchTouchEvent(downEvent);
                    MotionEvent upEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0);
                    getActivity().dispatchTouchEvent(upEvent);
                }
            }
        });
    }

    private void createIdentifyNameView() {
        mIdentityNameItemInfo = new BankCardInputItemInfo();
        BindBankCardInputItemView identifyNameView = mIdentityNameItem;
        // With no prefilled name the item is editable and has no format type. Otherwise it uses
        // the star format, is disabled, and the name is written both to the view and to the model
        // that the presenter reads.
        if (TextUtils.isEmpty(mIdCardName)) {
            mIdentityNameItemInfo.setFormatTypeType(BankCardInputItemInfo.ItemType.ACCOUNT_OWNER_NAME, null);
            identifyNameView.bindData(mIdentityNameItemInfo);
            identifyNameView.setVisibility(View.VISIBLE);
        } else {
            isVerityIdentity = true;
            mIdentityNameItemInfo.setFormatTypeType(BankCardInputItemInfo.ItemType.ACCOUNT_OWNER_NAME, CardResultParser.PhoneNumberType.TYPE_STAR);
            identifyNameView.bindData(mIdentityNameItemInfo);
            identifyNameView.setVisibility(View.VISIBLE);
            identifyNameView.setContent(mIdCardName);
            identifyNameView.setAreaDisable();
            mIdentityNameItemInfo.setContent(mIdCardName);
        }

        mPresenter.getInputItems().add(mIdentityNameItemInfo);
    }

    private void createIdentifyView() {

        mIdentityItemInfo = new BankCardInputItemInfo();
        mIdentityItemInfo.setErrorTip(getString(R.string.bank_card_input_error_id_card));
        BindBankCardInputItemView identifyView = mIdentityItem;
        // Only an editable identity item gets the title click that opens the credential type
        // dialog, so a prefilled identity keeps the first credential type.
        if (TextUtils.isEmpty(mIdCardNum)) {
            mIdentityItemInfo.setFormatTypeType(BankCardInputItemInfo.ItemType.ID_CARD_NUM, CardResultParser.PhoneNumberType.TYPE_ID_CARD);
            identifyView.bindData(mIdentityItemInfo);
            identifyView.setVisibility(View.VISIBLE);
            identifyView.getTitleView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseCertificateTypeDialog();
                }
            });
        } else {
            isVerityIdentity = true;
            mIdentityItemInfo.setFormatTypeType(BankCardInputItemInfo.ItemType.ID_CARD_NUM, CardResultParser.PhoneNumberType.TYPE_STAR);
            identifyView.bindData(mIdentityItemInfo);
            identifyView.setVisibility(View.VISIBLE);
            identifyView.setContent(mIdCardNum);
            identifyView.setAreaDisable();
            mIdentityItemInfo.setContent(mIdCardNum);
        }

        mPresenter.getInputItems().add(mIdentityItemInfo);
    }

    private void createPhoneNumberView() {

        mPhoneNumberItemInfo = new BankCardInputItemInfo();
        mPhoneNumberItemInfo.setErrorTip(getString(R.string.bank_card_input_error_phone));
        mPhoneNumberItemInfo.setFormatTypeType(BankCardInputItemInfo.ItemType.PHONE, CardResultParser.PhoneNumberType.TYPE_PHONE);

        // Operation views appended to the item: a question icon that shows FAQ entry 4 from the
        // paired title and message arrays. The CVV2, validity and password items use entries 3, 2
        // and 1 in the same way.
        List<View> views = new ArrayList<>();
        ImageView imageView = new ImageView(mContext);
        imageView.setImageResource(R.drawable.question_icon);
        imageView.setOnClickListener(new OnValidClickListener() {
            @Override
            protected void onValidClick(View v) {

                String[] faq_title = getResources().getStringArray(R.array.bind_bank_card_faq_title);
                String[] faq_msg = getResources().getStringArray(R.array.bind_bank_card_faq_msg);
                showAlertDialog(faq_title[4], "", 0, faq_msg[4], false);
            }
        });
        views.add(imageView);

        // Tapping the phone input opens the SIM picker only when it has numbers. The scroll is
        // posted so it runs after the picker is visible and laid out.
        mPhoneNumberItem.setInputViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSimCardView.isEmpty()) {
                    showSimCardView(true);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.smoothScrollTo(0, mSimCardView.getBottom());
                        }
                    });
                }
            }
        }, null);
        // Posted so the check runs after the current text change is finished. It filters the SIM
        // picker by the model content. On a match it scrolls to show the picker; otherwise it
        // clears the selection flag so the number is reported as typed.
        mPhoneNumberItem.setInputViewOnTextChangeListener(new BindBankCardInputItemView.OnTextChangeListener() {
            @Override
            public void afterTextChanged(BindBankCardInputItemView bindBankCardInputItemView, EditText editText, String
                    content) {

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean matcherState = mSimCardView.updateMatcher(mPhoneNumberItemInfo.getContent());
                        if (matcherState) {
                            mScrollView.scrollTo(0, mSimCardView.getBottom());
                        } else {
                            isSelectedSimPhoneNumber = false;
                        }
                    }
                });
            }
        });

        mPhoneNumberItem.bindData(mPhoneNumberItemInfo);
        mPhoneNumberItem.setOperationViews(views);
        mPhoneNumberItem.setVisibility(View.VISIBLE);

        mPresenter.getInputItems().add(mPhoneNumberItemInfo);
    }

    /**
     * Shows the reserved number's digits as read-only text with a description, with the input row
     * hidden.
     */
    private void showCanChangePhoneNumberView(String lastFourDigitOfPhoneNumber) {
        mCanChangePhoneNumberItem.setVisibility(View.VISIBLE);
        mCanChangePhoneNumberItem.setContentDescVisible(View.VISIBLE);
        mCanChangePhoneNumberItem.setContentShowVisible(View.VISIBLE);
        mCanChangePhoneNumberItem.setInputContentLLVisible(View.GONE);
        mCanChangePhoneNumberItem.setShowViewContent(lastFourDigitOfPhoneNumber);
    }

    private void createCVV2View() {
        mCVV2ItemInfo = new BankCardInputItemInfo();
        mCVV2ItemInfo.setType(BankCardInputItemInfo.ItemType.CVV2);
        mCVV2ItemInfo.setErrorTip(getString(R.string.bank_card_input_error_cvn2));

        List<View> views = new ArrayList<>();
        ImageView imageView = new ImageView(mContext);
        imageView.setImageResource(R.drawable.question_icon);
        imageView.setOnClickListener(new OnValidClickListener() {

            @Override
            protected void onValidClick(View v) {

                String[] faq_title = getResources().getStringArray(R.array.bind_bank_card_faq_title);
                String[] faq_msg = getResources().getStringArray(R.array.bind_bank_card_faq_msg);
                showAlertDialog(faq_title[3], "", 0, faq_msg[3], false);
            }
        });
        views.add(imageView);

        mCVV2Item.bindData(mCVV2ItemInfo);
        mCVV2Item.setOperationViews(views);
        mCVV2Item.setVisibility(View.VISIBLE);
        // The CVV2 field is typed only through the UP safety keyboard, wired here.
        initUpSafeKeyBoard(mCVV2Item);


        mPresenter.getInputItems().add(mCVV2ItemInfo);
    }

    private void createValidView() {
        mValidItemInfo = new BankCardInputItemInfo();
        mValidItemInfo.setErrorTip(getString(R.string.bank_card_input_error_valid_date));
        mValidItemInfo.setFormatTypeType(BankCardInputItemInfo.ItemType.VALID, CardResultParser.PhoneNumberType.TYPE_VALID_DATE);

        List<View> views = new ArrayList<>();
        ImageView imageView = new ImageView(mContext);
        imageView.setImageResource(R.drawable.question_icon);
        imageView.setOnClickListener(new OnValidClickListener() {
            @Override
            protected void onValidClick(View v) {

                String[] faq_title = getResources().getStringArray(R.array.bind_bank_card_faq_title);
                String[] faq_msg = getResources().getStringArray(R.array.bind_bank_card_faq_msg);
                showAlertDialog(faq_title[2], "", 0, faq_msg[2], false);
            }
        });
        views.add(imageView);

        mValidItem.bindData(mValidItemInfo);
        mValidItem.setOperationViews(views);
        mValidItem.setVisibility(View.VISIBLE);


        mPresenter.getInputItems().add(mValidItemInfo);
    }

    private void createPasswordView() {

        mPasswordItemInfo = new BankCardInputItemInfo();
        mPasswordItemInfo.setType(BankCardInputItemInfo.ItemType.PASSWORD);
        mPasswordItemInfo.setErrorTip(getString(R.string.bank_card_input_error_pin));


        List<View> views = new ArrayList<>();
        ImageView imageView = new ImageView(mContext);
        imageView.setImageResource(R.drawable.question_icon);
        imageView.setOnClickListener(new OnValidClickListener() {

            @Override
            protected void onValidClick(View v) {

                String[] faq_title = getResources().getStringArray(R.array.bind_bank_card_faq_title);
                String[] faq_msg = getResources().getStringArray(R.array.bind_bank_card_faq_msg);
                // The password FAQ is the only one that also shows an image, faq_password.
                showAlertDialog(faq_title[1], "", R.drawable.faq_password, faq_msg[1], false);
            }
        });
        views.add(imageView);

        mPasswordItem.bindData(mPasswordItemInfo);
        mPasswordItem.setOperationViews(views);
        mPasswordItem.setVisibility(View.VISIBLE);
        // The PIN field, like CVV2, is typed through the UP safety keyboard.
        initUpSafeKeyBoard(mPasswordItem);


        mPresenter.getInputItems().add(mPasswordItemInfo);

    }

    /**
     * A click shows the UP keyboard. Gaining focus first hides the SafeKeyboard so that only one
     * keyboard shows, and losing focus hides the UP keyboard. Both handlers do nothing while the
     * manager is still null.
     */
    private void initUpSafeKeyBoard(final BindBankCardInputItemView itemView) {

        itemView.setInputViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUpSafeKeyboardManger != null) {
                    mUpSafeKeyboardManger.showUpSafetyKeyboard();
                }
            }
        }, new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focusable) {

                if (mUpSafeKeyboardManger == null) {
                    return;
                }
                if (focusable) {
                    SafeKeyboard.hide(v);
                    mUpSafeKeyboardManger.showUpSafetyKeyboard();
                } else {
                    mUpSafeKeyboardManger.hideUpSafetyKeyboard();
                }
            }
        });
    }

    @SuppressWarnings("PointlessBooleanExpression")
    private void submitAll() {

        // result starts true and each check that applies is ANDed in. Example: a credit card in
        // fast bind that needs the expiry element, has a valid CVV2 and an empty phone field gives
        // true, because the phone check is skipped and the date is forced valid.
        boolean result = true;

        // Identity items exist only when checkNfcEEStatus() is false, so they are checked only
        // then.
        if (!checkNfcEEStatus()) {
            isValidIdCard = mIdentityItem.isValid();
            isValidIdName = mIdentityNameItem.isValid();
            result = isValidIdCard && isValidIdName;
        }

        // Phone validity is always recorded for analytics, but it affects the result only outside
        // fast bind.
        isValidPhoneNum = mPhoneNumberItem.isValid();

        // 快速绑卡流程不校验手机号
        if (!mIsFromFastBandCardFragment) {
            result = result && isValidPhoneNum;
        }

        if (isDebitCard()) {
            // For debit cards the PIN counts only when checkNfcEEStatus() is true and the card
            // does not need the password element.
            if (checkNfcEEStatus() && !mCardInfo.isNeedPwdCardElement()) {
                isValidPassword = mPasswordItem.isValid();
                result = result && isValidPassword;
            }
        } else {
            isValidDate = mValidItem.isValid();
            // The validity item is hidden in fast bind when this element is needed, so its check
            // is forced to pass.
            if (mCardInfo.isNeedExpireCardElement()) {
                isValidDate = true;
            }

            isValidCVV2 = mCVV2Item.isValid();
            result = result && isValidDate && isValidCVV2;
        }

        // Invalid input stops here before the network check and before any dialog is shown.
        if (!result) {
            return;
        }

        if (!NetworkUtil.isConnected(getActivity())) {
            LogUtils.w("network unavailable");
            UiUtils.showToast(mContext, R.string.no_network_error);
            return;
        }

        // This progress dialog stays up until a later step dismisses it: a failure callback,
        // verifyAndInstallCard or onEncryptTwoElementsSuccess.
        showDialog(R.string.verifying_bank_card_trans_element);
        // 1. 绑定身份信息
        if (checkNfcEEStatus() || isVerityIdentity || mCurSelectedCredentialType.getId() != mCredentialTypeList.get(0).getId()) {
            if (checkUPServiceStatus()) {
                mPresenter.checkUserPhoneNumber(mPhoneNumberItemInfo.getClearFormatContent());
            }
        } else {
            mPresenter.bindIdentityInfo();
        }
    }

    private void startEncrypt() {

        // The NFC path encrypts the full data and leads to onEncryptDataSuccess and card install.
        // The other path encrypts two elements with the keyboard input and leads to
        // onEncryptTwoElementsSuccess and the SMS page.
        if (checkNfcEEStatus()) {
            mPresenter.encryptData();
        } else {
            mPresenter.encryptTwoElements(mUpSafeKeyboardManger.getInput());
        }
    }

    @Override
    public void onBindIdentityInfoResult(final BaseResponse response) {
        // Like the other presenter callbacks, the work is posted to mHandler before it touches
        // views.
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                if (response.mResultCode == 0) {
                    isVerityIdentity = true;
                    // The second pass repeats the validation and network check, and now skips
                    // identity binding.
                    submitAll();
                } else {
                    dismissDialog();
                    UiUtils.showToast(mContext, R.string.bank_card_input_error_id_card);
                }
            }
        });
    }

    @Override
    public void onGetSimPhoneNumber(List<String> phoneNumbers) {
        // The SIM list opens right away only if the phone item already has focus.
        mSimCardView.updateData(phoneNumbers);
        if (mPhoneNumberItem.hasFocus()) {
            showSimCardView(true);
        }
    }

    private void showSimCardView(boolean visible) {
        // INVISIBLE keeps the picker's space in the layout, so hiding it does not shift the fields
        // below.
        mSimCardView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onCheckPhoneNumComplete() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                startEncrypt();
            }
        });
    }

    @Override
    public void onEncryptDataSuccess() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                verifyAndInstallCard();
            }
        });
    }

    /**
     * 加密数据失败时提示错误信息
     */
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

    /**
     * The debit PIN cipher is read from the keyboard keyed by the PAN, using the fake PAN in fast
     * bind when one was received. The credit CVV2 cipher is read without a key. Both arrive as hex
     * strings and are converted to bytes. After enrolling, the intro activity starts;
     * onStopInstallCardResult or onPullPersonDataSuccess later closes it.
     */
    private void verifyAndInstallCard() {
        dismissDialog();
        Bundle bundle = new Bundle();
        if (mCardInfo.mBankCardType == 1) {
            if (mIsFromFastBandCardFragment && !TextUtils.isEmpty(mFakePan)) {
                bundle.putByteArray("cipher_pin_info",
                        Coder.hexStringToBytes(mUpSafeKeyboardManger.getInput(mFakePan)));
            } else {
                bundle.putByteArray("cipher_pin_info",
                        Coder.hexStringToBytes(mUpSafeKeyboardManger.getInput(mCardInfo.mBankCardPan)));
            }
        } else {
            bundle.putByteArray("cipher_cvv2_info",
                    Coder.hexStringToBytes(mUpSafeKeyboardManger.getInput()));
        }
        bundle.putInt("bankcard_type", mCardInfo.mBankCardType);
        bundle.putParcelable("risk_info",
                mPresenter.getRiskInfo(mCardNumSource));

        // 来源渠道
        bundle.putString("extra_source_channel",
                getArguments().getString("extra_source_channel"));

        bundle.putString("deviceId", DeviceUtils.getDeviceId(mContext, mCardInfo));

        if (mIsFromFastBandCardFragment) {
            bundle.putString("quickEnrollCardFlag", "01");
        }
        mPresenter.enrollUPCard(bundle);
        manageIntroActivity(true);
    }

    @Override
    public void onStopInstallCardResult(final Bundle resultData) {
        // Install failure closes the progress dialog, closes the intro screen and shows the error
        // text for the returned code and message.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                manageIntroActivity(false);
                UiUtils.showToast(mContext, ErrorCode.getErrorText(mContext,
                        resultData.getInt("model_result_code"),
                        resultData.getString("model_result_message")));
            }
        });
    }

    @Override
    public void onPullPersonDataSuccess() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Stores the last four phone digits under a key for this card's reference id. A
                // typed number wins; otherwise the reserved number from fast bind is used. For a
                // number ending in 6789, "6789" is stored.
                PrefUtils.putString(mContext, "key_bank_card_phone_last_digest_id_" + mCardInfo.mVCReferenceId,
                        StringUtils.tail(TextUtils.isEmpty(mPhoneNumberItemInfo.getClearFormatContent()) ?
                                mReservedPhoneNumber : mPhoneNumberItemInfo.getClearFormatContent(), 4));
                manageIntroActivity(false);
                routeToSmsPage();
            }
        });
    }

    @Override
    public void onEncryptTwoElementsSuccess() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                routeToSmsPage();
            }
        });
    }

    @Override
    public void onBindCardPhoneNumberSuccess(String phoneNumber, String fakePan) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Shows the reserved number in the read-only item and keeps both values for the
                // later stored digits and the PIN key.
                showCanChangePhoneNumberView(phoneNumber);
                mReservedPhoneNumber = phoneNumber;
                mFakePan = fakePan;
            }
        });
    }

    @Override
    public void onBindCardPhoneNumberFailed() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // After a failure the user types the number; submitAll still does not count phone
                // validity in fast bind.
                mPhoneNumberItem.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onUpTsmInitResult(final boolean initSuccess) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The keyboard is built even when initialisation failed, after the alert, so the
                // PIN or CVV2 field can still open it.
                if (!isFragmentValid()) {
                    return;
                }

                if (!initSuccess) {
                    showAlertDialog(getContext().getString(R.string.alert_title_up_service_unavailable),
                            getContext().getString(R.string.alert_msg_up_service_unavailable));
                }
                initUpKeyBoard(isDebitCard() ? mPasswordItem : mCVV2Item);
            }
        });
    }

    /**
     * true starts the intro activity with request code 13. false posts
     * BindBankCardIntroEvent(true) on the default EventBus instead of finishing the activity
     * directly.
     */
    private void manageIntroActivity(boolean isStart) {
        if (isStart) {
            Intent intent = new Intent(mContext, BindBankCardIntroActivity.class);
            startActivityForResult(intent, REQUEST_CODE_BIND_CARD_INTRO_FINISH);
        } else {
            EventBus.getDefault().post(new BindBankCardIntroEvent(true));
        }
    }

    private void routeToSmsPage() {
        LogUtils.d("routeToSmsPage");
        Intent intent = new Intent(mContext, ValidateSmsActivity.class);
        // The last digits come from the typed phone content. Request code 1 is the one
        // onActivityResult uses to open the finished screen.
        mCardInfo.mPhoneLastDigits = StringUtils.tail(mPhoneNumberItemInfo.getClearFormatContent(), 4);
        intent.putExtra("card_info", mCardInfo);
        intent.putExtra("validate_sms_title", getString(R.string.verify_sms_code));
        intent.putExtra("validate_sms_request_type", ValidateSmsActivity.ValidateSmsRequestType.BIND_BANK_CARD);
        // When checkNfcEEStatus() is false, the SMS page also gets the input contents for the
        // chosen credential type, the risk info and the two encrypted elements. The casts require
        // the presenter to return ArrayList instances.
        if (!checkNfcEEStatus()) {
            Bundle bundle = new Bundle();
            List<String> cardInfo = mPresenter.getInputViewContent(mCurSelectedCredentialType.getId());
            if (!ObjectUtils.isCollectionEmpty(cardInfo)) {
                bundle.putStringArrayList("card_info", (ArrayList<String>) cardInfo);
            }
            bundle.putParcelable("risk_info", mPresenter.getRiskInfo(mCardNumSource));
            bundle.putStringArrayList("encrypt_data",
                    (ArrayList<String>) mPresenter.getEncryptTwoElements());
            intent.putExtra("data", bundle);
        }
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onBackPressed() {
        super.onBackPressed();
        TSMDataStatInterface.getInstance().recordStringEvent(14, "-1");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The switch is on the result code; the request code matters only inside RESULT_OK. Any OK
        // result, including one from the intro activity, is passed to the host, which then
        // finishes.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == 1) {
                    // When checkNfcEEStatus() is false, the reference id and last digits come from
                    // the QrBankCardInfo returned by the SMS page, so data must carry it.
                    if (!checkNfcEEStatus()) {
                        QrBankCardInfo qrBankCardInfo = data.getParcelableExtra("card_info");
                        mCardInfo.mVCReferenceId = qrBankCardInfo.mVCReferenceId;
                        mCardInfo.mPanLastDigits = qrBankCardInfo.mPanLastDigits;
                    }
                    Intent intent = new Intent(mContext, BindBankCardFinishedActivity.class);
                    intent.putExtra("card_info", mCardInfo);
                    startActivity(intent);
                }
                getActivity().setResult(resultCode, data);
                getActivity().finish();
                break;
            case Activity.RESULT_CANCELED:
                TSMDataStatInterface.getInstance().recordStringEvent(14, "-1");
                break;
            case RESULT_CODE_CANCEL_OPEN:
                TSMDataStatInterface.getInstance().recordStringEvent(14, "-1");
                getActivity().setResult(resultCode, data);
                getActivity().finish();
                break;
            case RESULT_CODE_CARD_INFO_INPUT_ERROR:
                // data must be present here; its "errorDesc" text is shown as the toast.
                UiUtils.showToast(mContext, data.getStringExtra("errorDesc"));
                break;
            default:
                break;
        }
    }

    /**
     * Single-choice dialog adapter that sets each row's text to the credential name rather than
     * the item's toString.
     */
    private static class certificateTypeAdapter extends ArrayAdapter<CredentialTypeInfo> {

        certificateTypeAdapter(Context context, List<CredentialTypeInfo> objects) {
            super(context, miui.R.layout.select_dialog_singlechoice, android.R.id.text1, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView textView = view.findViewById(android.R.id.text1);
            textView.setText(getItem(position).getCredentialName());
            return view;
        }
    }
}
