/*
 * Drives an in-app payment screen: it reads the order from the arguments, logs in, loads active
 * cards on a background thread, shows the amounts and the pay card, then verifies the user by
 * fingerprint or a PIN keyboard and requests the payment. Background work reports back as mHandler
 * messages that handleMessage handles. Screen changes for the hosting activity go out as numbered
 * messages through the handler given to setHandler. mStep, set by onNewIntent and updateOrderView,
 * decides what checkAccountLogin does after each resume. handleResult hands the outcome held in
 * mTsmResult to mPaymentResponse once, when the fragment is destroyed.
 */
package com.miui.dalmedor.ui.inapp;

import android.accounts.Account;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.dalmedor.R;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.dalmedor.entity.AddAccountCallback;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.InAppPayResult;
import com.miui.dalmedor.entity.InAppTransData;
import com.miui.dalmedor.entity.MipayCardList;
import com.miui.dalmedor.entity.QrBankCardInfo;
import com.miui.dalmedor.finger.FPIdentityCallback;
import com.miui.dalmedor.model.BankCardModel;
import com.miui.dalmedor.model.BaseResponse;
import com.miui.dalmedor.model.ErrorCode;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.tsmclient.ui.bankcard.UPTsmAddonManager;
import com.miui.tsmclient.ui.bankcard.UpSafeKeyboardManger;
import com.miui.dalmedor.ui.introduction.BankCardIntroActivity;
import com.miui.dalmedor.ui.widget.PasswordEditText;
import com.miui.dalmedor.util.LogUtils;
import com.miui.tsmclientsdk.MiTsmResponseParcelable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import miui.app.Activity;

public class MimeVoFragment extends BaseCardFragment implements InAppHandler {

    private static final String TAG = "MimeVoFragment";

    /**
     * What-codes for mHandler messages sent from background runnables; handleMessage switches on
     * them.
     */
    private static final int MSG_UPDATE_PAY_CARDS = 0x01;
    private static final int MSG_PAY_RESULT = 0x02;

    /**
     * Values of mStep; the login success callback in checkAccountLogin picks its action by them on
     * every resume.
     */
    private static final int STEP_SHOW_ORDER_INFO = 0x00;
    private static final int STEP_SHOW_UP_KEYBOARD = 0x01;
    private static final int STEP_SHOW_RESULT = 0x02;

    /**
     * Request code for opening a card; onActivityResult refreshes the cards only when it returns
     * with RESULT_OK.
     */
    private static final int REQUEST_OPEN_BANKCARD = 0x01;

    private View mLayout;
    private ImageView mBackImageView;
    private TextView mMerchantNameView;
    private TextView mOrderAmountView;
    private TextView mPayAmountView;
    private View mDiscountView;
    private TextView mDiscountAmountView;

    private View mPayMethodView;
    private TextView mPayMethodBankNameView;
    private ImageView mPayMethodChangeCardArrow;

    private AutoResizeFingerView mFingerView;

    private View mPwdView;
    private PasswordEditText mPwdInputView;

    private Handler mActivityHandler;

    private InAppTransData mTransData;
    private BankCardModel mBankCardModel;
    private BaseResponse mTsmResult;
    private MipayCardList mPayCardList;
    private MiTsmResponseParcelable mPaymentResponse;
    /**
     * Set from a NOTIFY_PAY_RESULT intent; while it is null, STEP_SHOW_RESULT does nothing.
     */
    private InAppPayResult mPayResult;
    /**
     * Set by the first handleResult call, so mPaymentResponse is answered from there at most once.
     */
    private boolean mHandleResultFlag;
    /**
     * Set in updateOrderView: true when a pay card is selected; the pay-method click uses it to
     * choose between the card list and opening a new card.
     */
    private boolean isHaveBankCard = false;

    private int mStep = STEP_SHOW_ORDER_INFO;
    private UPTsmAddonManager mUpAddonManager;
    /**
     * Set the first time the no-fingerprint dialog is shown and never cleared here, so that dialog
     * appears once per fragment.
     */
    private boolean isShowNoFingerDialog = false;

