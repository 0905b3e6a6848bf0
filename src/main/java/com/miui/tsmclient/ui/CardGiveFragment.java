/*
 * Runs the screen where a user claims a free gift transit card. On view creation it loads the card
 * off the main thread and picks one of four paths: a status panel for an issued or closed card, a
 * jump to the issued-card list when orders are unfinished, a jump to the check-service screen when
 * nothing comes back, or the claim form backed by a zero-fee custom fee. The version-control
 * result comes from viewModel6 and drives the agreement text and the optional phone and SMS-code
 * fields. Pressing the claim button checks the inputs, runs smsPresenter's pre-check, then creates
 * or re-queries an order. A paid order opens the card intro screen. mCardInfo, feeInfo,
 * versionControlInfo and orderInfo are shared across these steps.
 */
package com.miui.tsmclient.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Telephony;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModelProvider;

import card.api.ApiRequest;
import card.api.CardOperation;
import card.api.CardService;
import callback.BulletinCallback;
import callback.LoggingObserver;
import endpoint.HttpRequestParams;
import gartaza.GartazaHelper;
import tracking.AnalyticsTracker;
import tracking.OneTrackHelper;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoExtra;
import com.miui.dalmedor.entity.CustomFeeInfo;
import com.miui.tsmclient.entity.CustomInfo;
import com.miui.dalmedor.entity.ErrorInfo;
import com.miui.dalmedor.entity.FeeInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.VersionControlInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.model.OrderQueryModel;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.tsmclient.receiver.SmsCaptchaBroadcastReceiver;
import com.miui.dalmedor.ui.introduction.CheckServiceActivity;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;
import com.miui.dalmedor.ui.widget.IssueTransitCardInputItemView;
import com.miui.dalmedor.ui.widget.PhoneNumberListAdapter;
import com.miui.dalmedor.ui.widget.SingleLineItemView;
import com.miui.dalmedor.ui.widget.URLImageView;
import com.miui.dalmedor.ui.BaseCardProductFragment;
import com.miui.dalmedor.ui.CardIntroActivity;
import com.miui.dalmedor.ui.CardListActivity;
import com.miui.dalmedor.ui.IssuedTransCardListActivity;
import com.miui.dalmedor.ui.TransitCardUrlTransformer;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.tsmclient.util.PhoneNumberUtils2;
import com.miui.dalmedor.util.CardUpdateManager;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.viewmodel.VersionControlViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Uses members inherited from BaseCardProductFragment: mCardInfo, mAppContext, mActivity,
 * mAlertDialog, cardManager, subscription, subscriptions, permissionManager and the progress and
 * finish helpers.
 */
public class CardGiveFragment extends BaseCardProductFragment {

    /**
     * Shown in the claim, status and error states alike; only hideCardLayouts sets it GONE.
     */
    private View headerLayout;
    private URLImageView headerCardBg;
    /**
     * Set GONE by both hideCardLayouts and showCardGiveLayout.
     */
    private View giftCardContentLayout;

    private TextView cardNameView;
    private TextView cardLabelView;
    private TextView cardDetailsDesc;
    /**
     * Starts hidden and is shown only when the laid-out description wraps past one line.
     */
    private ImageView expandDetailsButton;
    /**
     * Made visible only when versionControlInfo.mNeedPhone is set. Its visibility, not the input's
     * own, decides whether the phone number is checked and sent.
     */
    private LinearLayout verifyPhoneLayout;
    private IssueTransitCardInputItemView phoneInputItem;
    /**
     * Visible only for captcha verify types 2 and 3. Its own visibility decides whether the code
     * is checked and sent.
     */
    private IssueTransitCardInputItemView captchaInputItem;
    private SingleLineItemView supportedCityItem;
    private SingleLineItemView rideDiscountItem;

    private View protocolsLayout;
    private TextView protocolsTextView;
    /**
     * Its checked state is mirrored onto getGiftCardButton's enabled state.
     */
    private CheckBox protocolCheckBox;
    private Button getGiftCardButton;
    private TextView otherCardButton;

    /**
     * Status panel used for issued or closed cards and for a failed card query.
     */
    private View giveCardTipLayout;
    private ImageView cardTipIcon;
    private TextView cardTipMsg;
    private TextView cardTipDesc;
    /**
     * What a click does depends on the card's service status when it is clicked.
     */
    private Button cardIntroButton;

    /**
     * Holds the claim form; shown only by bindCardInfo.
     */
    private View issueInfoLayout;

    /**
     * Taken from the fragment arguments only when non-empty, otherwise stays null. Passed to
     * analytics and to CardIntroActivity.
     */
    private String sourceChannel;

    /**
     * Created in onPostCreate and released in onDestroy.
     */
    private OrderQueryModel orderModel;
    /**
     * Null until an order is created. Once set, further claim presses query this order instead of
     * creating another one.
     */
    private OrderInfo orderInfo;
    /**
     * Created in onPostCreate. It receives forwarded activity results and is released in
     * onDestroy.
     */
    private GartazaHelper smsPresenter;
    /**
     * Publishes the version-control result and the failure code through the two LiveData streams
     * observed in onPostCreate.
     */
    private VersionControlViewModel viewModel6;
    /**
     * Null until a cached or queried result arrives. Both bindProtocols and initPhoneVerification
     * read it.
     */
    private VersionControlInfo versionControlInfo;
    /**
     * Assigned only in queryCardInfo's claim branch. collectOrderExtras and submitOrder both
     * dereference it.
     */
    private FeeInfo feeInfo;

    /**
     * Parsed from the card's extra data in bindCardInfo.
     */
    private CardInfoExtra cardInfoExtra;

    /**
     * Passed back into showErrorDialog so the same dialog can be reused; dismissed and cleared in
     * onDestroy.
     */
    private AlertDialogFragment confirmDialog;


