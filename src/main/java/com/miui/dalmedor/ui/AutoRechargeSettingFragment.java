/*
 * Sets up automatic recharge for a card. It loads the sign configuration for the card type, lets
 * the user pick a fee from a three-column grid and set a balance threshold, and keeps the pay
 * button disabled until the protocol checkbox is ticked. Results from the DeductViewModel arrive
 * through four LiveData observers registered in onPostCreate, so each step of the flow carries on
 * in a callback rather than inline. A pay click runs the GartazaHelper check, then opens the
 * channel picker, and its result starts a sign parameter request. A successful deduct request goes
 * to the CalneRelSelector, and its sign result, or a save when the card is already signed, leads
 * to a deduct service query whose DeductInfo opens the result screen. The threshold and the chosen
 * fee are shared state, read by the sign, save and result steps.
 */
package com.miui.dalmedor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.DeductFeeInfo;
import com.miui.dalmedor.entity.DeductInfo;
import com.miui.dalmedor.entity.DeductRequestResponseInfo;
import com.miui.dalmedor.entity.CalneRelConfigInfo;
import com.miui.dalmedor.entity.CalneRelConfigResponseInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.VersionControlInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.pay.PayType;
import com.miui.dalmedor.ui.sign.AutoRechargeSelectorPayActivity;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;
import com.miui.dalmedor.util.AccessibilityHelper;
import com.miui.dalmedor.util.BaseLinkUtils;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.SanitizedUrl;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.viewmodel.DeductViewModel;

import calnerel.CalneRelSelector;
import response.BaseResponse;
import gartaza.GartazaHelper;
import tracking.OneTrackHelper;

import java.lang.ref.WeakReference;

import miuix.core.widget.NestedScrollView;

/**
 * 设置自动充值
 */
public class AutoRechargeSettingFragment extends BaseRechargeFragment<PayableCardInfo> {

    private static final String TAG = "AutoRechargeSettingFragment";
    /**
     * Request codes for the three activity results handled in handleActivityResult; REQUEST_SIGN
     * results are passed to the CalneRelSelector whatever their result code.
     */
    private static final int REQUEST_SELECT_PAY_CHANNEL = 11;
    private static final int REQUEST_DEDUCT_SUCCESS = 9;
    private static final int REQUEST_SIGN = 1000;
    private NestedScrollView mScrollView;
    private View mInfoLayout;
    private ImageView mCardFaceView;
    private TextView mCardNumber;
    private TextView mDeductMerchantName;
    private TextView mBalanceTextView;
    private View mProtocolLayout;
    private CheckBox mProtocolCheckBox;
    private TextView mProtocolTextView;
    private RecyclerView mFeeRecyclerView;
    private DeductFeeAdapter mAdapter;
    private View mErrorPrompt;
    private TextView mErrorDescription;
    private Button mPayButton;
    private VersionControlInfo mDeductProtocol;
    private BalanceInputDialog mBalanceTipDialog;
    private CalneRelConfigInfo mCalneRelConfigInfo;
    /**
     * Balance threshold in hundredths of the displayed amount: the default 1000 is shown as 10
     * because onViewCreated divides by 100, and onThresholdSelected multiplies the entered amount
     * by 100.
     */
    private int mMinThreshold = 1000;
    /**
     * Fee option currently chosen; set to the first fee when configs load and replaced by
     * selectFee, then read when signing, saving the setting and opening the result screen.
     */
    protected DeductFeeInfo mDeductFeeInfo;
    private CalneRelSelector mCalneRelSelector;
    /**
     * Starts as the channel from the deduct_info argument and is overwritten by the channel picker
     * result; mPayChannel is set only by that picker.
     */
    private String mAuthChannel;
    private String mPayChannel;
    /**
     * Id taken from a successful deduct request and handed back to the selector when a sign
     * activity result arrives.
     */
    private String mDeductId;
    private AlertDialogFragment mErrorDialog;
    private GartazaHelper mGartazaHelper;
    private DeductViewModel mDeductViewModel;
    private DeductInfo mDeductInfo;

    public AutoRechargeSettingFragment() {
        super();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mDeductInfo = bundle.getParcelable("deduct_info");
            // A missing deduct_info or a non-positive threshold falls back to 1000, e.g. a
            // threshold of 0 becomes 1000, which is displayed as 10.
            mMinThreshold = (mDeductInfo == null || mDeductInfo.getBalanceThreshold() <= 0)
                    ? 1000 : mDeductInfo.getBalanceThreshold();
            mAuthChannel = mDeductInfo != null ? mDeductInfo.getDeductChannel() : null;
        }