    /**
     * Callbacks from the secure keyboard; this class receives only the count of entered digits,
     * never the digits themselves.
     */
    private UpSafeKeyboardManger.SimpleUpKeyboardListener mKeyboardListener = new UpSafeKeyboardManger.SimpleUpKeyboardListener() {

        @Override
        public void onShow() {
            showPinView();
            toggleContainerMarginBottom(true);
        }

        @Override
        public void onHide() {
            // Six entered characters count as a complete PIN, and the response then receives an
            // empty Bundle.
            if (mPwdInputView.getTextSize() == 6) {
                postMessage(10);
                mPaymentResponse.onResult(new Bundle());
            }
            toggleContainerMarginBottom(false);
        }

        @Override
        public void onEditorChanged(int size) {
            // mirror the entered length with placeholder digits
            StringBuilder builder = new StringBuilder(size);
            // Writes one zero per entered digit so the field shows only the length, e.g. size 3
            // gives "000" and size 0 clears the field.
            while (size-- > 0) {
                builder.append(0);
            }
            mPwdInputView.setText(builder.toString());
        }

        @Override
        public void onConfirmClick() {
            Toast.makeText(mContext, R.string.bank_card_input_error_pin, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Fingerprint sensing starts only after the finger view has finished resizing, which is why
     * mFPIdentifyCallback is started from here.
     */
    private ResizeFingerListener mResizeFingerListener = new ResizeFingerListener() {
        @Override
        public void onResizeHeightFinish() {
            postMessage(11);
            mTsmFPManager.start(mFPIdentifyCallback);
        }
    };

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mTransData = InAppTransData.newInstance(getArguments());
            mPaymentResponse = args.getParcelable("key_response");
        }

        mBankCardModel = new BankCardModel();
        mBankCardModel.init(mContext, null);
        // The result starts at code 202, so handleResult reports an error unless a later step sets
        // the code to 0.
        mTsmResult = new BaseResponse(202);
        // The card list is limited to the order's supported card attribute.
        mPayCardList = new MipayCardList(mContext, mTransData.getSupCardAttr());
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.nextpay_inapp_order_fragment, container, false);
        // Posting here requires setHandler to have been called before the view is created.
        postMessage(10);
        initView();
        return mLayout;
    }

