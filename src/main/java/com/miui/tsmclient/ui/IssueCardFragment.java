/*
 * Shows the screen for issuing a payable transit card: the card's artwork, description, supported
 * cities, discount, a fee grid, a coupon row, a protocol checkbox and the pay button. In
 * onActivityCreated a version-control query runs through VersionControlViewModel, unless a cached
 * result for the same card type exists. Its result sets the protocol text and decides whether
 * phone and SMS-captcha inputs appear. Choosing a fee updates the shared feeChecker, and
 * refreshFeeInfo redraws the fee, coupon and pay-button text from it. Pressing pay validates the
 * inputs, then lets mPresenter.checkBeforeRecharge call issueCard on success.
 */
package com.miui.tsmclient.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Telephony;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import tracking.AnalyticsTracker;
import tracking.OneTrackHelper;

import gartaza.GartazaHelper;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.BulletinResponseInfo;
import com.miui.dalmedor.entity.CardInfoExtra;
import com.miui.dalmedor.entity.CouponDetail;
import com.miui.dalmedor.entity.FeeInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.VersionControlInfo;
import com.miui.dalmedor.model.BulletinModel;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.receiver.SmsCaptchaBroadcastReceiver;
import com.miui.dalmedor.ui.widget.FocusedTextView;
import com.miui.dalmedor.ui.widget.IssueTransitCardInputItemView;
import com.miui.dalmedor.ui.widget.PhoneNumberListAdapter;
import com.miui.dalmedor.ui.widget.SingleLineItemView;
import com.miui.dalmedor.ui.RechargeFeeAdapter;
import com.miui.dalmedor.ui.GridSpacingItemDecoration;
import com.miui.dalmedor.ui.BaseIssueCardFragment;
import com.miui.dalmedor.ui.CouponActivity;
import com.miui.dalmedor.ui.ListHelper;
import com.miui.dalmedor.util.AccessibilityHelper;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.tsmclient.util.PhoneNumberUtils2;
import com.miui.dalmedor.util.CardUpdateManager;
import com.miui.dalmedor.util.SpanUtils;
import com.miui.tsmclient.util.UrlUtils;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.viewmodel.VersionControlViewModel;

import callback.LoggingObserver;

import card.api.ApiRequest;
import card.api.CardOperation;
import card.api.CardService;

import callback.BulletinCallback;

import endpoint.HttpRequestParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import miuix.appcompat.app.AlertDialog;
import miuix.core.widget.NestedScrollView;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Generic over the card info type, yet most methods cast mCardInfo straight to PayableCardInfo, so
 * the object held there must be a PayableCardInfo at run time or those casts throw
 * ClassCastException.
 */
public class IssueCardFragment<T extends PayableCardInfo> extends BaseIssueCardFragment<T> {
    /**
     * Request code used when CouponActivity is started; its result returns through
     * handleActivityResult, which passes it to the base class and then to mPresenter.
     */
    protected static final int REQUEST_COUPON = 7;

    /**
     * Reference frame for scrollToView: target offsets are measured from this layout's top on
     * screen.
     */
    private ViewGroup mIssueInfoLayout;
    private NestedScrollView mScrollView;

    protected View mProtocolsLayout;
    protected CheckBox mProtocolCheckBox;
    protected TextView mProtocolTextView;

    protected SingleLineItemView mIssueFeeItem;
    protected SingleLineItemView mCouponItem;

    protected TextView mFeeListTitle;
    protected RecyclerView mFeeListView;
    private RechargeFeeAdapter mFeeAdapter;

    private View mCardListItemLayout;
    private ImageView mBackgroundImage;
    private TextView mCardNameView;
    private TextView mCardLabelView;
    private TextView mCardDetailsView;
    private ImageView mExpandDetailsButton;
    private SingleLineItemView mSupportedCityItem;
    private SingleLineItemView mDiscountItem;

    private GartazaHelper mPresenter;
    private BulletinModel mCardModel;

    private FocusedTextView mBulletinView;

    /**
     * Its visibility decides whether the phone number is validated on pay, added in addIssueExtras
     * and flagged in the onDestroy tracking event.
     */
    private LinearLayout mVerifyPhoneLayout;
    private IssueTransitCardInputItemView mPhoneInput;
    private IssueTransitCardInputItemView mCaptchaInput;
    private ListPopupWindow mPhonePopup;
    /**
     * Filled from the device's line numbers by the first successful lookup in requestPhoneFocus;
     * once non-empty, later taps only show the popup and no new lookup starts.
     */
    private List<String> mPhoneNumbers = new ArrayList<>();

    /**
     * Created only when version control requires a phone number, so it stays null otherwise; the
     * captcha button starts it and the SMS failure path cancels it.
     */
    private CountDownTimer mSmsCountDownTimer;
    /**
     * Registered only when the captcha input is shown; onDestroy unregisters it only when it is
     * non-null.
     */
    private SmsCaptchaBroadcastReceiver mSmsReceiver;

    /**
     * Parsed from the card's extra data in showCardContent; it decides whether the supported-city
     * row gets a click listener.
     */
    private CardInfoExtra mCardInfoExtra;

    private VersionControlViewModel mViewModel;
    /**
     * Taken either from the view model's cached value or from the success observer;
     * showProtocolText and setupPhoneVerify dereference it, so they must run only after it is set.
     */
    private VersionControlInfo mVersionControlInfo;