        if (mCardInfo.mCardUIInfo == null) {
            exitWithError();
        }
        mCalneRelSelector = new CalneRelSelector(this);
        // The selector reports sign outcomes through handleSignResult; its second argument decides
        // whether a failure is toasted.
        mCalneRelSelector.setListener((resp, isInit) -> AutoRechargeSettingFragment.this.handleSignResult(resp, isInit));
        mGartazaHelper = new GartazaHelper(this);

        // Each stream is observed with this fragment as lifecycle owner, so results are delivered
        // only while it is at least started and the observers are removed when it is destroyed.
        mDeductViewModel = new ViewModelProvider(this).get(DeductViewModel.class);
        mDeductViewModel.getSignConfigsLiveData().observe(this, signConfigResponseInfo -> AutoRechargeSettingFragment.this.onSignConfigLoaded(signConfigResponseInfo));
        mDeductViewModel.getDeductRequestLiveData().observe(this, deductRequestResponseInfo -> AutoRechargeSettingFragment.this.onDeductRequested(deductRequestResponseInfo));
        mDeductViewModel.getDeductServiceLiveData().observe(this, serviceResult -> AutoRechargeSettingFragment.this.onDeductFinished(serviceResult));
        mDeductViewModel.getSaveSettingLiveData().observe(this, baseResponse -> AutoRechargeSettingFragment.this.onSignStatusChanged(baseResponse));
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.auto_recharge_setting_fragment, container, false);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
        // Sign results are forwarded before the RESULT_OK check, so the selector also sees
        // cancelled or failed sign attempts, together with the current threshold, fee id, auth
        // channel and deduct id.
        if (requestCode == REQUEST_SIGN) {
            mCalneRelSelector.requestSign(mCardInfo, String.valueOf(mMinThreshold), String.valueOf(mDeductFeeInfo.getId()),
                    mAuthChannel, mDeductId, resultCode, data != null ? data.getExtras() : null);
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_DEDUCT_SUCCESS:
                    // The result screen reported success, so the host finishes with RESULT_OK and
                    // with no transition animation.
                    setResultCode(Activity.RESULT_OK);
                    if (getActivity() != null) {
                        getActivity().overridePendingTransition(0, 0);
                    }
                    finishActivity();
                    break;
                case REQUEST_SELECT_PAY_CHANNEL: {
                    if (data != null) {
                        // The picker returns both channels; a sign parameter request then starts
                        // with the chosen fee id and threshold while a loading message is shown.
                        mAuthChannel = data.getStringExtra("authChannel");
                        mPayChannel = data.getStringExtra("payChannel");
                        showProgressMessage(getString(R.string.loading));
                        mDeductViewModel.generateSignParam(mCardInfo.mCardType, String.valueOf(mDeductFeeInfo.getId()),
                                String.valueOf(mMinThreshold), mAuthChannel);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // The base class still receives every result, including the ones handled above.
        super.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDataLoaded(boolean refresh) {
        super.onDataLoaded(refresh);
        // Reloads the card face and number after base data loads; a null card number is shown as
        // an empty string.
        Glide.with(mAppContext).load(SanitizedUrl.create(mCardInfo.mCardUIInfo.getBackground()))
                .placeholder(R.drawable.ic_transport_default).into(mCardFaceView);
        mCardNumber.setText(getString(R.string.auto_recharge_card_number, mCardInfo.mCardNo == null ? "" : mCardInfo.mCardNo));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mScrollView = view.findViewById(R.id.scroll_view);
        mInfoLayout = view.findViewById(R.id.auto_recharge_setting_info_layout);
        mCardFaceView = view.findViewById(R.id.card_face);
        if (mCardInfo.mCardUIInfo != null) {
            Glide.with(mAppContext).load(SanitizedUrl.create(mCardInfo.mCardUIInfo.getBackground()))
                    .placeholder(R.drawable.ic_transport_default).into(mCardFaceView);
        } else {
            // Without card UI info, an empty source is requested with the default placeholder
            // instead of a card background.
            Glide.with(mAppContext).load("").placeholder(R.drawable.ic_transport_default).into(mCardFaceView);
        }

        mCardNumber = view.findViewById(R.id.card_number);
        mDeductMerchantName = view.findViewById(R.id.deduct_merchant_name);

        mBalanceTextView = view.findViewById(R.id.auto_recharge_setting_money);
        // Integer division drops any remainder, e.g. a threshold of 1050 is also displayed as 10.
        mBalanceTextView.setText(getString(R.string.auto_recharge_pay_balance, mMinThreshold / 100));
        mBalanceTextView.setOnClickListener(v -> AutoRechargeSettingFragment.this.onBalanceClicked(v));

        mProtocolLayout = view.findViewById(R.id.card_intro_ll_protocols);
        mProtocolCheckBox = view.findViewById(R.id.card_intro_chk_contracts);
        mProtocolCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);
        mProtocolTextView = view.findViewById(R.id.card_intro_tv_protocols);
        mPayButton = view.findViewById(R.id.auto_recharge_setting_btn_pay);
        ViewUtils.setForceDarkAllowed(mPayButton, false);
        // The pay button starts enabled only if the protocol box is already checked;
        // mCheckedChangeListener keeps the two in step afterwards.
        mPayButton.setEnabled(mProtocolCheckBox.isChecked());
        mPayButton.setOnClickListener(clickListener);

        mFeeRecyclerView = view.findViewById(R.id.card_recharge_grid_choose_money);
        // Fee options are shown three per row, and tapping one goes through selectFee.
        mAdapter = new DeductFeeAdapter((item, position) -> AutoRechargeSettingFragment.this.onFeeSelected(item, position));
        mFeeRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        mFeeRecyclerView.addItemDecoration(new GridSpacingItemDecoration(
                (int) view.getResources().getDimension(R.dimen.card_recharge_grid_horizontal_spacing),
                (int) view.getResources().getDimension(R.dimen.card_recharge_grid_vertical_spacing)
        ));
        mFeeRecyclerView.setAdapter(mAdapter);

        mErrorPrompt = view.findViewById(R.id.error_layout);
        mErrorDescription = view.findViewById(R.id.error_description);
        view.findViewById(R.id.button_retry).setOnClickListener(v -> AutoRechargeSettingFragment.this.onRetryClicked(v));

        // The progress indicator stays up until onSignConfigLoaded hides it and fills the adapter.
        showProgress();
        mDeductViewModel.queryCalneRelConfigs(mCardInfo.mCardType);
        // Picks the first fee, if there is one, as the default; onSignConfigLoaded picks the first
        // fee again once configs arrive.
        mAdapter.resetSelection();
        if (mAdapter.getItemCount() > 0) {
            mDeductFeeInfo = mAdapter.getItem(0);
        }

        // The threshold dialog is built once per view and released in onDestroyView; its listener
        // routes the entered amount to onThresholdSelected.
        if (mBalanceTipDialog == null) {
            mBalanceTipDialog = new BalanceInputDialog();
            Bundle bundle = new Bundle();
            bundle.putString("default_title", getString(R.string.auto_recharge_custom_fee_dialog_title));
            bundle.putString("msg", getString(R.string.auto_recharge_custom_fee_dialog_msg));
            mBalanceTipDialog.setArguments(bundle);
            mBalanceTipDialog.setOnBalanceSetListener(mBalanceSetListener);
        }

        AccessibilityHelper.getInstance().setCheckBoxAccessibility(mProtocolLayout, mProtocolCheckBox, mProtocolTextView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.auto_recharge_title);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the selector and dismisses any error dialog; dismissAllowingStateLoss does not
        // throw if state has already been saved by the time the fragment is destroyed.
        CalneRelSelector calneRelSelector = mCalneRelSelector;
        if (calneRelSelector != null) {
            calneRelSelector.release();
        }
        if (mErrorDialog != null) {
            mErrorDialog.dismissAllowingStateLoss();
            mErrorDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Dismisses the threshold dialog and clears its listener so it keeps no reference to this
        // fragment after the view is gone; onViewCreated builds a new one.
        if (mBalanceTipDialog != null) {
            if (mBalanceTipDialog.isAdded()) {
                mBalanceTipDialog.dismissAllowingStateLoss();
            }
            mBalanceTipDialog.setOnBalanceSetListener(null);
            mBalanceTipDialog = null;
        }
        // Removes every span, including the clickable protocol span whose anonymous class refers
        // back to this fragment, then clears the text and click listener.
        if (mProtocolTextView != null) {
            CharSequence text = mProtocolTextView.getText();
            if (text instanceof Spannable) {
                Spannable spannable = (Spannable) text;
                Object[] spans = spannable.getSpans(0, spannable.length(), Object.class);
                for (Object obj : spans) {
                    spannable.removeSpan(obj);
                }
            }
            mProtocolTextView.setOnClickListener(null);
            mProtocolTextView.setText(null);
        }
        super.onDestroyView();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // The protocol row and pay button get the common button margin on top of the base class's
        // margin updates.
        ViewUtils.setMarginHorizontal(mProtocolLayout, R.dimen.button_common_horizontal_margin);
        ViewUtils.setMarginHorizontal(mPayButton, R.dimen.button_common_horizontal_margin);
    }

    private String buildProtocolUrl() {
        mDeductProtocol = mCalneRelConfigInfo.getDeductProtocol();
        // The protocol content is used only when it is non-empty and starts with http; otherwise a
        // default page address is built from the lower-cased card type. This also refreshes
        // mDeductProtocol and needs mCalneRelConfigInfo to be loaded first.
        if (mDeductProtocol == null || TextUtils.isEmpty(mDeductProtocol.mContent) || !mDeductProtocol.mContent.startsWith("http")) {
            return "https://cdn.assets.example/app/protocols_" + mCardInfo.mCardType.toLowerCase() + ".htm";
        }
        return mDeductProtocol.mContent;
    }

    private void onFeeSelected(DeductFeeInfo deductFee, int position) {
        selectFee(position);
    }

    /**
     * Refuses the selection with a toast when the card's recharge service is unavailable; an
     * out-of-range position leaves the current fee unchanged.
     */
    private void selectFee(int position) {
        if (mCardInfo == null || !mCardInfo.isRechargeServiceAvailable()) {
            ViewUtils.showToastFromResource(mAppContext, R.string.card_recharge_unavailable);
            return;
        }
        if (mAdapter != null && mAdapter.getItemCount() > position) {
            mDeductFeeInfo = mAdapter.getItem(position);
        }
    }

    private void onBalanceClicked(View view) {
        showBalanceTipDialog();
    }

    /**
     * On success, shows the content and fills in the merchant name and fees, defaulting to the
     * first fee, and binds the protocol row only when the fee list is non-empty. On failure, hides
     * the content and shows the retry prompt with the server's description, or with a message
     * looked up by error code when that description is empty.
     */
    private void onSignConfigLoaded(CalneRelConfigResponseInfo signConfigResponseInfo) {
        hideProgress();
        if (signConfigResponseInfo.isSuccess()) {
            showError(false, "");
            setContentVisible(true);
            mCalneRelConfigInfo = signConfigResponseInfo.getCalneRelConfigInfo();
            mCardNumber.setText(getString(R.string.auto_recharge_card_number, mCardInfo.mCardNo != null ? mCardInfo.mCardNo : ""));
            mDeductMerchantName.setText(getString(R.string.auto_recharge_deduct_merchant_name, mCalneRelConfigInfo.getMerchantName()));
            if (CollectionUtils.isListEmpty(mCalneRelConfigInfo.getFees())) {
                mFeeRecyclerView.setVisibility(View.GONE);
            } else {
                mAdapter.setItems(mCalneRelConfigInfo.getFees());
                if (!mCalneRelConfigInfo.getFees().isEmpty()) {
                    mDeductFeeInfo = mCalneRelConfigInfo.getFees().get(0);
                }
                bindProtocol();
            }
        } else {
            setContentVisible(false);
            showError(true, TextUtils.isEmpty(signConfigResponseInfo.getErrorDesc()) ?
                    ErrorMessages.getErrorMessage(mAppContext, signConfigResponseInfo.getErrorCode()) : signConfigResponseInfo.getErrorDesc());
        }
    }

    /**
     * A failed sign hides progress and toasts only when the selector asks for it; a success moves
     * on to querying the deduct service for the card.
     */
    private void handleSignResult(BaseResponse resp, boolean isNeedShowMessage) {
        if (!resp.isSuccess()) {
            hideProgress();
            if (isNeedShowMessage) {
                ViewUtils.showToast(mAppContext, resp.getErrorDesc());
            }
        } else {
            mDeductViewModel.queryDeductService(mCardInfo);
        }
    }

    /**
     * On success, keeps the deduct id and hands the encoded goods, merchant and request data to
     * the selector for the chosen pay channel. If the card is reported as already signed, the
     * setting is saved directly and onSignStatusChanged observes the save results; any other
     * failure shows an error dialog whose callback toasts the error description.
     */
    private void onDeductRequested(DeductRequestResponseInfo deductRequestResponseInfo) {
        hideProgress();
        if (deductRequestResponseInfo.isSuccess()) {
            mDeductId = deductRequestResponseInfo.getDeductRequestInfo() != null
                    ? deductRequestResponseInfo.getDeductRequestInfo().getDeductId() : null;
            Bundle args = new Bundle();
            if (deductRequestResponseInfo.getDeductRequestInfo() != null) {
                args.putString("encodeGoodsName", deductRequestResponseInfo.getDeductRequestInfo().getGoodsName());
                args.putString("encodeMerchantName", deductRequestResponseInfo.getDeductRequestInfo().getMerchantName());
                args.putString("encodeRequestData", deductRequestResponseInfo.getDeductRequestInfo().getRequestData());
            }
            mCalneRelSelector.calneRel(PayType.getInstance(mPayChannel), args);
        } else {
            if (deductRequestResponseInfo.isSigned()) {
                showProgress();
                mDeductViewModel.saveDeductSetting(mCardInfo, String.valueOf(mMinThreshold),
                        mDeductFeeInfo.getFeeId(), true, mAuthChannel);
            } else {
                // The previous dialog is passed in and the returned one is kept so onDestroy can
                // dismiss it.
                mErrorDialog = ViewUtils.showErrorTips(this, "", deductRequestResponseInfo.getErrInfo(), mErrorDialog,
                        null, () -> AutoRechargeSettingFragment.this.showDeductError(deductRequestResponseInfo));
            }
        }
    }

    private void showDeductError(DeductRequestResponseInfo deductRequestResponseInfo) {
        ViewUtils.showToast(mAppContext, deductRequestResponseInfo.getErrorDesc());
    }

    /**
     * Expects the first element of the result data to be the DeductInfo. When it is present, the
     * result screen opens with the channel, merchant, fee and threshold, and a RESULT_OK from that
     * screen finishes this one.
     */
    private void onDeductFinished(ServiceResult serviceResult) {
        hideProgress();
        if (!serviceResult.isSuccess()) {
            ViewUtils.showToast(mAppContext, serviceResult.message);
            return;
        }
        mDeductInfo = (DeductInfo) serviceResult.data[0];
        if (mDeductInfo != null) {
            Intent intent = new Intent(mAppContext, AutoRechargeResultActivity.class);
            intent.putExtra("card_info", mCardInfo);
            intent.putExtra("deductChannel", mDeductInfo.getDeductChannelChs());
            intent.putExtra("merchantName", mDeductInfo.getMerchantName());
            intent.putExtra("customRechargeFee", mDeductFeeInfo.getRechargeFee());
            intent.putExtra("threshold", mMinThreshold);
            startActivityForResult(intent, REQUEST_DEDUCT_SUCCESS);
        }
    }

    private void onThresholdSelected(int money) {
        // Dialog amounts are in display units, so entering 20 stores 2000.
        mMinThreshold = money * 100;
        mBalanceTextView.setText(getString(R.string.auto_recharge_pay_balance, money));
    }

    private void onRetryClicked(View view) {
        showProgress();
        mDeductViewModel.queryCalneRelConfigs(mCardInfo.mCardType);
    }

    /**
     * A successful save goes on to the deduct service query with progress still showing;
     * hideProgress runs here only on failure.
     */
    private void onSignStatusChanged(BaseResponse baseResponse) {
        if (baseResponse.isSuccess()) {
            mDeductViewModel.queryDeductService(mCardInfo);
            return;
        }
        hideProgress();
        ViewUtils.showToast(mAppContext, baseResponse.getErrorDesc());
    }

    /**
     * Rich text takes priority and is made linkable through a weakly held listener. With no rich
     * text and no title, the row is visible but its text is left unset. Otherwise the title is
     * formatted into the protocol string: the lead-in is grey, and the rest is blue and clickable,
     * routed to clickListener as a protocol text click.
     */
    private void bindProtocol() {
        mDeductProtocol = mCalneRelConfigInfo.getDeductProtocol();
        mProtocolLayout.setVisibility(View.VISIBLE);
        if (mDeductProtocol != null && !TextUtils.isEmpty(mDeductProtocol.mRichText)) {
            ViewUtils.setLinkableText(mProtocolTextView, mDeductProtocol.mRichText,
                    new WeakProtocolLinkListener(this));
        } else if (mDeductProtocol == null || TextUtils.isEmpty(mDeductProtocol.mTitle)) {
            return;
        } else {
            SpannableString spannableString = new SpannableString(String.format(getString(R.string.nextpay_transfer_out_protocol), mDeductProtocol.mTitle));
            // Split point between the grey lead-in and the clickable title, read from an integer
            // resource; the formatted string must be at least this long, or setSpan throws.
            int mProtocolGray = getResources().getInteger(R.integer.agreement_span);
            spannableString.setSpan(new ForegroundColorSpan(mAppContext.getResources().getColor(R.color.nextpay_card_recharge_issue_agreement_color)), 0, mProtocolGray, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(mAppContext.getResources().getColor(R.color.blue)), mProtocolGray, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ClickableSpan() {
                public void onClick(@NonNull View view) {
                    clickListener.onClick(mProtocolTextView);
                }

                // Draws the link in the paint's link color with no underline.
                public void updateDrawState(@NonNull TextPaint textPaint) {
                    textPaint.setColor(textPaint.linkColor);
                    textPaint.setUnderlineText(false);
                }
            }, mProtocolGray, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mProtocolTextView.setText(spannableString);
            mProtocolTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void showError(boolean show, String description) {
        mErrorPrompt.setVisibility(show ? View.VISIBLE : View.GONE);
        mErrorDescription.setText(description);
    }

    /**
     * Opens the protocol as a hybrid page titled with the card name, or with an empty title when
     * there is no card.
     */
    private void openProtocol(String protocolUrl) {
        BaseLinkUtils.openHybrid(this, protocolUrl, mCardInfo != null ? mCardInfo.mCardName : "");
    }

    /**
     * Needs loaded configs for the channel list; the picked channels come back through
     * handleActivityResult.
     */
    private void startChannelSelector() {
        Intent intent = new Intent(mAppContext, AutoRechargeSelectorPayActivity.class);
        intent.putExtra("card_info", mCardInfo);
        intent.putExtra("deduct_channels", mCalneRelConfigInfo.getDeductChannels());
        startActivityForResult(intent, REQUEST_SELECT_PAY_CHANNEL);
    }

    private void showBalanceTipDialog() {
        // Shows the dialog only if it is not already added; an exception from show, such as one
        // caused by state already being saved, is logged instead of crashing.
        if (mBalanceTipDialog != null && !mBalanceTipDialog.isAdded()) {
            try {
                mBalanceTipDialog.show(getParentFragmentManager(), "miuix");
            } catch (Exception e) {
                Logger.e(TAG, " showBalanceTipDialog:", e);
            }
        }
    }

    private void setContentVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        mScrollView.setVisibility(visibility);
        mInfoLayout.setVisibility(visibility);
    }

    /**
     * Holds the fragment weakly so link text kept by the view does not keep a destroyed fragment
     * alive, and ignores clicks once the fragment is inactive.
     */
    private static class WeakProtocolLinkListener implements ViewUtils.LinkClickListener {

        private WeakReference<AutoRechargeSettingFragment> fragmentRef;

        public WeakProtocolLinkListener(AutoRechargeSettingFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        public void onLinkClick(View view, String url) {
            AutoRechargeSettingFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isFragmentActive()) {
                fragment.openProtocol(url);
            }
        }
    }

    /**
     * Ties the pay button's enabled state to the protocol checkbox.
     */
    private final CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView == mProtocolCheckBox) {
                mPayButton.setEnabled(isChecked);
            }
        }
    };

    /**
     * Shared by the pay button and the protocol text, and each click is tracked with the card name
     * ("null" when absent). A pay click runs the pre-recharge check and opens the channel picker
     * only on success; a protocol click opens the resolved protocol page.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
            OneTrackHelper.EventParams event = new OneTrackHelper.EventParams();
            event.putParam("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                    .putParam("tsm_screenName", "autoRecharge");
            int id = view.getId();
            if (id == R.id.auto_recharge_setting_btn_pay) {
                mGartazaHelper.checkBeforeRecharge(new GartazaHelper.BaseGartazaCallback(mGartazaHelper) {
                    public void onSuccess() {
                        startChannelSelector();
                    }
                });
                event.putParam("tsm_clickId", "agree").putParam("tsm_autoAmount", mMinThreshold);
            } else if (id == R.id.card_intro_tv_protocols) {
                openProtocol(buildProtocolUrl());
                event.putParam("tsm_screenName", "autoRecharge");
            }
            OneTrackHelper.track("tsm_pageClick", event);
        }
    };

    /**
     * Forwards the amount entered in the dialog to onThresholdSelected.
     */
    private final BalanceInputDialog.OnBalanceSetListener mBalanceSetListener = money -> AutoRechargeSettingFragment.this.onThresholdSelected(money);
}