    private void initView() {
        mBackImageView = mLayout.findViewById(R.id.nextpay_inapp_container_title_back);
        mMerchantNameView = mLayout.findViewById(R.id.nextpay_inapp_container_merchant_name);
        mOrderAmountView = mLayout.findViewById(R.id.nextpay_inapp_container_order_amount);
        mPayAmountView = mLayout.findViewById(R.id.nextpay_inapp_container_pay_amount);
        mDiscountView = mLayout.findViewById(R.id.nextpay_inapp_container_discount_layout);
        mDiscountAmountView = mLayout.findViewById(R.id.nextpay_inapp_container_discount_amount);
        mPayMethodView = mLayout.findViewById(R.id.nextpay_inapp_container_pay_method);
        mPayMethodBankNameView = mLayout.findViewById(R.id.nextpay_inapp_container_bank_name);
        mPayMethodChangeCardArrow = mLayout.findViewById(R.id.nextpay_inapp_container_change_card_arrow);
        mFingerView = mLayout.findViewById(R.id.nextpay_inapp_container_finger_layout);
        mPwdView = mLayout.findViewById(R.id.nextpay_inapp_container_pwd_layout);
        mPwdInputView = mLayout.findViewById(R.id.nextpay_inapp_container_pwd);

        mBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d("MimeVoFragment back");
                doBackPressed();
            }
        });
        mPayMethodView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a card present, the card list and the order's supported-card attribute go
                // to the activity as message 14; otherwise card opening starts and comes back
                // through onActivityResult.
                if (isHaveBankCard) {
                    Bundle args = new Bundle();
                    args.putParcelable("args_key_cards", mPayCardList);
                    args.putString("ars_key_order_sup_card", mTransData.getSupCardAttr());
                    Message msg = Message.obtain();
                    msg.what = 14;
                    msg.obj = args;
                    postMessage(msg);
                } else {
                    BankCardIntroActivity.startOpenCard(getActivity(), "INAPP", REQUEST_OPEN_BANKCARD);
                }
            }
        });
        mPwdInputView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The PIN keyboard opens only after a pay card has been chosen.
                if (mPayCardList.getInAppPayCard() != null) {
                    showUpKeyboard();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.v("MimeVoFragment onActivityResult");
        if (requestCode == REQUEST_OPEN_BANKCARD && resultCode == Activity.RESULT_OK) {
            // update mPayCardList
            postMessage(10);
            // Fetches the cards again so the newly opened card appears.
            fetchMiPayCards();
        }
    }

    @Override
    protected void handleMessage(Message msg, Activity activity) {
        super.handleMessage(msg, activity);
        switch (msg.what) {
            case MSG_UPDATE_PAY_CARDS:
                // A null obj means no active cards were found; the old list is kept and
                // updateOrderView shows the add-card state.
                if (msg.obj != null) {
                    mPayCardList.setMiPayCards((ArrayList) msg.obj);
                }
                updateOrderView();
                break;
            case MSG_PAY_RESULT:
                mTsmResult.mResultCode = msg.arg1;
                // arg1 0 means success, with the returned InAppTransData in obj. Any other arg1 is
                // a result code, with an optional message in obj, which is turned into error text
                // and shown as a failed result.
                if (msg.arg1 == 0) {
                    Bundle bundle = ((InAppTransData) msg.obj).toBundle();
                    mPaymentResponse.onResult(bundle);
                } else {
                    String extraMsg = msg.obj == null ? "" : (String) msg.obj;
                    mTsmResult.mMsg = ErrorCode.getErrorText(activity, msg.arg1, extraMsg);
                    showResult(false, mTsmResult.mMsg);
                }
                break;
        }
    }

    @Override
    public void doResume() {
        super.doResume();
        // Runs on every resume; the login callback then acts on the current mStep.
        checkAccountLogin();
    }

    @Override
    public void onPause() {
        // Stops fingerprint sensing while paused; it starts again only through
        // mResizeFingerListener after the order view is redrawn.
        mTsmFPManager.stop();
        super.onPause();
    }

    @Override
    public void onStop() {
        postMessage(11);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (mUpAddonManager != null) {
            mUpAddonManager.releaseTsmAddon();
        }
        if (mBankCardModel != null) {
            mBankCardModel.release();
        }
        // Delivers the final outcome to the caller during destruction; the flag inside
        // handleResult makes any repeat call do nothing.
        handleResult();
        super.onDestroy();
    }

    public void onCardSelected(int position) {
        // Selects an existing card by its position in mPayCardList.
        mPayCardList.updatePayCard(position);
    }

    public void onCardSelected(BankCardInfo info) {
        // Adds a card that was not yet in the list and uses it to pay.
        mPayCardList.addPayCard(info);
    }

    @Override
    protected boolean showErrorWhenNFCOff() {
        // no error is shown when NFC is off
        return false;
    }

    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Bundle args = intent.getExtras();
        String actionName = intent.getAction();

        // Every intent with a non-null value replaces the response callback, whatever its action.
        mPaymentResponse = args.getParcelable("key_response");
        // The action sets the next step, which checkAccountLogin acts on at the next resume;
        // unknown actions leave mStep unchanged.
        if ("com.miui.dalmedor.action.REQUEST_INAPP_TRANSACTION".equals(actionName)) {
            mTransData = InAppTransData.newInstance(args);
            mStep = STEP_SHOW_ORDER_INFO;
        } else if ("com.miui.dalmedor.action.REQUEST_PIN".equals(actionName)) {
            LogUtils.v("request pin");
            mStep = STEP_SHOW_UP_KEYBOARD;
            // Resets the result to 202 so that a pending PIN request is reported as not completed
            // if the screen closes now.
            mTsmResult.mResultCode = 202;
        } else if ("com.miui.dalmedor.action.NOTIFY_PAY_RESULT".equals(actionName)) {
            LogUtils.v("notify pay result");
            mStep = STEP_SHOW_RESULT;
            mPayResult = intent.getParcelableExtra("key_result");
            // Records the outcome for handleResult and reports it to the model on a background
            // thread.
            mTsmResult.mResultCode = mPayResult.getResultCode();
            notifyTSMPayResult();
        }
    }

    private void updateOrderView() {
        postMessage(10);
        // Going back to the order step means the next resume redraws the order instead of
        // reopening the keyboard.
        mStep = STEP_SHOW_ORDER_INFO;
        updateOrderInfo();
        if (mPayCardList.getInAppPayCard() == null) {
            isHaveBankCard = false;
            updateEmptyBankCardInfo();
        } else {
            isHaveBankCard = true;
            updateAlreadyBankCardInfo(mPayCardList);
        }
    }

    public void updateOrderInfo() {
        // merchant name
        mMerchantNameView.setText(mTransData.getMerchantName());
        // pay amount
        mPayAmountView.setText(buildPayAmountStr(mContext));
        // The struck-through order amount and the discount row are shown only when the discount is
        // positive; with no discount they keep their layout state.
        if (mTransData.getDiscountAmount() > 0) {
            mOrderAmountView.setText(buildOrderAmountStr(mContext));
            mOrderAmountView.setVisibility(View.VISIBLE);

            // update discount amount
            final ViewGroup.LayoutParams layoutParams = mDiscountView.getLayoutParams();
            // The discount row's height is set to the common item bar height before the row is
            // made visible.
            layoutParams.height = getResources().getDimensionPixelOffset(R.dimen.nextpay_inapp_common_item_bar_height);
            mDiscountView.setLayoutParams(layoutParams);
            mDiscountView.setVisibility(View.VISIBLE);
            mDiscountAmountView.setText(buildDiscountAmountStr(mContext));
        }
    }

    public void updateEmptyBankCardInfo() {
        postMessage(11);
        mFingerView.setVisibility(View.GONE);
        mPayMethodBankNameView.setText(R.string.inapp_add_card);
    }

    public void updateAlreadyBankCardInfo(final MipayCardList cards) {
        // Copies the selected card into the order data that startPay sends.
        mTransData.fillPayCardInfo(cards.getInAppPayCard());
        mPayMethodBankNameView.setText(cards.getPayCardStr(mContext));

        mPwdView.setVisibility(View.GONE);
        mFingerView.setVisibility(View.VISIBLE);
        mPayMethodView.setEnabled(true);
        // Fingerprint starts only if the order accepts this card. Otherwise an orange limit alert
        // replaces the tip and the finger icon is hidden, so fingerprint cannot start a payment.
        if (mTransData.isOrderSupPayCard(cards.getInAppPayCard())) {
            mFingerView.post(new Runnable() {
                @Override
                public void run() {
                    mFingerView.resetLayoutByFodFinger(mResizeFingerListener);
                }
            });
        } else {
            postMessage(11);
            mFingerView.setFingerTips(R.string.inapp_pay_card_limit_alert);
            mFingerView.setFingerTipsColor(getResources().getColor(R.color.nextpay_inapp_text_color_orange, null));
            mFingerView.setFingerIconVisible(View.GONE);
        }
    }

    private float toFloat(long amount) {
        // Converts minor units to a two-decimal value, rounding half up, e.g. 1999 gives 19.99 and
        // 5 gives 0.05; the float result may not be exact.
        return new BigDecimal(amount).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP)
                .floatValue();
    }

    private SpannableStringBuilder buildPayAmountStr(Context context) {
        String realPayAmountStr = context.getString(R.string.inapp_pay_amount, toFloat(mTransData.getPayAmount()));
        String unit = context.getString(R.string.inapp_pay_amount_unit);
        SpannableStringBuilder builder = new SpannableStringBuilder(realPayAmountStr);
        // The span covers only the formatted amount, and SPAN_INCLUSIVE_EXCLUSIVE keeps it from
        // growing over the unit appended after it.
        builder.setSpan(new TextAppearanceSpan(context, R.style.TextAppearance_InApp_PayAmount), 0,
                realPayAmountStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.append(unit);
        return builder;
    }

    private SpannableStringBuilder buildOrderAmountStr(Context context) {
        String orderAmountStr = context.getString(R.string.inapp_order_amount, toFloat(mTransData.getOrderAmount()));
        SpannableStringBuilder out = new SpannableStringBuilder(orderAmountStr);
        // Strikes through the whole original amount so it reads as replaced by the pay amount.
        out.setSpan(new StrikethroughSpan(), 0, orderAmountStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return out;
    }

    private SpannableStringBuilder buildDiscountAmountStr(Context context) {
        String discountStr = context.getString(R.string.inapp_container_discount_amount_format,
                toFloat(mTransData.getDiscountAmount()));
        SpannableStringBuilder builder = new SpannableStringBuilder(discountStr);
        return builder;
    }

    public void checkUpKeyBoardState() {
        // Opens the keyboard if its manager was never created or the PIN view is not showing;
        // otherwise the current keyboard state is left as it is.
        if (mUpAddonManager == null || mPwdView.getVisibility() != View.VISIBLE) {
            showUpKeyboard();
        }
    }

    public void checkAccountLogin() {
        login(new AddAccountCallback((Activity) (getActivity())) {
            @Override
            public void onSuccess(Account account) {
                switch (mStep) {
                case STEP_SHOW_ORDER_INFO:
                    // With no card selected yet, the cards are fetched; the fetch ends in
                    // updateOrderView through MSG_UPDATE_PAY_CARDS.
                    if (mPayCardList.getInAppPayCard() == null) {
                        fetchMiPayCards();
                    } else {
                        updateOrderView();
                    }
                    break;
                case STEP_SHOW_UP_KEYBOARD:
                    checkUpKeyBoardState();
                    break;
                case STEP_SHOW_RESULT:
                    if (mPayResult == null) {
                        return;
                    }
                    // If a retry is allowed, the result message becomes the finger tip, the order
                    // view is redrawn and the PIN is cleared so the user can pay again; otherwise
                    // the final result is shown.
                    if (mPayResult.isOrderAllowedRetry()) {
                        mFingerView.setFingerTips(mPayResult.getResultMsg());
                        mFingerView.setFingerTipsColor(
                                getResources().getColor(R.color.nextpay_inapp_text_color_orange, null));
                        updateOrderView();
                        clearPwdInputText();
                    } else {
                        showResult();
                    }
                    break;
                }
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                // A failed login only posts message 12 to the activity.
                postMessage(12);
            }
        });
    }

    private void fetchMiPayCards() {
        postMessage(10);
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                // The NFC secure-element check chooses which card type the model is asked to list.
                CardInfo info = checkNfcEEStatus() ? new BankCardInfo() : new QrBankCardInfo();
                List<CardInfo> cardBeans = mBankCardModel.getUpdatedCards(info);
                Iterator<CardInfo> iterator = cardBeans.iterator();
                while (iterator.hasNext()) {
                    BankCardInfo cardInfo = (BankCardInfo) iterator.next();
                    // Inactive cards are removed through the iterator, which lets the list change
                    // while it is being walked.
                    if (!cardInfo.isCardActive()) {
                        // don't add unavailable card
                        iterator.remove();
                    }
                }
                // An empty list is sent as null, so handleMessage keeps the old cards.
                mHandler.obtainMessage(MSG_UPDATE_PAY_CARDS, cardBeans.isEmpty() ? null : cardBeans).sendToTarget();
            }
        });
    }

    private void startPay(final int method) {
        postMessage(10);
        // The verify method is stored in the order before the request; the fingerprint path passes
        // 1.
        mTransData.setVerifyMethod(method);
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                BaseResponse response = mBankCardModel.requestInappPay(mPayCardList.getInAppPayCard(), mTransData);
                // Success needs both the success flag and a first data item; in every other case
                // the response code and message go to handleMessage.
                if (response.isSuccess() && response.mDatas[0] != null) {
                    mHandler.obtainMessage(MSG_PAY_RESULT, 0, 0, response.mDatas[0]).sendToTarget();
                } else {
                    int resultCode = response.mResultCode;
                    mHandler.obtainMessage(MSG_PAY_RESULT, resultCode, 0, response.mMsg).sendToTarget();
                }
            }
        });
    }

    private void notifyTSMPayResult() {
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                // Runs on a background thread; the outcome of this call is not used here.
                mBankCardModel.notifyInappPayResult(mPayResult.getResultCode(), mTransData);
            }
        });
    }

    private void showResult() {
        showResult(mPayResult.isPaySucceed(), mPayResult.getResultMsg());
    }

    /**
     * Packs the success flag, the message and the order data, and posts them as message 13 for the
     * activity to show.
     */
    private void showResult(boolean result, String msg) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("step_result_success", result);
        bundle.putString("step_result_msg", msg);
        bundle.putParcelable("step_result_data", mTransData);
        Message message = Message.obtain();
        message.what = 13;

        message.obj = bundle;
        postMessage(message);
    }

    /**
     * Swaps the fingerprint area for the PIN field and disables changing the card while the PIN is
     * entered.
     */
    public void showPinView() {
        postMessage(11);
        mFingerView.setVisibility(View.GONE);
        mPwdView.setVisibility(View.VISIBLE);
        mPayMethodView.setClickable(false);
        mPayMethodChangeCardArrow.setVisibility(View.GONE);
    }

    public void showUpKeyboard() {
        // Without an attached activity, no keyboard is shown.
        if (mActivity == null) {
            return;
        }
        // The manager is created once, reused, and released in onDestroy.
        if (mUpAddonManager == null) {
            mUpAddonManager = new UPTsmAddonManager(mContext);
        }
        // Message 10 is posted only when the addon is not yet initialised, before the keyboard is
        // requested.
        if (!mUpAddonManager.isTsmAddonInit()) {
            postMessage(10);
        }
        mUpAddonManager.showUPKeyboard(mActivity, mKeyboardListener, 0);
    }

    public void clearPwdInputText() {
        // Clears only when the keyboard manager exists; before that there is no entered PIN.
        if (mUpAddonManager != null) {
            mPwdInputView.setText("");
            mUpAddonManager.clearKeyboard();
        }
    }

    private void toggleContainerMarginBottom(boolean showKeyboard) {
        // The cast requires this layout's parent to be a FrameLayout.
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mLayout.getLayoutParams();
        // Animates the bottom margin from its current value to the keyboard height, or to 0, to
        // lift the content above the keyboard; showing waits 200 ms and then runs 250 ms, hiding
        // runs 300 ms.
        ValueAnimator molder = ValueAnimator.ofInt(layoutParams.bottomMargin,
                showKeyboard ? getResources().getDimensionPixelOffset(R.dimen.up_keyboard_height) : 0);
        if (showKeyboard) {
            molder.setStartDelay(200);
            molder.setDuration(250);
        } else {
            molder.setDuration(300);
        }

        molder.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                layoutParams.bottomMargin = (int) animation.getAnimatedValue();
                mLayout.setLayoutParams(layoutParams);
                mLayout.requestLayout();
            }
        });
        molder.start();
    }

    public void handleResult() {
        LogUtils.v("MimeVoFragment handle result: " + mTsmResult.mResultCode);
        if (mHandleResultFlag) {
            return;
        }
        mHandleResultFlag = true;
        // A non-zero code sends onError with error text, and zero sends onResult with the order
        // bundle; with no callback nothing is sent, but the flag stays set.
        if (mTsmResult.mResultCode != 0) {
            if (mPaymentResponse != null) {
                mPaymentResponse.onError(mTsmResult.mResultCode,
                        ErrorCode.getErrorText(mContext, mTsmResult.mResultCode, mTsmResult.mMsg));
            }
        } else {
            if (mPaymentResponse != null) {
                mPaymentResponse.onResult(mTransData.toBundle());
            }
        }
    }

    @Override
    public void setHandler(Handler handler) {
        mActivityHandler = handler;
    }

    @Override
    public void postMessage(int whatMsg) {
        // Both postMessage forms need setHandler to have been called first.
        mActivityHandler.sendEmptyMessage(whatMsg);
    }

    @Override
    public void postMessage(Message msg) {
        mActivityHandler.sendMessage(msg);
    }

    private FPIdentityCallback mFPIdentifyCallback = new FPIdentityCallback() {

        @Override
        public void onError(int errorCode, String errorMsg) {
            // A fingerprint error shows a failed result with the given message.
            showResult(false, errorMsg);
        }

        @Override
        public void onIdentified() {
            // A matched fingerprint starts payment with verify method 1 and records a click event.
            startPay(1);

            SensorsAnalyticManager.SensorsParamsBuilder builder = new SensorsAnalyticManager.SensorsParamsBuilder();
            builder.put("tsm_clickId", "checkFingerprint")
                    .put("tsm_merchant", mTransData.getMerchantName())
                    .put("tsm_screenName", "mipayCounter");
            SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
        }

        @Override
        public void onFailed() {
            // A failed match only updates the tip in orange; sensing is not stopped here.
            mFingerView.setFingerTips(R.string.finger_printer_failed);
            mFingerView.setFingerTipsColor(getResources().getColor(R.color.nextpay_inapp_text_color_orange, null));
        }

        @Override
        public void onNoFingerprint() {
            if (!isShowNoFingerDialog) {
                isShowNoFingerDialog = true;
                showFingerprintAlertDialog();
            }
        }
    };
}