    /**
     * Passes the fee checker's coupon list to CouponActivity; the raw cast requires that list to
     * be an ArrayList at run time, because putParcelableArrayListExtra takes only that type.
     */
    private View.OnClickListener mCouponClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mAppContext, CouponActivity.class);
            intent.putParcelableArrayListExtra("coupon_list",
                    (ArrayList) feeChecker.getCouponList());
            startActivityForResult(intent, REQUEST_COUPON);

            OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
            // When no card info is loaded, the card name is sent as the literal text "null".
            eventParams.putParam("tsm_clickId", "coupon")
                    .putParam("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                    .putParam("tsm_screenName", "issueCard");
            OneTrackHelper.track("tsm_pageClick", eventParams);
        }
    };

    private CompoundButton.OnCheckedChangeListener mContractCheckListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only the protocol checkbox is handled: the pay button's enabled state
                    // follows its checked state, so unchecking disables paying again.
                    if (buttonView == mProtocolCheckBox) {
                        mPayButton.setEnabled(isChecked);
                    }
                }
            };

    /**
     * Shared by three sources, chosen by view id: the pay button, the protocol text (its
     * ClickableSpan calls this listener with mProtocolTextView), and the issue-fee item's tip
     * listener.
     */
    private View.OnClickListener mPayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
            eventParams.putParam("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                    .putParam("tsm_screenName", "issueCard");
            int id = v.getId();
            if (id == R.id.nextpay_card_recharge_btn_pay) {
                FeeInfo feeInfo = feeChecker.getSelectedFee();
                // A custom amount that fails the fee's own validity check stops payment with a
                // toast before any other input is examined.
                if (feeInfo.isCustomFee() && !feeInfo.isValidRechargeFee()) {
                    Toast.makeText(mAppContext, R.string.nextpay_card_issue_fee_null_tip, Toast.LENGTH_SHORT).show();
                    return;
                }
                // When the phone block is shown, the number must be exactly 11 characters; a
                // 10-character entry gets the error tip and no payment starts.
                if (mPhoneInput != null && mVerifyPhoneLayout.getVisibility() == View.VISIBLE) {
                    String str = mPhoneInput.getContent();
                    if (TextUtils.isEmpty(str) || str.length() != 11) {
                        mPhoneInput.setErrorTip(getString(R.string.input_phone_num_tip));
                        return;
                    }
                }
                // The captcha must be exactly 6 characters when its input is visible; 5 or 7
                // characters, or an empty field, show the wrong-code tip.
                if (mCaptchaInput != null && mCaptchaInput.getVisibility() == View.VISIBLE) {
                    String captcha = mCaptchaInput.getContent();
                    if (TextUtils.isEmpty(captcha) || captcha.length() != 6) {
                        mCaptchaInput.setErrorTip(getString(R.string.sms_code_wrong));
                        return;
                    }
                }
                // issueCard runs only from the success callback of this pre-recharge check.
                mPresenter.checkBeforeRecharge(new GartazaHelper.BaseGartazaCallback(mPresenter) {
                    @Override
                    public void onSuccess() {
                        IssueCardFragment.this.issueCard();
                    }
                });
                // The tracking below runs as soon as the check has been requested, whether or not
                // it later succeeds.
                Map<String, String> transitPayMap = new HashMap<>();
                transitPayMap.put("card_type", mCardInfo.mCardType);
                AnalyticsTracker.getInstance().trackEvent(
                        "transit", "issue_recharge_pay_now_card_type", transitPayMap);
                eventParams.putParam("tsm_clickId", "payIssue");
            } else if (id == R.id.card_intro_tv_protocols) {
                // Opens the version-control content URL when it is one, otherwise the per-card
                // default protocol page; see buildProtocolUrl.
                openProtocolPage(buildProtocolUrl());
                eventParams.putParam("tsm_screenName", "issueCard");
            } else if (id == R.id.faq) {
                // Reached through the issue-fee tip, which showCardContent attaches only when a
                // fee detail description exists.
                showServiceFeeDialog();
                eventParams.putParam("tsm_clickId", "serviceFee");
            }
            // One page-click event is sent per click, including clicks whose id matched none of
            // the branches.
            OneTrackHelper.track("tsm_pageClick", eventParams);
        }
    };

    /**
     * Attached to the supported-city row only when the card's extra data asks for the supported
     * area to be shown.
     */
    private View.OnClickListener mSupportedCityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The card type goes into the cardName query parameter, or an empty string when
            // cardInfo is null. The URL of the built request is the page URL.
            String url = ApiRequest.RequestBuilder.create(null, new HttpRequestParams(),
                    String.format("views/busCardSupportCity/index.html?cardName=%1$s", mCardInfo == null
                            ? "" : mCardInfo.mCardType), null)
                    .build().getUrl();
            // The hybrid page title falls back to an empty string without card info.
            NextPayNavigator.openHybrid(IssueCardFragment.this, url,
                    mCardInfo != null ? mCardInfo.mCardName : "");
        }
    };

    /**
     * The base class updates the discount state first, so the refresh reads the new values.
     */
    @Override
    protected void onDiscountChanged() {
        super.onDiscountChanged();
        refreshFeeInfo();
    }

    @Override
    protected void onCouponChanged() {
        // Same order as for discounts: base state first, then the fee, coupon and pay-button text
        // are redrawn.
        super.onCouponChanged();
        refreshFeeInfo();
    }

    @Override
    protected void showToast(String message) {
        super.showToast(message);
        // The base implementation runs first, then the message is always shown as a short toast on
        // the hosting activity.
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reuses one ListPopupWindow but gives it a fresh adapter, filled from mPhoneNumbers, on every
     * call. It is anchored under the phone input and is non-modal, so the input keeps working
     * while the popup is open. Tapping an entry copies that number into the input and closes the
     * popup.
     */
    private void initPhonePopup() {
        if (mPhonePopup == null) {
            mPhonePopup = new ListPopupWindow(mActivity);
        }
        PhoneNumberListAdapter adapter = new PhoneNumberListAdapter(mActivity);
        mPhonePopup.setAdapter(adapter);
        adapter.updateData(mPhoneNumbers);
        mPhonePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPhonePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPhonePopup.setAnchorView(mPhoneInput);
        mPhonePopup.setModal(false);
        mPhonePopup.setBackgroundDrawable(new ColorDrawable(getResources()
                .getColor(R.color.nextpay_card_recharge_input_item_pop_bg, null)));
        mPhonePopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPhoneInput.setContent(mPhoneNumbers.get(position));
                mPhonePopup.dismiss();
            }
        });
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nextpay_card_recharge_issue_fragment, container, false);
    }

    @Override
    protected void bindViews(View root, Bundle savedInstanceState) {
        mContentLayout = root.findViewById(R.id.nextpay_card_recharge_rl_content);
        mScrollView = (NestedScrollView) root.findViewById(R.id.nextpay_card_recharge_sv_content);
        // Content stays hidden until showCardContent makes it visible.
        mContentLayout.setVisibility(View.GONE);

        mBulletinView = root.findViewById(R.id.traffic_card_bulletin);

        mErrorLayout = root.findViewById(R.id.nextpay_card_recharge_ll_error);

        mIssueFeeItem = root.findViewById(R.id.card_recharge_item_issue);
        // Each row's delegate scrolls the next visible row into view when the row gains
        // accessibility focus; see FocusScrollDelegate.
        mIssueFeeItem.setAccessibilityDelegate(new FocusScrollDelegate());

        mCouponItem = root.findViewById(R.id.nextpay_card_recharge_item_coupon);
        mCouponItem.setVisibility(View.GONE);
        mCouponItem.setItemClickListener(mCouponClickListener);
        mCouponItem.setAccessibilityDelegate(new FocusScrollDelegate());

        mFeeListTitle = root.findViewById(R.id.nextpay_card_recharge_fee_list_title_tv);
        mFeeListView = root.findViewById(R.id.nextpay_card_recharge_fee_list);
        // The adapter's callback ignores the reported FeeInfo; onFeeSelected looks the fee up
        // again by position.
        mFeeAdapter = new RechargeFeeAdapter((feeInfo, position) -> onFeeSelected(feeInfo, position));
        // Restores the index saved in onSaveInstanceState; a fresh start selects index 0, the
        // first fee.
        mFeeAdapter.setSelectedIndex(savedInstanceState != null ? savedInstanceState
                .getInt("selected_issue_fee_position") : 0);
        // Fees are laid out three per row.
        mFeeListView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        mFeeListView.setAdapter(mFeeAdapter);
        mFeeListView.addItemDecoration(new GridSpacingItemDecoration((int) root.getResources().getDimension(
                R.dimen.nextpay_card_recharge_fee_list_horizontal_spacing),
                (int) root.getResources().getDimension(R.dimen.nextpay_card_recharge_fee_list_vertical_spacing)));

        // Agreement
        mIssueInfoLayout = root.findViewById(R.id.issue_info_layout);
        mProtocolsLayout = root.findViewById(R.id.nextpay_card_intro_ll_protocols);
        mProtocolCheckBox = root.findViewById(R.id.card_intro_chk_contracts);
        mProtocolCheckBox.setOnCheckedChangeListener(mContractCheckListener);
        mProtocolTextView = root.findViewById(R.id.card_intro_tv_protocols);
        mPayButton = root.findViewById(R.id.nextpay_card_recharge_btn_pay);
        ViewUtils.setForceDarkAllowed(mPayButton, false);
        // The button starts enabled only if the checkbox is already checked, for example after
        // state is restored.
        mPayButton.setEnabled(mProtocolCheckBox.isChecked());
        mPayButton.setOnClickListener(mPayClickListener);

        mCardListItemLayout = root.findViewById(R.id.issued_trans_card_list_item_layout);
        mBackgroundImage = root.findViewById(R.id.background);
        mCardNameView = root.findViewById(R.id.card_name);
        mCardLabelView = root.findViewById(R.id.card_lable);
        mCardDetailsView = root.findViewById(R.id.card_details_desc);
        mExpandDetailsButton = root.findViewById(R.id.expand_card_details_desc);
        mExpandDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After the tap the description shows up to two lines with no ellipsis, and the
                // button hides itself, so this can happen only once.
                mCardDetailsView.setMaxLines(2);
                mCardDetailsView.setEllipsize(null);
                mExpandDetailsButton.setVisibility(View.GONE);
            }
        });

        mSupportedCityItem = root.findViewById(R.id.nextpay_card_supported_city_desc);
        mSupportedCityItem.setAccessibilityDelegate(new FocusScrollDelegate());
        mDiscountItem = root.findViewById(R.id.nextpay_card_ride_discount_desc);
        mDiscountItem.setAccessibilityDelegate(new FocusScrollDelegate());

        mVerifyPhoneLayout = root.findViewById(R.id.ll_verify_phone);
        mPhoneInput = root.findViewById(R.id.phone);
        mCaptchaInput = root.findViewById(R.id.captcha);

        // initData and loadBulletin run last, after every view field here is assigned; the
        // bulletin callbacks write to mBulletinView.
        initData();

        loadBulletin();

        // Links the checkbox, its row and its text for accessibility services.
        AccessibilityHelper.getInstance().setCheckBoxAccessibility(mProtocolsLayout, mProtocolCheckBox,
                mProtocolTextView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mViewModel must already exist here; initViewModel creates it.
        mVersionControlInfo = mViewModel.getCurrentVersionControlInfo();
        // A cached result is reused only when its service name equals this card's type; otherwise
        // a new query is sent and its outcome arrives through the observers registered in
        // initViewModel.
        if (mVersionControlInfo == null
                || !TextUtils.equals(mCardInfo.mCardType, mVersionControlInfo.mServiceName)) {
            mViewModel.queryVersionControl(mCardInfo.mCardType, CardOperation.ISSUE);
        } else {
            showProtocolText();
        }

        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                .putParam("tsm_screenName", "issueCard");
        OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
    }

    @Override
    public void onDestroy() {
        // The presenter, timer, SMS receiver and bulletin model are released before the base
        // teardown; the receiver is unregistered only if setupPhoneVerify registered it.
        mPresenter.release();
        if (mSmsCountDownTimer != null) {
            mSmsCountDownTimer.cancel();
        }
        if (mSmsReceiver != null) {
            getActivity().unregisterReceiver(mSmsReceiver);
        }
        if (mCardModel != null) {
            mCardModel.release();
        }
        CardUpdateManager.getInstance().release();
        super.onDestroy();

        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_screenName", "issueCard");
        // The flags record whether the phone and captcha inputs were visible when the screen
        // closed; they are read after super.onDestroy.
        if (mPhoneInput != null && mVerifyPhoneLayout.getVisibility() == View.VISIBLE) {
            eventParams.putParam("tsm_isInputNum", true);
        }
        if (mCaptchaInput != null && mCaptchaInput.getVisibility() == View.VISIBLE) {
            eventParams.putParam("tsm_isInputCode", true);
        }

        OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops focus from whatever view holds it in the hosting activity when the fragment
        // pauses.
        View focusingView = mActivity.getCurrentFocus();
        if (focusingView != null) {
            focusingView.clearFocus();
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        // The presenter sees every result after the base class has handled it.
        mPresenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mFeeAdapter != null) {
            // Saved under the same key that bindViews reads when restoring the selection.
            outState.putInt("selected_issue_fee_position", mFeeAdapter.getSelectedIndex());
        }
    }

    @Override
    protected void applyMargins() {
        // Applies horizontal margins to the card item, the protocol row and the pay button, after
        // the base margins.
        super.applyMargins();

        getView();
        ViewUtils.setMarginHorizontal(mCardListItemLayout, R.dimen.item_card_margin_horizontal);
        ViewUtils.setMarginHorizontal(mProtocolsLayout, R.dimen.button_common_horizontal_margin);
        ViewUtils.setMarginHorizontal(mPayButton, R.dimen.button_common_horizontal_margin);
    }

    @Override
    protected void initViewModel(Bundle savedInstanceState) {
        super.initViewModel(savedInstanceState);
        // Presenter and bulletin model are created here, before bindViews and onActivityCreated
        // use them.
        mPresenter = new GartazaHelper(this);
        mCardModel = BulletinModel.create(mAppContext);

        IssueCardFragment<T> fragment = this;
        // The view model is scoped to this fragment, and both observers follow its lifecycle, so
        // results that arrive after it is destroyed are not delivered.
        mViewModel = new ViewModelProvider(this).get(VersionControlViewModel.class);
        mViewModel.getResultCodeLiveData().observe(this, errorCode -> fragment.onProtocolQueryFailed(errorCode));
        mViewModel.getVersionControlLiveData().observe(this, versionControlInfo -> fragment.onProtocolQuerySucceeded(versionControlInfo));
    }

    /**
     * Shows the retry dialog only while the hosting activity is alive.
     */
    private void onProtocolQueryFailed(Integer errorCode) {
        Logger.d("queryAllServiceProtocol onFailure, errorCode:" + errorCode);
        if (ViewUtils.isActivityAlive(this)) {
            showQueryFailedDialog();
        }
    }

    /**
     * Stores the result and rebuilds the protocol text. When the protocol needs confirmation, its
     * version id is saved for this card type through CardUpdateManager.
     */
    private void onProtocolQuerySucceeded(VersionControlInfo versionControlInfo) {
        Logger.d("queryAllServiceProtocol onSuccess");
        if (ViewUtils.isActivityAlive(this)) {
            mVersionControlInfo = versionControlInfo;
            showProtocolText();

            if (mVersionControlInfo.mNeedConfirm) {
                String cardType = ((PayableCardInfo) mCardInfo).mCardType;
                CardUpdateManager.saveConfirmedVersionId(mAppContext, cardType, mVersionControlInfo.mVersionControlId);
            }
        }
    }

    /**
     * Adds "phone" and "captcha" to the issue bundle. An invalid phone number sets the error tip
     * and returns before the captcha is looked at. An invalid captcha sets its tip and leaves the
     * key out.
     */
    @Override
    protected void addIssueExtras(Bundle bundle) {
        if (mPhoneInput != null && mVerifyPhoneLayout.getVisibility() == View.VISIBLE) {
            String phone = mPhoneInput.getContent();
            if (TextUtils.isEmpty(phone) || phone.length() != 11) {
                mPhoneInput.setErrorTip(getString(R.string.input_phone_num_tip));
                return;
            }
            bundle.putString("phone", mPhoneInput.getContent());
        }
        if (mCaptchaInput != null && mCaptchaInput.getVisibility() == View.VISIBLE) {
            String captcha = mCaptchaInput.getContent();
            if (!TextUtils.isEmpty(captcha) && captcha.length() == 6) {
                bundle.putString("captcha", mCaptchaInput.getContent());
            } else {
                mCaptchaInput.setErrorTip(getString(R.string.sms_code_wrong));
            }
        }
    }

    @Override
    protected void showCardContent() {
        // Switches from the error layout to the content, then fills the fee grid with the card's
        // active fees.
        mContentLayout.setVisibility(View.VISIBLE);
        mErrorLayout.setVisibility(View.GONE);
        refreshFeeDisplay();
        mFeeAdapter.setItems(((PayableCardInfo) mCardInfo).getActiveFeeInfoList());
        if (((PayableCardInfo) mCardInfo).mCardUIInfo != null) {
            String backgroundUrl = ((PayableCardInfo) mCardInfo).mCardUIInfo.mCardIssuedListBgHdUrl;
            if (!TextUtils.isEmpty(backgroundUrl)) {
                // The default transport image is shown while loading and if the load fails.
                Glide.with(this).load(UrlUtils.getImageUrl(backgroundUrl))
                        .placeholder(R.drawable.ic_transport_default)
                        .error(R.drawable.ic_transport_default)
                        .into(mBackgroundImage);
            }
            String detailDesc = ((PayableCardInfo) mCardInfo).mCardUIInfo.mNewCardDetailDesc;
            if (!TextUtils.isEmpty(detailDesc)) {
                mCardDetailsView.setVisibility(View.VISIBLE);
                mCardDetailsView.setText(detailDesc);
            }
        }
        mCardNameView.setText(((PayableCardInfo) mCardInfo).mCardName);
        if (!TextUtils.isEmpty(((PayableCardInfo) mCardInfo).getLabel())) {
            mCardLabelView.setVisibility(View.VISIBLE);
            mCardLabelView.setText(((PayableCardInfo) mCardInfo).getLabel());
        }
        // Only offer the expand button when the description wraps
        mCardDetailsView.post(new Runnable() {
            @Override
            public void run() {
                if (mCardDetailsView.getLineCount() > 1) {
                    mExpandDetailsButton.setVisibility(View.VISIBLE);
                }
            }
        });
        mCardInfoExtra = CardInfoExtra.get(((PayableCardInfo) mCardInfo).getExtra());
        // This reads mCardUIInfo without the null check used above, so it relies on the UI info
        // being present.
        if (!TextUtils.isEmpty(((PayableCardInfo) mCardInfo).mCardUIInfo.mSupportedCityDesc)) {
            mSupportedCityItem.setVisibility(View.VISIBLE);
            mSupportedCityItem.setValue(((PayableCardInfo) mCardInfo).mCardUIInfo.mSupportedCityDesc);
            if (mCardInfoExtra.isShowSupportedArea()) {
                mSupportedCityItem.setItemClickListener(mSupportedCityClickListener);
            }
        }
        if (!TextUtils.isEmpty(((PayableCardInfo) mCardInfo).mCardUIInfo.mCardDiscountDesc)) {
            mDiscountItem.setVisibility(View.VISIBLE);
            mDiscountItem.setValue(((PayableCardInfo) mCardInfo).mCardUIInfo.mCardDiscountDesc);
        }
        if (!TextUtils.isEmpty(((PayableCardInfo) mCardInfo).getIssueFeeDetailDesc())) {
            // The tip routes to mPayClickListener, which shows the service fee dialog for this
            // item.
            mIssueFeeItem.setTipListener(mPayClickListener);
        }
    }

    /**
     * Ignores a confirmed fee that fails validation. A valid one is written back into the grid,
     * then the fee rows and display are redrawn.
     */
    @Override
    protected void onFeeConfirmed() {
        FeeInfo feeInfo = feeChecker.getSelectedFee();
        if (!feeInfo.isValidRechargeFee()) {
            return;
        }
        mFeeAdapter.refreshSelectedItem(feeInfo);
        refreshFeeInfo();
        refreshFeeDisplay();
    }

    protected void changeRechargeAmount(int position) {
        FeeInfo feeInfo = ((PayableCardInfo) mCardInfo).getFeeInfo(position);
        // The selection is stored even when the position has no fee, so feeChecker may then hold
        // null; only the redraw below is skipped.
        feeChecker.setSelectedFee(feeInfo);
        if (feeInfo == null) {
            Logger.w("rechargeAmountChange called! feeInfo is null.");
            return;
        }
        // A custom-fee entry opens the amount dialog as well as being selected.
        if (feeInfo.isCustomFee()) {
            showCustomFeeDialog();
        }

        refreshFeeDisplay();
    }

    @Override
    protected void onPayReady() {
        // Enables the button regardless of the protocol checkbox state.
        super.onPayReady();

        mPayButton.setEnabled(true);
        updatePayButton();
    }

    private void onFeeSelected(FeeInfo feeInfo, int position) {
        changeRechargeAmount(position);
    }

    @Override
    protected void updateActionBarTitle() {
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.card_list_add_card_to_issue));
        }
    }

    /**
     * Rich text is preferred and gets parsed links that open through ProtocolLinkListener.
     * Otherwise the title is put into a template: the first agreeSpanLength characters get the
     * agreement color, and the rest is blue and clickable. The integer resource must not exceed
     * the formatted length, or setSpan throws IndexOutOfBoundsException. setupPhoneVerify runs in
     * every case, even when both texts are empty.
     */
    protected void showProtocolText() {
        mProtocolsLayout.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(mVersionControlInfo.mRichText)) {
            ViewUtils.setLinkableText(mProtocolTextView, mVersionControlInfo.mRichText,
                    new ProtocolLinkListener(IssueCardFragment.this));
        }
        else if (!TextUtils.isEmpty(mVersionControlInfo.mTitle)) {
            SpannableString spannableString
                    = new SpannableString(String.format(getString(R.string.nextpay_transfer_out_protocol),
                    mVersionControlInfo.mTitle));
            final int agreeSpanLength = getResources().getInteger(R.integer.agreement_span);
            spannableString.setSpan(new ForegroundColorSpan(mAppContext.getResources().getColor(
                            R.color.nextpay_card_recharge_issue_agreement_color)),
                    0, agreeSpanLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(mAppContext.getResources().getColor(R.color.blue)),
                    agreeSpanLength, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View v) {
                    // Forwarding with mProtocolTextView makes the shared listener take its
                    // protocol branch and open the protocol page.
                    mPayClickListener.onClick(mProtocolTextView);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    // Uses the paint's link color and drops the default link underline.
                    ds.setColor(ds.linkColor);
                    ds.setUnderlineText(false);
                }
            }, agreeSpanLength, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mProtocolTextView.setText(spannableString);
            // Without LinkMovementMethod the ClickableSpan would never receive clicks.
            mProtocolTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        setupPhoneVerify();
    }

    private void openProtocolPage(String url) {
        NextPayNavigator.openHybrid(this, url,
                mCardInfo == null ? "" : mCardInfo.mCardName);
    }

    /**
     * Any content starting with "http", including https addresses, is used as is. Otherwise a
     * default page is chosen by the card type in lower case, so type "ABC" selects the page named
     * after "abc".
     */
    private String buildProtocolUrl() {
        if (mVersionControlInfo != null && !TextUtils.isEmpty(mVersionControlInfo.mContent)
                && mVersionControlInfo.mContent.startsWith("http")) {
            return mVersionControlInfo.mContent;
        }
        else {
            return "https://cdn.example/nextpay/app/protocols_"
                    + ((PayableCardInfo) mCardInfo).mCardType.toLowerCase() + ".htm";
        }
    }

    /**
     * Amounts are in fen and shown divided by 100, so 1000 fen appears as 10.0 in the unit format.
     * Without a discount, only the full issue fee is shown in gray. With a discount, the text
     * reads pay amount, a space, the original-cost label and the full fee. The strike starts right
     * after that space: a 5-character pay amount gives start 6.
     */
    protected void refreshFeeInfo() {
        mIssueFeeItem.setTitle(TextUtils.isEmpty(((PayableCardInfo) mCardInfo).getServiceFeeDesc()) ?
                getString(R.string.nextpay_card_custom_issue_item_default_text_title) :
                ((PayableCardInfo) mCardInfo).getServiceFeeDesc());

        int feeValueInFen = ((PayableCardInfo) mCardInfo).mIssueFee;
        FeeInfo feeInfo = feeChecker.getSelectedFee();

        int payValueInFen = feeInfo.getDiscountIssueFee();
        if (!feeInfo.hasDiscountIssueFee(((PayableCardInfo) mCardInfo).getIssueFee())) {
            mIssueFeeItem.setValue(getString(R.string.card_recharge_item_unit_text, feeValueInFen / 100f));
            mIssueFeeItem.setValueColor(R.color.card_issue_list_text_color_gray);
        }
        else {
            String payValueUnit = getString(R.string.card_recharge_item_unit_text, payValueInFen / 100f);
            String feeValueUnit = getString(R.string.card_recharge_item_unit_text, feeValueInFen / 100f);
            String value = payValueUnit + " " + getString(R.string.tour_ticket_original_cost_of_ticket)
                    + feeValueUnit;

            int start = payValueUnit.length() + 1;
            mIssueFeeItem.setStrikeValue(value, start);
        }

        // Coupon row in three states: applied (shows the discount from the coupon's extra data and
        // is clickable), none available (hidden), or available but unused (shown with a not-used
        // text and not clickable).
        if (hasCouponApplied()) {
            mCouponItem.setVisibility(View.VISIBLE);
            CouponDetail couponDetail = CouponDetail.get(feeChecker.getCouponInfo().getExtra());
            mCouponItem.setValue(couponDetail.getDiscountFee());
            mCouponItem.setValueColor(R.color.nextpay_card_recharge_item_coupon_right_text_color);
            mCouponItem.setClickable(true);
        }
        else {
            if (feeChecker.getCouponList() == null || feeChecker.getCouponList().isEmpty()) {
                mCouponItem.setVisibility(View.GONE);
                mCouponItem.setValue(getString(R.string.nextpay_card_recharge_coupon_item_text_not_coupon));
            }
            else {
                mCouponItem.setVisibility(View.VISIBLE);
                mCouponItem.setValue(getString(R.string.nextpay_coupon_not_use_item_text));
            }
            mCouponItem.setValueColor(R.color.card_issue_list_text_color_gray);
            mCouponItem.setClickable(false);
        }

        // The button shows the final discounted payment, again converted from fen and styled with
        // an appearance span.
        String payText = getString(R.string.nextpay_card_recharge_btn_unit_text, feeInfo.getDiscountPayFee() / 100f);
        CharSequence ss = SpanUtils.applyAppearanceSpan(mActivity, payText, R.style.nextpapy_card_recharge_pay_btn_text_style);
        mPayButton.setText(ss);
    }

    private void loadBulletin() {
        // Bulletins are requested under the "issuecard" tag. A failure hides the banner; a success
        // shows only the first bulletin.
        mCardModel.loadBulletins("issuecard", mCardInfo, null, true, new BulletinCallback() {
            @Override
            public void onFailed(int errorCode, String errorMessage, Object... extra) {
                mBulletinView.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int refreshType, Object... extra) {
                // The callback's first extra must be the bulletin list; an empty list leaves the
                // banner in its layout state.
                List<BulletinResponseInfo.BulletinInfo> bulletinInfos = (List<BulletinResponseInfo.BulletinInfo>) extra[0];
                if (bulletinInfos.size() > 0) {
                    Logger.i("there is a bulletin for this card: " + ((PayableCardInfo) mCardInfo).mCardType);
                    BulletinResponseInfo.BulletinInfo bulletin = bulletinInfos.get(0);
                    mBulletinView.setText(bulletin.getContent());
                    mBulletinView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void requestPhoneFocus() {
        // A non-empty list means initPhonePopup has already run, so mPhonePopup is set when show
        // is called here.
        if (!CollectionUtils.isListEmpty(mPhoneNumbers)) {
            mPhonePopup.show();
            return;
        }

        // The line-number lookup runs on the io scheduler and delivers on the main thread, where
        // the views are touched.
        Observable.fromCallable(new Callable<List<Pair<Integer, String>>>() {
            @Override
            public List<Pair<Integer, String>> call() throws Exception {
                return PhoneNumberUtils2.getLineNumbers(IssueCardFragment.this.mAppContext);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<List<Pair<Integer, String>>>() {
                    @Override
                    public void onNext(List<Pair<Integer, String>> value) {
                        Logger.d("fetch line number, size: " + value.size());
                        // With no numbers found, nothing is shown and the next tap tries the
                        // lookup again.
                        if (value.isEmpty()) {
                            return;
                        }

                        List<String> results = new ArrayList<>();
                        for (int i = 0; i < value.size(); ++i) {
                            // Only the second element of each pair, the number text, is kept for
                            // the popup.
                            results.add(value.get(i).second);
                        }
                        mPhoneNumbers.addAll(results);
                        initPhonePopup();
                        mPhonePopup.show();
                    }
                });
    }

    /**
     * Runs only when version control demands a phone number. The timer is created first because
     * the get-code button starts it. Tapping or focusing the phone input both offer the device's
     * numbers.
     */
    private void setupPhoneVerify() {
        if (mVersionControlInfo.mNeedPhone) {
            createSmsTimer();
            mVerifyPhoneLayout.setVisibility(View.VISIBLE);

            mPhoneInput.setInputListeners(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPhoneFocus();
                }
            }, new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        requestPhoneFocus();
                    }
                }
            });

            final OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
            eventParams.putParam("tsm_clickId", "getVerificationCode")
                    .putParam("tsm_screenName", "issueCard")
                    .putParam("tsm_numInputType", Boolean.TRUE);

            // Only captcha verify types 2 and 3 show the captcha input with a get-code action;
            // every other value hides it.
            if (mVersionControlInfo.mCaptchaVerifyType == 2 || mVersionControlInfo.mCaptchaVerifyType == 3) {
                mCaptchaInput.setOperationHint(getString(R.string.nextpay_door_card_verify_sms_get_code_text));
                mCaptchaInput.setOperationClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String phone = mPhoneInput.getContent();
                        // Only emptiness is checked before sending; the 11-character rule is
                        // applied later, on pay.
                        if (TextUtils.isEmpty(phone)) {
                            setCaptchaState(true, getString(R.string.sms_retry));
                            mPhoneInput.setErrorTip(getString(R.string.input_phone_num_tip));
                            return;
                        }

                        // The button is disabled before the request and stays disabled through the
                        // countdown; onFinish or a failed send enables it again.
                        mCaptchaInput.setOperationEnabled(false);
                        sendSmsCode();
                        mSmsCountDownTimer.start();

                        OneTrackHelper.track("tsm_pageClick", eventParams);
                    }
                });
                // The receiver is registered before the permission request below, whatever that
                // request's outcome.
                registerSmsReceiver();
                mCaptchaInput.setVisibility(View.VISIBLE);
                // The mask covers the captcha input; tapping it shows the verification hint dialog
                // and sends the same tracking event as the get-code button.
                mCaptchaInput.showMask();
                mCaptchaInput.setMaskClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showVerificationHint();

                        OneTrackHelper.track("tsm_pageClick", eventParams);
                    }
                });

                requestSmsPermission();
            } else {
                mCaptchaInput.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the captcha input with the code extracted by SmsCaptchaBroadcastReceiver from incoming
     * SMS broadcasts; onDestroy unregisters it.
     */
    private void registerSmsReceiver() {
        mSmsReceiver = new SmsCaptchaBroadcastReceiver(new SmsCaptchaBroadcastReceiver.SmsCodeCallback() {
            @Override
            public void onCodeReceived(String smsCode) {
                mCaptchaInput.setContent(smsCode);
            }
        });
        IntentFilter smsReceiverFilter = new IntentFilter();
        smsReceiverFilter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        getActivity().registerReceiver(mSmsReceiver, smsReceiverFilter);
    }

    private void createSmsTimer() {
        // A 60-second cooldown ticking each second. Each tick shows whole seconds left: 45300 ms
        // remaining gives 45. On finish the retry text returns and the button is enabled. Both
        // callbacks skip updates once the fragment is no longer active.
        mSmsCountDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onFinish() {
                if (isFragmentActive()) {
                    setCaptchaState(true, getString(R.string.sms_retry));
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                if (isFragmentActive()) {
                    setCaptchaState(false, String.format(getString(R.string.sms_retry_time),
                            millisUntilFinished / 1000));
                }
            }
        };
    }

    /**
     * Enabled shows the text as a hint; disabled shows it as operation text in the cooldown color.
     */
    private void setCaptchaState(boolean enabled, String text) {
        mCaptchaInput.setOperationEnabled(enabled);
        if (enabled) {
            mCaptchaInput.setOperationHint(text);
        } else {
            mCaptchaInput.setOperationText(text,
                    getResources().getColor(R.color.sms_cool_down_text_color, null));
        }
    }

    private static void onPermissionResult(Map grantResult) {
        // The result is not used; the SMS code can still be typed in by hand.
    }

    private void requestSmsPermission() {
        // Asks for RECEIVE_SMS with a summary explaining why it is needed.
        permissionManager.requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS},
                new String[]{getString(R.string.permission_receive_sms_summary)},
                result -> onPermissionResult(result));
    }

    private void sendSmsCode() {
        // The captcha request runs on a new thread and is handled on the main thread; the phone
        // number is read when the callable runs.
        Observable.fromCallable(new Callable<ServiceResult>() {
            @Override
            public ServiceResult call() {
                CardService service = new CardService();
                return service.requestSmsCaptcha(mAppContext, mPhoneInput.getContent(), mCardInfo.mCardType,
                        Integer.toString(1));
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingObserver<ServiceResult>() {
            @Override
            public void onNext(ServiceResult result) {
                if (result.isSuccess()) {
                    Toast.makeText(mAppContext, R.string.send_sms_success, Toast.LENGTH_SHORT).show();
                } else {
                    // On failure the server's message is shown, the countdown stops and the
                    // get-code button is enabled at once so the user can retry.
                    Toast.makeText(mAppContext, result.message, Toast.LENGTH_SHORT).show();
                    mSmsCountDownTimer.cancel();
                    setCaptchaState(true, getString(R.string.sms_retry));
                }
            }
        });
    }

    /**
     * Informational dialog only; confirming just dismisses it.
     */
    private void showVerificationHint() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.phone_number_validate_sms_hint_title)
                .setMessage(R.string.card_recharge_verification_code_hint)
                .setPositiveButton(R.string.card_recharge_tips_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Shows the card's issue-fee detail text, the same text whose presence enables the issue-fee
     * tip.
     */
    private void showServiceFeeDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.card_recharge_service_fee_desc)
                .setMessage(((PayableCardInfo) mCardInfo).getIssueFeeDetailDesc())
                .setPositiveButton(R.string.card_recharge_tips_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Cancelling, whether by the negative button or by dismissing the dialog, finishes the
     * activity. Confirming sends the version-control query again, and its result returns through
     * the same observers.
     */
    private void showQueryFailedDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_title_default)
                .setMessage(R.string.alert_msg_query_all_service_protocol_failed)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finishActivity();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishActivity();
                    }
                })
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mViewModel.queryVersionControl(((PayableCardInfo) mCardInfo).mCardType, CardOperation.ISSUE);
                    }
                })
                .create()
                .show();
    }

    /**
     * Scrolls so the view's bottom edge sits at the top of the viewport, measured from
     * mIssueInfoLayout's top and clamped at 0. Example: view top 900, height 100, layout top 200
     * gives a scroll to 800.
     */
    private void scrollToView(View view, NestedScrollView scrollView) {
        int[] location = new int[2];
        int[] layoutLocation = new int[2];
        view.getLocationOnScreen(location);
        mIssueInfoLayout.getLocationOnScreen(layoutLocation);
        scrollView.smoothScrollTo(0, Math.max(0, location[1] + view.getHeight() - layoutLocation[1]));
    }

    /**
     * Rows are checked in fixed order: supported city, discount, coupon, issue fee. The next
     * visible row after the focused one is returned, or null after the last. A view not in the
     * list gives index -1, so the search starts from the first row.
     */
    private View findNextFocusView(View focusedView) {
        List<View> views = ListHelper.asList(mSupportedCityItem, mDiscountItem, mCouponItem, mIssueFeeItem);
        int focusedIndex = views.indexOf(focusedView);
        for (int i = focusedIndex + 1; i < views.size(); ++i) {
            if (views.get(i).getVisibility() == View.VISIBLE) {
                return views.get(i);
            }
        }
        return null;
    }

    /**
     * Keeps only a weak reference to the fragment, so a link listener held by the text does not
     * keep the fragment alive. Clicks are ignored once the fragment is collected or inactive.
     */
    private static class ProtocolLinkListener implements ViewUtils.LinkClickListener {
        private final WeakReference<IssueCardFragment> fragmentRef;

        public ProtocolLinkListener(IssueCardFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onLinkClick(View view, String linkUrl) {
            IssueCardFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isFragmentActive()) return;
            fragment.openProtocolPage(linkUrl);
        }
    }

    /**
     * When a row gains accessibility focus, the next visible row is scrolled into view. The event
     * is always passed on to the default handling.
     */
    private class FocusScrollDelegate extends View.AccessibilityDelegate {
        @Override
        public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                View next = findNextFocusView(host);
                if (next != null) {
                    scrollToView(next, mScrollView);
                }
            }
            return super.onRequestSendAccessibilityEvent(host, child, event);
        }
    }
}