    /**
     * Built lazily on the first successful phone-number load.
     */
    private ListPopupWindow phonePopup;
    /**
     * Filled once from the device's line numbers. When it is non-empty, loadPhoneNumbers only
     * shows the popup again.
     */
    private List<String> phoneNumberList = new ArrayList<>();
    /**
     * Non-null only after registerSmsReceiver runs, which is how onDestroy knows whether to
     * unregister it.
     */
    private SmsCaptchaBroadcastReceiver smsReceiver;
    /**
     * Sixty-second cooldown for the send-code action; rebuilt each time initPhoneVerification runs
     * with mNeedPhone set.
     */
    private CountDownTimer smsCountDownTimer;


    /**
     * Attached to the supported-city row only when cardInfoExtra.isShowSupportedArea() is true.
     */
    private View.OnClickListener protocolClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The builder is used here only to turn the supported-city page path into a full URL.
            // The card type fills the cardName query value, or an empty string when mCardInfo is
            // null.
            String url = ApiRequest.RequestBuilder.create(null, new HttpRequestParams(),
                    String.format("views/busCardSupportCity/index.html?cardName=%1$s", mCardInfo == null ? "" : mCardInfo.mCardType),
                    null)
                    .build().getUrl();
            NextPayNavigator.openHybrid(CardGiveFragment.this, url, mCardInfo != null ? mCardInfo.mCardName : "");
            // Logs the click with clickId "support".
            OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
            params.putParam("tsm_clickId", "support");
            OneTrackHelper.track("tsm_pageClick", params);
        }
    };

    /**
     * Keeps the claim button disabled until the agreement box is ticked.
     */
    private CompoundButton.OnCheckedChangeListener protocolCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only the agreement box drives the button, even if this listener is attached to
            // another compound button.
            if (buttonView == protocolCheckBox) {
                getGiftCardButton.setEnabled(isChecked);
            }
        }
    };

    /**
     * Shared by the claim button and the other-card button. It is also called directly from the
     * agreement span with protocolsTextView, whose id selects the protocol branch.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
            // Every click is tracked at the end, even for an unmatched id; each branch only adds
            // its own clickId.
            params.putParam("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                    .putParam("tsm_screenName", "issueCard");
            int id = v.getId();
            if (id == R.id.nextpay_get_gift_card_btn) {
                // Runs only while the phone section is shown. An entry of, say, 10 characters
                // fails the exactly-11 check, shows the tip and stops before any request.
                if (phoneInputItem != null && verifyPhoneLayout.getVisibility() == View.VISIBLE) {
                    String phone = phoneInputItem.getContent();
                    if (TextUtils.isEmpty(phone) || phone.length() != 11) {
                        phoneInputItem.setErrorTip(getString(R.string.input_phone_num_tip));
                        return;
                    }
                }
                // The code must be exactly 6 characters. A 5-character entry shows the wrong-code
                // tip and stops here.
                if (captchaInputItem != null && captchaInputItem.getVisibility() == View.VISIBLE) {
                    String captcha = captchaInputItem.getContent();
                    if (TextUtils.isEmpty(captcha) || captcha.length() != 6) {
                        captchaInputItem.setErrorTip(getString(R.string.sms_code_wrong));
                        return;
                    }
                }

                // The order work happens only in the pre-check's success callback. An orderInfo
                // kept from an earlier press is re-queried, so repeated presses do not create
                // duplicate orders.
                smsPresenter.checkBeforeRecharge(new GartazaHelper.BaseGartazaCallback(smsPresenter) {
                    @Override
                    public void onSuccess() {
                        if (orderInfo != null) {
                            queryOrderStatus();
                        } else {
                            createOrder(null);
                        }
                    }
                });
                // Recorded as soon as validation passes, before the asynchronous pre-check reports
                // back.
                Map<String, String> issue_recharge_pay_now_card_type = new HashMap<>();
                issue_recharge_pay_now_card_type.put("card_type", mCardInfo.mCardType);
                AnalyticsTracker.getInstance().trackEvent("transit", "issue_recharge_pay_now_card_type", issue_recharge_pay_now_card_type);

                params.putParam("tsm_clickId", "receive");
            } else if (id == R.id.card_intro_tv_protocols) {
                String url = buildProtocolUrl();
                NextPayNavigator.openHybrid(CardGiveFragment.this, url, mCardInfo == null ? "" : mCardInfo.mCardName);
                params.putParam("tsm_screenName", "issueCard");
                params.putParam("tsm_clickId", "protocol");
            } else if (id == R.id.nextpay_other_card_btn) {
                openCardListActivity();
                params.putParam("tsm_clickId", "other");
            }
            OneTrackHelper.track("tsm_pageClick", params);
        }
    };

    /**
     * When enabled, the text is set as the operation hint. When disabled, it is drawn as operation
     * text in the cool-down color. Both the countdown and the failure paths use it.
     */
    private void setSmsButtonState(boolean enable, String buttonText) {
        IssueTransitCardInputItemView view = phoneInputItem;
        view.setOperationEnabled(enable);
        if (enable) {
            view.setOperationHint(buttonText);
        } else {
            view.setOperationText(buttonText,
                    getResources().getColor(R.color.sms_cool_down_text_color, null));
        }
    }

    /**
     * Switches to the claim form. It runs only from queryCardInfo's claim branch, after feeInfo
     * has been built.
     */
    private void bindCardInfo() {
        headerLayout.setVisibility(View.VISIBLE);
        issueInfoLayout.setVisibility(View.VISIBLE);
        giveCardTipLayout.setVisibility(View.GONE);

        headerCardBg.loadUrl(mCardInfo.mCardUIInfo != null ? mCardInfo.mCardUIInfo.getBackground() : "",
                R.drawable.ic_transport_default, R.drawable.ic_transport_default);
        cardNameView.setText(mCardInfo.mCardName);
        // The label view is only made visible here, never hidden again, so an empty label keeps
        // its layout default.
        if (!TextUtils.isEmpty(mCardInfo.getLabel())) {
            cardLabelView.setVisibility(View.VISIBLE);
            cardLabelView.setText(mCardInfo.getLabel());
        }
        cardDetailsDesc.setText(mCardInfo.mCardUIInfo.mNewCardDetailDesc);
        // Posted so the line count is read after layout. Before layout getLineCount would not
        // reflect how the text wraps.
        cardDetailsDesc.post(new Runnable() {
            @Override
            public void run() {
                if (cardDetailsDesc.getLineCount() > 1) {
                    expandDetailsButton.setVisibility(View.VISIBLE);
                }
            }
        });

        cardInfoExtra = CardInfoExtra.get(mCardInfo.getExtra());
        if (!TextUtils.isEmpty(this.mCardInfo.mCardUIInfo.mSupportedCityDesc)) {
            supportedCityItem.setVisibility(View.VISIBLE);
            supportedCityItem.setValue(this.mCardInfo.mCardUIInfo.mSupportedCityDesc);
            // The row shows its value either way; it becomes clickable only when the extra flag
            // allows it.
            if (cardInfoExtra.isShowSupportedArea()) {
                supportedCityItem.setItemClickListener(protocolClickListener);
            }
        }
        if (!TextUtils.isEmpty(this.mCardInfo.mCardUIInfo.mCardDiscountDesc)) {
            rideDiscountItem.setVisibility(View.VISIBLE);
            rideDiscountItem.setValue(this.mCardInfo.mCardUIInfo.mCardDiscountDesc);
        }

        otherCardButton.setVisibility(View.VISIBLE);

        // If the version-control query has not returned yet, versionControlInfo is null and the
        // phone section stays hidden here. initPhoneVerification runs later from bindProtocols.
        if (versionControlInfo != null && versionControlInfo.mNeedPhone) {
            verifyPhoneLayout.setVisibility(View.VISIBLE);
            requestSmsPermission();
        }
    }

    /**
     * Fills the given bundle, or a new one when it is null, with the "phone" and "captcha" values
     * and the fee's custom extras.
     */
    private Bundle collectOrderExtras(Bundle extras) {
        Bundle bundle = extras == null ? new Bundle() : extras;
        if (phoneInputItem != null && verifyPhoneLayout.getVisibility() == View.VISIBLE) {
            String phone = phoneInputItem.getContent();
            // Unlike the click handler, this does not stop: a bad entry only sets the error tip,
            // and the content is added either way.
            if (TextUtils.isEmpty(phone) || phone.length() != 11) {
                phoneInputItem.setErrorTip(getString(R.string.input_phone_num_tip));
            }
            bundle.putString("phone", phoneInputItem.getContent());
        }

        if (captchaInputItem != null && captchaInputItem.getVisibility() == View.VISIBLE) {
            String captcha = captchaInputItem.getContent();
            if (TextUtils.isEmpty(captcha) || captcha.length() != 6) {
                captchaInputItem.setErrorTip(getString(R.string.sms_code_wrong));
            }
            bundle.putString("captcha", captchaInputItem.getContent());
        }

        // Requires feeInfo to be set and mCardInfo to be a PayableCardInfo. A null result adds
        // nothing.
        Bundle customFeeExtras = feeInfo.getCustomFeeExtra((PayableCardInfo) mCardInfo);
        if (customFeeExtras != null) {
            bundle.putAll(customFeeExtras);
        }
        return bundle;
    }

    /**
     * 开发卡下单
     */
    private void createOrder(Bundle extras) {
        // The progress dialog stays up until one of submitOrder's callbacks dismisses it.
        ViewUtil.showDialogMessageFromResource(getActivity(), mAlertDialog, R.string.card_recharge_create_order_progress);
        Bundle orderExtras = collectOrderExtras(extras);
        submitOrder(orderExtras);
    }

    /**
     * Sends the transaction for feeInfo.mId. Both callbacks do nothing once the fragment is no
     * longer active.
     */
    private void submitOrder(Bundle extras) {
        orderModel.requestTransaction(feeInfo.mId, mCardInfo, extras, new BulletinCallback() {
            @Override
            public void onFailed(int errorCode, String errorMessage, Object... extras) {
                if (!isFragmentActive()) {
                    return;
                }
                LogUtil.debug("failed to create order, errorCode = " + errorCode + ", msg = " + ErrorMessages.getMessage(mAppContext, errorCode));
                ViewUtil.dismissDialog(mAlertDialog);
                // An ErrorInfo in the first extra chooses between a toast and an error dialog.
                // Without it, the failure is always a toast.
                if (extras != null && extras.length > 0 && extras[0] instanceof ErrorInfo) {
                    ErrorInfo errorInfo = (ErrorInfo) extras[0];
                    if (errorInfo.isToast()) {
                        ViewUtil.showToast(mAppContext, ErrorMessages.getDisplayMessage(mAppContext, errorCode, errorMessage));
                    } else {
                        enableGiftButtonAndHideProgress();
                        String title = getString(R.string.alert_title_default);
                        String message;
                        if (errorCode == 90020) {
                            //出现该错误码, 提示卡槽空间不足
                            message = getString(R.string.alert_insufficient_se_space_tips);
                        } else {
                            // Any other code uses the default alert title as the message.
                            message = title;
                        }
                        confirmDialog = ViewUtil.showErrorDialog(CardGiveFragment.this, message, errorInfo, confirmDialog,
                                new TransitCardUrlTransformer(mCardInfo), null);
                    }
                } else {
                    ViewUtil.showToast(mAppContext, ErrorMessages.getDisplayMessage(mAppContext, errorCode, errorMessage));
                }
            }

            @Override
            public void onSuccess(int requestCode, Object... extras) {
                if (!isFragmentActive()) {
                    return;
                }
                enableGiftButtonAndHideProgress();
                // A success with no extras leaves orderInfo unchanged, and the dialog is already
                // dismissed.
                if (extras == null || extras.length <= 0) {
                    return;
                }
                // Storing the order lets later claim presses re-query it. queryOrderStatus then
                // shows its own progress dialog.
                orderInfo = (OrderInfo) extras[0];
                queryOrderStatus();

                Map<String, String> issue_recharge_status_map = new HashMap<>();
                issue_recharge_status_map.put("has_issue", String.valueOf(mCardInfo.mHasIssue));
                // The callback's requestCode is what gets logged under "error_code".
                issue_recharge_status_map.put("error_code", Integer.toString(requestCode));
                issue_recharge_status_map.put("card_type", mCardInfo.mCardType);
                AnalyticsTracker.getInstance().trackEvent("pay", "create_order_card_type", issue_recharge_status_map);
            }
        });

    }

    /**
     * Shows the cached list right away if there is one. Otherwise it reads the line numbers on the
     * io scheduler and shows the popup on the main thread.
     */
    private void loadPhoneNumbers() {
        if (!CollectionUtils.isListEmpty(phoneNumberList)) {
            phonePopup.show();
            return;
        }

        Observable.fromCallable(new Callable<List<Pair<Integer, String>>>() {
            @Override
            public List<Pair<Integer, String>> call() throws Exception {
                return PhoneNumberUtils2.getLineNumbers(mAppContext);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<List<Pair<Integer, String>>>() {
                    @Override
                    public void onNext(List<Pair<Integer, String>> pairs) {
                        LogUtil.debug("fetch line number, size: " + pairs.size());
                        // An empty result leaves the list empty, so the next tap or focus reads
                        // the numbers again.
                        if (pairs.isEmpty()) {
                            return;
                        }
                        List<String> allPhoneNumbers = new ArrayList<>();
                        for (int i = 0; i < pairs.size(); i++) {
                            // Only the second element of each pair, the number string, is kept.
                            allPhoneNumbers.add(pairs.get(i).second);
                        }
                        phoneNumberList.addAll(allPhoneNumbers);
                        initPhoneNumberPopup();
                        phonePopup.show();
                    }
                });

    }

    /**
     * Sets the action bar title to the get-card string when an action bar exists.
     */
    protected void setupActionBar() {
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.get_bus_pass));
        }
    }

    /**
     * smsPresenter gets the result after the base class has handled it.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        smsPresenter.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finds and wires every view, then starts the card query. Layout visibility is decided later
     * by the query result.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setupActionBar();
        BaseBundle args = getArguments();
        if (args != null && !TextUtils.isEmpty(args.getString("extra_source_channel"))) {
            sourceChannel = args.getString("extra_source_channel");
        }
        headerLayout = view.findViewById(R.id.header_layout);
        headerCardBg = (URLImageView) view.findViewById(R.id.header_card_bg_iv);
        giftCardContentLayout = view.findViewById(R.id.gift_card_cotent_layout);
        cardNameView = (TextView) view.findViewById(R.id.card_name);
        cardNameView.getPaint().setFakeBoldText(true);
        cardLabelView = (TextView) view.findViewById(R.id.card_lable);
        cardDetailsDesc = (TextView) view.findViewById(R.id.card_details_desc);
        expandDetailsButton = view.findViewById(R.id.expand_card_details_desc);
        // Clears the ellipsis, sets the line limit to 2 and hides the button, so it works only
        // once.
        expandDetailsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cardDetailsDesc.setMaxLines(2);
                cardDetailsDesc.setEllipsize(null);
                expandDetailsButton.setVisibility(View.GONE);
            }
        });
        verifyPhoneLayout = view.findViewById(R.id.ll_verify_phone);
        phoneInputItem = (IssueTransitCardInputItemView) view.findViewById(R.id.phone);
        captchaInputItem = (IssueTransitCardInputItemView) view.findViewById(R.id.captcha);
        supportedCityItem = view.findViewById(R.id.nextpay_card_supported_city_desc);
        rideDiscountItem = view.findViewById(R.id.nextpay_card_ride_discount_desc);
        issueInfoLayout = view.findViewById(R.id.issue_info_layout);
        protocolsLayout = view.findViewById(R.id.nextpay_card_intro_ll_protocols);
        protocolCheckBox = (CheckBox) view.findViewById(R.id.card_intro_chk_contracts);
        protocolCheckBox.setOnCheckedChangeListener(protocolCheckedListener);
        protocolsTextView = (TextView) view.findViewById(R.id.card_intro_tv_protocols);
        getGiftCardButton = (Button) view.findViewById(R.id.nextpay_get_gift_card_btn);
        ViewUtil.setTouchEffect(getGiftCardButton, false);
        // Starts in step with the checkbox, so the button cannot be pressed before the agreement
        // is ticked.
        getGiftCardButton.setEnabled(protocolCheckBox.isChecked());
        getGiftCardButton.setOnClickListener(buttonClickListener);
        otherCardButton = (TextView) view.findViewById(R.id.nextpay_other_card_btn);
        otherCardButton.setOnClickListener(buttonClickListener);

        giveCardTipLayout = view.findViewById(R.id.give_card_ll_tip);
        cardTipIcon = (ImageView) view.findViewById(R.id.card_tip_ic);
        cardTipMsg = (TextView) view.findViewById(R.id.card_tip_tv_msg);
        cardTipDesc = (TextView) view.findViewById(R.id.card_tip_tv_desc);

        cardIntroButton = (Button) view.findViewById(R.id.card_intro_btn);
        // An issued card opens the issued list, and a closed activity opens the card list. Any
        // other status, such as after a failed load, hides every section and retries the query.
        cardIntroButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CardInfo cardInfo = mCardInfo;
                if (cardInfo == null) {
                    return;
                }
                // Uses the local copy checked for null above; the later branches read mCardInfo
                // directly.
                if (cardInfo.isServiceStatusIssued()) {
                    openIssuedCardListActivity();

                    OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
                    params.putParam("tsm_cardName", mCardInfo != null ? mCardInfo.mCardName : "null").putParam("tsm_screenName", "cardGive");
                    params.putParam("tsm_clickId", "other");
                    OneTrackHelper.track("tsm_pageClick", params);
                } else if (mCardInfo.isServiceStatusActivityClose()) {
                    openCardListActivity();
                    finishActivity();

                    OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
                    params.putParam("tsm_cardName", mCardInfo != null ? mCardInfo.mCardName : "null").putParam("tsm_screenName", "cardGive");
                    params.putParam("tsm_clickId", "other");
                    OneTrackHelper.track("tsm_pageClick", params);
                } else {
                    // Everything is hidden first so the old panel does not stay on screen while
                    // the retry is in progress.
                    hideCardLayouts();
                    queryCardInfo();
                }
            }
        });
        queryCardInfo();
    }

    /**
     * Reuses the window but builds a new adapter on every call. The popup is non-modal and
     * anchored under the phone input.
     */
    private void initPhoneNumberPopup() {
        if (phonePopup == null) {
            phonePopup = new ListPopupWindow(mActivity);
        }
        PhoneNumberListAdapter adapter = new PhoneNumberListAdapter(mActivity);
        phonePopup.setAdapter(adapter);
        adapter.updateData(phoneNumberList);
        phonePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        phonePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        phonePopup.setAnchorView(phoneInputItem);
        phonePopup.setModal(false);
        phonePopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.nextpay_card_recharge_input_item_pop_bg, null)));
        phonePopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Copies the chosen number into the phone field and closes the popup.
                phoneInputItem.setContent(phoneNumberList.get(position));
                phonePopup.dismiss();
            }
        });
    }

    /**
     * Creates the order model, smsPresenter and viewModel6. onActivityCreated and the claim button
     * depend on these.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        orderModel = OrderQueryModel.create(mAppContext);
        smsPresenter = new GartazaHelper(this);

        viewModel6 = new ViewModelProvider(this).get(VersionControlViewModel.class);
        // Failures go to onQueryProtocolFailed and results go to onQueryProtocolSuccess, both on
        // this fragment's lifecycle.
        viewModel6.getResultCodeLiveData().observe(this, (Integer resultCode) -> onQueryProtocolFailed(resultCode));
        viewModel6.getVersionControlLiveData().observe(this, (VersionControlInfo versionControlInfo) -> onQueryProtocolSuccess(versionControlInfo));
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // Inflates the gift-card layout without attaching it to the container.
        return inflater.inflate(R.layout.layout_give_card_tips, container, false);
    }

    /**
     * Does nothing without an orderInfo. Otherwise it shows a querying dialog and asks the server
     * for the order's current state.
     */
    protected void queryOrderStatus() {
        if (orderInfo == null) {
            return;
        }
        LogUtil.debug("query order status in foreground");
        ViewUtil.showDialogMessageFromResource(getActivity(), mAlertDialog, R.string.card_recharge_querying_result);
        orderModel.queryByOrderId(orderInfo.mOrderId, new BulletinCallback() {
            @Override
            public void onFailed(int errorCode, String errorMessage, Object... extras) {
                if (!isFragmentActive()) {
                    return;
                }
                // On failure the error is only shown as a toast; orderInfo stays as it was.
                ViewUtil.showToast(mAppContext, ErrorMessages.getDisplayMessage(mAppContext, errorCode, errorMessage));
            }

            @Override
            public void onSuccess(int requestCode, Object... extras) {
                if (!isFragmentActive()) {
                    return;
                }
                // Any non-empty result replaces orderInfo. Only a paid status moves on, and every
                // other status leaves the form active for another press.
                enableGiftButtonAndHideProgress();
                if (extras != null && extras.length != 0 && extras[0] != null) {
                    OrderInfo orderInfo = (OrderInfo) extras[0];
                    CardGiveFragment.this.orderInfo = orderInfo;
                    if (orderInfo.mOrderStatus == OrderInfo.OrderStatus.paid) {
                        LogUtil.debug("query order status successfully in foreground");
                        ((PayableCardInfo) mCardInfo).updateOrderInfo(orderInfo);
                        openCardIntroActivity();
                    }
                }
            }
        });
    }

    /**
     * Reuses viewModel6's cached result only when its mServiceName matches this card's type.
     * Otherwise it queries for the ISSUE operation, and the answer comes back through the
     * observers.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        versionControlInfo = viewModel6.getCurrentVersionControlInfo();
        if (versionControlInfo != null && TextUtils.equals(mCardInfo.mCardType, versionControlInfo.mServiceName)) {
            bindProtocols();
        } else {
            viewModel6.queryVersionControl(mCardInfo.mCardType, CardOperation.ISSUE);
        }
        // Logs the page view with the card name, screen name and source channel.
        OneTrackHelper.EventParams resume_params = new OneTrackHelper.EventParams();
        resume_params.putParam("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName);
        resume_params.putParam("tsm_screenName", "cardGive");
        resume_params.putParam("tsm_channel", sourceChannel);
        OneTrackHelper.track("tsm_dalmeDorFragment", resume_params);
    }

    /**
     * Stops the SMS helpers, the timer and the receiver first. The receiver is unregistered only
     * if it was registered.
     */
    @Override
    public void onDestroy() {
        smsPresenter.release();

        if (smsCountDownTimer != null) {
            smsCountDownTimer.cancel();
        }
        if (smsReceiver != null) {
            getActivity().unregisterReceiver(smsReceiver);
        }

        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }

        CardUpdateManager.getInstance().release();
        orderModel.release();
        super.onDestroy();
        // Logged after super.onDestroy. The input flags are added only for sections that are
        // visible.
        OneTrackHelper.EventParams pause_params = new OneTrackHelper.EventParams();
        pause_params.putParam("tsm_screenName", "issueCard");
        if (phoneInputItem != null && verifyPhoneLayout.getVisibility() == View.VISIBLE) {
            pause_params.putParam("tsm_isInputNum", true);
        }
        if (captchaInputItem != null && captchaInputItem.getVisibility() == View.VISIBLE) {
            pause_params.putParam("tsm_isInputCode", true);
        }
        OneTrackHelper.track("tsm_dalmeDorFragment", pause_params);
    }

    /**
     * Progress cannot be cancelled during the query. The first card returned replaces mCardInfo
     * and decides which path the screen takes.
     */
    private void queryCardInfo() {
        setProgressCancelable(false);
        showProgress();

        // The subscription is stored in the inherited field and in the subscriptions collection.
        Subscription sub = subscription = Observable.fromCallable(new Callable<List<CardInfo>>() {
            @Override
            public List<CardInfo> call() throws Exception {
                // The lookup uses the current mCardInfo as its key.
                return CardGiveFragment.this.cardManager.queryCards(mCardInfo);
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<List<CardInfo>>() {
                    @Override
                    public void onNext(List<CardInfo> cardInfos) {
                        hideProgress();
                        if (!CollectionUtils.isListEmpty(cardInfos) && cardInfos.get(0) != null) {
                            mCardInfo = cardInfos.get(0);
                            // Issued and closed cards only get the status panel; the claim form is
                            // not bound.
                            if (mCardInfo.isServiceStatusIssued() || mCardInfo.isServiceStatusActivityClose()) {
                                updateIssuedCardViews();
                            } else if (!CollectionUtils.isListEmpty(((PayableCardInfo) mCardInfo).mUnfinishOrderInfos)) {
                                openIssuedCardListActivity();
                            } else {
                                // Builds a zero-fee custom fee tagged GIVE_CARD from the card's
                                // custom config id. submitOrder later sends its id.
                                CustomInfo customInfo = new CustomInfo();
                                customInfo.setCustomConfigId(((PayableCardInfo) mCardInfo).getCustomConfigId());
                                feeInfo = new CustomFeeInfo(customInfo);
                                ((CustomFeeInfo) feeInfo).setActivityType("GIVE_CARD");
                                feeInfo.setRechargeFee(0);
                                bindCardInfo();
                            }
                        } else {
                            // An empty list or a null first card sends the user to the
                            // check-service screen with the same arguments.
                            openCheckServiceActivity();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        hideProgress();
                        // A failed query shows the status panel, and its button retries the query.
                        showCardGiveLayout();
                    }
                });
        subscriptions.add(sub);
    }

    /**
     * Uses versionControlInfo.mContent when it starts with "http". Otherwise it builds a fixed
     * address from the lowercased card type; type ABC gives a page ending protocols_abc.htm.
     */
    private String buildProtocolUrl() {
        if (versionControlInfo == null || TextUtils.isEmpty(versionControlInfo.mContent) || !versionControlInfo.mContent.startsWith("http")) {
            return "https://cdn.example/nextpay/app/protocols_" + mCardInfo.mCardType.toLowerCase() + ".htm";
        }
        return versionControlInfo.mContent;
    }

    /**
     * Called from onActivityCreated with cached info and from onQueryProtocolSuccess, so
     * versionControlInfo must be non-null. Rich text is preferred over the title template.
     */
    private void bindProtocols() {
        protocolsLayout.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(versionControlInfo.mRichText)) {
            ViewUtils.setLinkableText(protocolsTextView, versionControlInfo.mRichText,
                    new ViewUtils.LinkClickListener() {
                        @Override
                        public void onLinkClick(View widget,
                                                String tag) {
                            // Each link in the rich text opens its own tag as the hybrid page URL.
                            NextPayNavigator.openHybrid(CardGiveFragment.this, tag, mCardInfo == null ? "" : mCardInfo.mCardName);
                        }
                    });
        } else if (!TextUtils.isEmpty(versionControlInfo.mTitle)) {
            SpannableString spannableString = new SpannableString(String.format(
                    getString(R.string.nextpay_transfer_out_protocol),
                    versionControlInfo.mTitle));
            // The integer resource splits the text in two. With an index of 7 and a length of 20,
            // characters 0 to 6 are gray and 7 to 19 are blue and clickable.
            int index = getResources().getInteger(R.integer.agreement_span);
            spannableString.setSpan(
                    new ForegroundColorSpan(mAppContext.getResources().getColor(
                            R.color.gray)), 0, index,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(
                    new ForegroundColorSpan(mAppContext.getResources().getColor(R.color.blue)),
                    index, spannableString.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Routes the tap through buttonClickListener with protocolsTextView, so its id picks
            // the protocol branch and the click is tracked.
            spannableString.setSpan(new ClickableSpan() {
                public void onClick(@NonNull View widget) {
                    buttonClickListener.onClick(protocolsTextView);
                }

                public void updateDrawState(@NonNull TextPaint ds) {
                    // Keeps the link color but removes the underline.
                    ds.setColor(ds.linkColor);
                    ds.setUnderlineText(false);
                }
            }, index, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            protocolsTextView.setText(spannableString);
            // Without a LinkMovementMethod the ClickableSpan would not receive taps.
            protocolsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // Runs after the protocol text so the phone setup sees the same versionControlInfo.
        initPhoneVerification();
    }

    private void initSmsCountdown() {
        // Counts down 60000 ms in 1000 ms ticks. The start call comes from the send-code click,
        // and a failed send cancels it.
        smsCountDownTimer = new CountDownTimer(60000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                if (CardGiveFragment.this.isFragmentActive()) {
                    // Integer division turns the remaining milliseconds into whole seconds, e.g.
                    // 59400 ms shows 59.
                    String buttonText = String.format(
                            getString(R.string.sms_retry_time), millisUntilFinished / 1000);
                    setSmsButtonState(false, buttonText);
                }
            }

            @Override
            public void onFinish() {
                if (CardGiveFragment.this.isFragmentActive()) {
                    // When the countdown ends, the send action is enabled again and shows the
                    // retry text.
                    setSmsButtonState(true, getString(R.string.sms_retry));
                }
            }
        };
    }

    private void onQueryProtocolFailed(Integer resultCode) {
        LogUtil.debug("queryAllServiceProtocol onFailure, errorCode:" + resultCode);
        // The retry dialog is shown only while the fragment is alive.
        if (ViewUtil.isFragmentAlive(this)) {
            showQueryFailedDialog();
        }
    }

    private void onQueryProtocolSuccess(VersionControlInfo versionControlInfo) {
        LogUtil.debug("queryAllServiceProtocol onSuccess");
        if (!ViewUtil.isFragmentAlive(this)) {
            return;
        }
        // Stores the result before binding, because bindProtocols and initPhoneVerification both
        // read the field.
        this.versionControlInfo = versionControlInfo;
        bindProtocols();
        if (this.versionControlInfo.mNeedConfirm) {
            // Records the confirmed version id for this card type only when confirmation is
            // required.
            CardUpdateManager.saveConfirmedVersionId(this.mAppContext, mCardInfo.mCardType, this.versionControlInfo.mVersionControlId);
        }
    }

    private static void onPermissionResult(Map result) {
    }

    /**
     * Asks for RECEIVE_SMS with a rationale summary. The SMS receiver registered for code autofill
     * listens for the SMS-received broadcast, which needs this permission.
     */
    private void requestSmsPermission() {
        permissionManager.requestPermissions(new String[] {Manifest.permission.RECEIVE_SMS},
                new String[] {getString(R.string.permission_receive_sms_summary)}, result -> CardGiveFragment.onPermissionResult(result));
    }

    /**
     * Hides every section, leaving only the progress indicator visible during a retried query.
     */
    private void hideCardLayouts() {
        headerLayout.setVisibility(View.GONE);
        giftCardContentLayout.setVisibility(View.GONE);
        issueInfoLayout.setVisibility(View.GONE);
        giveCardTipLayout.setVisibility(View.GONE);
    }

    /**
     * Used by the order callbacks to re-enable the claim button and close the progress dialog
     * together.
     */
    private void enableGiftButtonAndHideProgress() {
        getGiftCardButton.setEnabled(true);
        ViewUtil.dismissDialog(mAlertDialog);
    }

    /**
     * Sends the code request on a new thread with the phone field's text, the card type and the
     * value "1".
     */
    private void requestSmsCode() {
        Observable.fromCallable(new Callable<ServiceResult>() {
            @Override
            public ServiceResult call() {
                CardService cardService = new CardService();
                return cardService.sendSmsCode(mAppContext,
                        phoneInputItem.getContent(), mCardInfo.mCardType, Integer.toString(1));
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<ServiceResult>() {
                    @Override
                    public void onNext(ServiceResult result) {
                        // On success only a toast is shown and the cooldown keeps running. On
                        // failure the server message is shown, the timer is cancelled and the
                        // button is enabled right away.
                        if (result.isSuccess()) {
                            Toast.makeText(mAppContext, R.string.send_sms_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mAppContext, result.message, Toast.LENGTH_SHORT).show();
                            smsCountDownTimer.cancel();
                            setSmsButtonState(true, getString(R.string.sms_retry));
                        }
                    }
                });
    }

    /**
     * Error state: shows the header and the status panel and hides the claim form.
     */
    private void showCardGiveLayout() {
        headerLayout.setVisibility(View.VISIBLE);
        giftCardContentLayout.setVisibility(View.GONE);
        issueInfoLayout.setVisibility(View.GONE);
        giveCardTipLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Back-cancel and the negative button both close the screen. The positive button repeats the
     * version-control query, and its result comes back through the observers.
     */
    private void showQueryFailedDialog() {
        new miuix.appcompat.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_title_default)
                .setMessage(R.string.alert_msg_query_all_service_protocol_failed)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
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
                        viewModel6.queryVersionControl(mCardInfo.mCardType,
                                CardOperation.ISSUE);
                    }
                })
                .create()
                .show();
    }

    /**
     * Explains the verification code when the masked captcha field is tapped. Confirming only
     * closes the dialog.
     */
    private void showSmsHintDialog() {
        new miuix.appcompat.app.AlertDialog.Builder(getActivity())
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
     * Sets the status panel's texts to match the branch that cardIntroButton's click handler takes
     * for the same status.
     */
    private void updateIssuedCardViews() {
        giveCardTipLayout.setVisibility(View.VISIBLE);
        issueInfoLayout.setVisibility(View.GONE);
        headerLayout.setVisibility(View.VISIBLE);
        headerCardBg.loadUrl(mCardInfo.mCardUIInfo != null ? mCardInfo.mCardUIInfo.getBackground() : "", R.drawable.ic_transport_default, R.drawable.ic_transport_default);

        if (mCardInfo.isServiceStatusIssued()) {
            // Only the issued case shows the tip icon and the back-to-list label.
            cardTipIcon.setVisibility(View.VISIBLE);
            cardTipDesc.setText(String.format(getString(R.string.alert_cannot_receive_card), mCardInfo.mCardName));
            cardIntroButton.setText(getString(R.string.card_list_back));
        } else if (mCardInfo.isServiceStatusActivityClose()) {
            cardTipDesc.setText(getString(R.string.alert_event_is_over_des));
            cardIntroButton.setText(getString(R.string.card_more_card_list));
        }
        // The status message always comes from the card, whatever the branch.
        cardTipMsg.setText(mCardInfo.getServiceStatusDesc());
    }

    /**
     * Opens the card list with FLAG_ACTIVITY_CLEAR_TOP and empty extras, then finishes this
     * screen.
     */
    private void openCardListActivity() {
        Bundle args = new Bundle();
        Intent intent = new Intent(mAppContext, CardListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(args);
        startActivity(intent);

        finishActivity();
    }

    /**
     * Passes the current card and a fixed source channel marking that the user came from this
     * page, then finishes.
     */
    private void openIssuedCardListActivity() {
        Bundle args = new Bundle();
        args.putParcelable("card_info", mCardInfo);
        args.putString("extra_source_channel", "from_card_give_page");
        Intent intent = new Intent(mAppContext, IssuedTransCardListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(args);
        startActivity(intent);
        finishActivity();
    }

    /**
     * Forwards this fragment's own arguments unchanged.
     */
    private void openCheckServiceActivity() {
        Intent intent = new Intent(getContext(), CheckServiceActivity.class);
        intent.putExtras(getArguments());
        startActivity(intent);
        finishActivity();
    }

    /**
     * Passes the paid card with action type "giveCard" and the original source channel, then
     * finishes.
     */
    private void openCardIntroActivity() {
        Bundle data = new Bundle();
        Intent intent = new Intent(mAppContext, CardIntroActivity.class);
        data.putParcelable("card_info", mCardInfo);
        data.putString("action_type", "giveCard");
        data.putString("extra_source_channel", sourceChannel);
        intent.putExtras(data);
        startActivity(intent);
        finishActivity();
    }

    /**
     * Fills the captcha field with the code the receiver pulls from an incoming SMS.
     */
    private void registerSmsReceiver() {
        smsReceiver = new SmsCaptchaBroadcastReceiver(new SmsCaptchaBroadcastReceiver.SmsCodeCallback() {
            @Override
            public void onCodeReceived(String smsCode) {
                captchaInputItem.setContent(smsCode);
            }
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        getActivity().registerReceiver(smsReceiver, intentFilter);
    }

    /**
     * Does nothing unless the phone check is required. Clicking the phone field or giving it focus
     * offers the device's own numbers.
     */
    private void initPhoneVerification() {
        if (versionControlInfo != null && versionControlInfo.mNeedPhone) {
            initSmsCountdown();
            phoneInputItem.setInputListeners(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CardGiveFragment.this.loadPhoneNumbers();
                }
            }, new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        CardGiveFragment.this.loadPhoneNumbers();
                    }
                }
            });

            // These params are shared by the send-code click and the mask click.
            OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
            params.putParam("tsm_clickId", "getVerificationCode").
                    putParam("tsm_screenName", "issueCard")
                    .putParam("tsm_numInputType", true);

            int captchaVerifyType = versionControlInfo.mCaptchaVerifyType;
            // Only types 2 and 3 use SMS codes. Any other type hides the captcha, so it is neither
            // checked nor sent with the order.
            if (captchaVerifyType != 2 && captchaVerifyType != 3) {
                captchaInputItem.setVisibility(View.GONE);
            } else {
                phoneInputItem.setOperationHint(getString(R.string.nextpay_door_card_verify_sms_get_code_text));
                phoneInputItem.setOperationClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only emptiness is checked here; the 11-character rule is applied when
                        // the claim button is pressed.
                        if (TextUtils.isEmpty(phoneInputItem.getContent())) {
                            setSmsButtonState(true, getString(R.string.sms_retry));
                            phoneInputItem.setErrorTip(getString(R.string.input_phone_num_tip));
                        } else {
                            // The button is disabled right away, and the countdown starts
                            // alongside the asynchronous request.
                            phoneInputItem.setOperationEnabled(false);
                            requestSmsCode();
                            smsCountDownTimer.start();

                            OneTrackHelper.track("tsm_pageClick", params);
                        }
                    }
                });
                registerSmsReceiver();
                captchaInputItem.setVisibility(View.VISIBLE);
                // The mask's click shows the SMS hint dialog instead of accepting input directly.
                captchaInputItem.showMask();
                captchaInputItem.setMaskClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSmsHintDialog();
                        OneTrackHelper.track("tsm_pageClick", params);
                    }
                });
            }
        }
    }

    /**
     * Applies margins only to the sections currently visible, so it reflects whichever state the
     * last query chose.
     */
    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();

        View rootView = getView();
        if (headerLayout.getVisibility() == View.VISIBLE) {
            ViewUtil.setHorizontalMargin(headerLayout, R.dimen.item_card_margin_horizontal);
        }

        if (giveCardTipLayout.getVisibility() == View.VISIBLE) {
            ViewUtil.setHorizontalMargin(cardIntroButton, R.dimen.button_common_horizontal_margin);
            ViewUtil.setHorizontalMargin(rootView.findViewById(R.id.tip_container),
                    R.dimen.card_recharge_list_item_right_text_margin_start);
        }

        if (issueInfoLayout.getVisibility() == View.VISIBLE) {
            if (getGiftCardButton.getVisibility() == View.VISIBLE) {
                ViewUtil.setHorizontalMargin(getGiftCardButton, R.dimen.button_common_horizontal_margin);
            }
            if (protocolsLayout.getVisibility() == View.VISIBLE) {
                ViewUtil.setHorizontalMargin(protocolsLayout, R.dimen.button_common_horizontal_margin);
            }
        }

        // The card info layout gets the common margin in every state.
        ViewUtil.setHorizontalMargin(rootView.findViewById(R.id.card_info_layout), R.dimen.common_margin_horizontal);
    }
}
