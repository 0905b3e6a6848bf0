/*
 * Drives an in-app checkout screen. It shows the order, the chosen card and its promotions, checks
 * the payer by fingerprint or by a secure PIN keyboard, and reports the outcome back to the
 * caller. Card lists and promotions are loaded on a background task, passed to the UI thread
 * through uiHandler, and drawn by refreshPayInfo and refreshOrderView. The step field is set by
 * onNewIntent and refreshPayInfo and decides what onAccountAdded does after each account check.
 * Messages with numeric ids go to the host's handler, which setHandler must supply before the view
 * is created.
 */
package app.mimevo;

import android.accounts.Account;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.InAppPayResult;
import com.miui.dalmedor.entity.InAppPromotionData;
import com.miui.dalmedor.entity.InAppTransData;
import com.miui.dalmedor.entity.MiPayPromotionList;
import com.miui.dalmedor.entity.MipayCardList;
import com.miui.dalmedor.entity.QrBankCardInfo;
import com.miui.dalmedor.model.BankCardModel;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.presenter.BankCardPresenter;
import com.miui.tsmclient.presenter.TsmResultView;
import com.miui.dalmedor.ui.AccountAddCallbackImpl;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.ui.inapp.AutoResizeFingerView;
import com.miui.dalmedor.ui.introduction.BankCardIntroActivity;
import com.miui.dalmedor.ui.widget.PasswordEditText;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ResourceUtils;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.tsmclient.util.EnvironmentConfig;
import com.miui.tsmclientsdk.MiTsmResponseParcelable;
import com.unionpay.tsmservice.mi.result.QueryPromotionResult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.bankcard2.UnionPayKeyboardHelper;
import app.bankcard2.UnionPayTsmManager;

import fingerprint.FingerprintCallback;
import fingerprint.FingerprintHelper;
import gartaza.GartazaHelper;
import tracking.OneTrackHelper;
import mvp.BasePresenter;

import miuix.appcompat.app.AppCompatActivity;

/**
 * Implements TsmResultView, which supplies the onRealNameResult and showResultError callbacks.
 * Implements AccountAddListener, so the check started in checkAccountLogin ends in onAccountAdded
 * or onAccountAddFailed.
 */
public class MimeVoFragment extends BaseCardFragment implements TsmResultView,
        AccountAddCallbackImpl.AccountAddListener {
    /** view **/
    private View rootView;
    private ImageView backIcon;
    private TextView merchantName;
    private TextView orderAmount;
    private TextView payAmount;
    private View payMethodLayout;
    private TextView bankName;
    private TextView bankDescribe;
    private AutoResizeFingerView fingerView;
    private View pwdLayout;
    private TextView pwdTitle;
    private PasswordEditText pwdEditText;
    private TextView payTitle;
    private ImageView cardArrow;
    private Button fingerprintButton;
    private TextView orderAmountTitle;
    private View orderDiscountLayout;
    private TextView orderDiscountAmount;
    private TextView orderDiscountAmountTitle;
    private View discountLayout;
    private TextView discountNum;
    private TextView discountAmount;
    private ImageView discountArrow;

    /** data **/
    private InAppTransData transData;//订单数据
    /**
     * The caller's callback, taken from the arguments or from each new intent. It is set to null
     * as soon as it is answered or handed to the host, so this fragment answers any one callback
     * at most once.
     */
    private MiTsmResponseParcelable responseParcelable;//intent传输的ResponseParcelable
    private MiPayPromotionList promotionList; // 当前卡对应的promotion列表
    /**
     * Keyed by card mAid. It is built on a background thread in fetchPromotionList, replaced whole
     * and never changed after that, and read on the UI thread in refreshOrderView.
     */
    private volatile Map<String, MiPayPromotionList> promotionMap = new HashMap<>(); // 卡对应的promotion列表map
    private MipayCardList cardList;//卡片列表
    private InAppPayResult payResult; //支付结果
    /**
     * Holds the code and message that onDestroy sends to the caller if the response is still
     * pending. It starts at PIN_RETRY_STATUS and is overwritten by new intents, results and
     * errors.
     */
    private ServiceResult errorInfo;

    /** presenter **/
    private BankCardModel paymentModel;
    /**
     * Made in createPresenter and shared by onPostCreate, startPay and the coupon queries in
     * fetchPromotionList.
     */
    private BankCardPresenter payPresenter;

    private GartazaHelper cardHelper;

    /**
     * The host's handler, supplied through setHandler. Every numbered message from this fragment
     * goes here, including the one sent in createContentView, so it must be set before the view is
     * created.
     */
    private Handler handler;
    /** Card-list results come back here from the background and reach handleFragmentMessage. */
    private final Handler uiHandler = new FragmentHandler();
    private FingerprintHelper fingerprintHelper;

    /**
     * 0 shows the order, 1 waits for a PIN and 2 handles a pay result. onAccountAdded branches on
     * it after each account check.
     */
    private int step = 0;
    /**
     * Default code held in errorInfo until a result or error arrives. It is restored whenever a
     * PIN is requested.
     */
    private static final int PIN_RETRY_STATUS = 202;

    @Override
    protected boolean isHorizontalMarginEnabled() {
        return false;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false. animateKeyboard later casts its layout
        // params to FrameLayout params, so the parent must be a FrameLayout.
        rootView = inflater.inflate(R.layout.nextpay_inapp_order_fragment, container, false);
        // Message 10 goes to the host handler before any view is bound, which only works because
        // handler was already set.
        sendDelayedMessage(10);
        // bindViews looks up every view inside rootView, so it must follow the inflate.
        bindViews();
        return rootView;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        fingerprintHelper = new FingerprintHelper(mAppContext);
        cardHelper = new GartazaHelper(this);
        Bundle args = getArguments();
        transData = InAppTransData.newInstance(args);
        if (args != null) {
            responseParcelable = args.getParcelable("key_response");
            boolean standardMode = args.getBoolean("isStandardMode");
            // payPresenter is only assigned in createPresenter, so this line relies on that method
            // having run before onPostCreate.
            payPresenter.setStandardMode(standardMode);
        }
        paymentModel = new BankCardModel();
        paymentModel.attach(mAppContext, null);
        // If the page closes before any result or error comes in, onDestroy reports this retry
        // status.
        errorInfo = new ServiceResult(PIN_RETRY_STATUS); // 初始化错误信息;
        // The card list is built for the order's supported-card attribute, the same value that
        // showCardSupport and the tracking below compare with "00", "01" and "02".
        cardList = new MipayCardList(mAppContext, transData.getSupCardAttr());
        UnionPayTsmManager.getInstance(mAppContext).postInit(null);

        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        // A credit card counts as usable when the attribute is "00" or "02", which matches
        // showCardSupport showing the credit text for "02". "01" and any other value report false.
        eventParams.putParam("tsm_screenName", "mipayCounter")
                .putParam("tsm_merchant", transData.getMerchantName())
                .putParam("tsm_merchantNo", transData.getMerchantId())
                .putParam("tsm_creditCardUseable",
                        "00".equals(transData.getSupCardAttr()) ||
                                "02".equals(transData.getSupCardAttr()));
        OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
    }

    @Override
    protected BasePresenter createPresenter() {
        // Created once and reused, so repeated calls return the same presenter that the pay and
        // coupon calls use.
        if (payPresenter == null) {
            payPresenter = new BankCardPresenter();
        }
        return payPresenter;
    }

    @Override
    public void onDestroy() {
        // A card counts as bound when the current card list holds at least one card.
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_screenName", "mipayCounter")
                .putParam("tsm_isBindedCard",
                        cardList != null && cardList.getCardList() != null && cardList.getCardList().size() > 0);
        OneTrackHelper.track("tsm_pageFinish", eventParams);

        cardHelper.release();
        UnionPayTsmManager.getInstance(mAppContext).releaseService();
        if (paymentModel != null) {
            paymentModel.release();
        }
        // This is only reached when no result went out, because attachResponse and sendStepResult
        // null the field. For example, closing before any result reports PIN_RETRY_STATUS 202 with
        // its message from ErrorMessages.
        if (responseParcelable != null) {
            Logger.d("MimeVoFragment on destroy, transaction 、pin or notification callback, code: " + errorInfo.code);
            responseParcelable.notifyError(errorInfo.code, ErrorMessages.getErrorMessage(mAppContext, errorInfo.code, errorInfo.message));
            responseParcelable = null;
        }
        super.onDestroy();
    }

    /**
     * Hands the bundle to the caller and drops the reference, so a second attach or the error in
     * onDestroy does nothing for the same request.
     */
    private void attachResponse(Bundle result) {
        if (responseParcelable != null) {
            responseParcelable.notifyResult(result);
            responseParcelable = null;
        }
    }

    /**
     * Called after each passing account check, and checkAccountLogin runs on every resume, so this
     * decides how the screen is restored each time it returns.
     */
    @Override
    public void onAccountAdded(Account account) {
        switch (step) {
            case 0:
                // With a pay card already chosen, only the views are redrawn. Otherwise the cards
                // are fetched, and the page is redrawn when the list arrives as message 1.
                if(hasPayCard()) {  //如果当前已有绑卡，不需要跳到addcard流程
                    refreshPayInfo();
                } else {
                    fetchMiPayCards();
                }
                break;
            case 1:
                // Step 1 opens the PIN keyboard unless the PIN row is already showing, so a resume
                // does not open a second dialog.
                showPinDialogIfHidden();
                break;
            case 2:
                if (payResult != null) {
                    // A retryable failure keeps the page open: the result text is shown in orange,
                    // refreshPayInfo resets step to 0, and the PIN entry is cleared. Any other
                    // result is sent to the host as a finished payment. With no payResult, nothing
                    // happens.
                    if (payResult.isOrderAllowedRetry()) {
                        fingerView.setFingerTips(payResult.getResultMsg());
                        fingerView.setFingerTipsColor(R.color.nextpay_inapp_text_color_orange);
                        refreshPayInfo();
                        clearPin();
                    } else {
                        finishPayResult();
                    }
                }
                break;
        }
    }

    @Override
    public void onAccountAddFailed(int code, String error) {
        sendDelayedMessage(12);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.i("MimeVoFragment onActivityResult");
        // Request code 1 is the one BankCardIntroActivity is launched with from the pay-method
        // row, so a successful return reloads the cards. Every result, whatever its code, is still
        // passed on to cardHelper.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            sendDelayedMessage(10);
            fetchMiPayCards();
        }
        cardHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNightModeChanged(int mode) {
        super.onNightModeChanged(mode);
        // Colors are reloaded for the new mode. Without a context, the views keep their old
        // colors.
        Context context = getContext();
        if (context == null) {
            return;
        }
        backIcon.setImageResource(ResourceUtils.getThemeAttrResourceId(context, android.R.attr.homeAsUpIndicator));
        Resources resources = getResources();
        merchantName.setTextColor(resources.getColor(R.color.nextpay_inapp_text_color_gray));
        orderAmount.setTextColor(resources.getColor(R.color.nextpay_inapp_text_color_black));
        payAmount.setTextColor(resources.getColor(R.color.nextpay_inapp_text_color_black));
        // The pay amount is rebuilt rather than recolored, because its color and size come from a
        // TextAppearanceSpan resolved against mActivity when the text is built.
        payAmount.setText(payAmountText(mActivity));
        bankName.setTextColor(resources.getColor(R.color.nextpay_inapp_text_color_black));
        bankDescribe.setTextColor(resources.getColor(R.color.nextpay_inapp_text_color_gray));
        pwdTitle.setTextColor(resources.getColor(R.color.nextpay_inapp_text_color_gray));
        orderAmountTitle.setTextColor(resources.getColor(R.color.nextpay_inapp_item_title_text_color));
        orderDiscountAmountTitle.setTextColor(resources.getColor(R.color.nextpay_inapp_item_title_text_color));
        payTitle.setTextColor(resources.getColor(R.color.nextpay_inapp_item_title_text_color));
        discountArrow.setImageResource(miuix.preference.R.drawable.miuix_appcompat_arrow_right);
        cardArrow.setImageResource(miuix.preference.R.drawable.miuix_appcompat_arrow_right);
        fingerView.resetTipsColor();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The account is checked on every resume, and a passing check calls onAccountAdded, which
        // redraws or resumes the current step.
        checkAccountLogin();
        if (!EnvironmentConfig.isSupportNfc()) {
            sendDelayedMessage(18);
        }
    }

    @Override
    public void onPause() {
        // Fingerprint listening stops while the page is paused. bindPayCard starts it again
        // through fingerprintListener.
        fingerprintHelper.stopListening();
        super.onPause();
    }

    @Override
    public void onStop() {
        sendDelayedMessage(11);
        super.onStop();
    }

    /**
     * Each intent replaces the caller's response. A transaction request restarts at the order, a
     * PIN request hides the PIN row and clears the entry, and a pay result is stored and resolved
     * on a background task. Any other action only swaps the response.
     */
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // The extras carry parcelables of this app's classes, so the class loader has to be set
        // before getExtras unparcels them.
        intent.setExtrasClassLoader(this.getClass().getClassLoader());
        Bundle bundle = intent.getExtras();
        String action = intent.getAction();
        responseParcelable = bundle.getParcelable("key_response");
        if ("com.miui.dalmedor.action.REQUEST_INAPP_TRANSACTION".equals(action)) { // 请求交易
            Logger.i("request inapp transaction");
            transData = InAppTransData.newInstance(bundle);
            step = 0;
        } else if ("com.miui.dalmedor.action.REQUEST_PIN".equals(action)) { //输入pin码状态
            Logger.i("request pin");
            step = 1;
            // Reset so that closing during PIN entry reports the retry status, not the code of an
            // earlier attempt.
            errorInfo.code = PIN_RETRY_STATUS;
            // With the row hidden, showPinDialogIfHidden, reached through onAccountAdded on the
            // next resume, opens the keyboard again.
            pwdLayout.setVisibility(View.GONE);
            clearPin();
            if(transData != null) {
                transData.update(bundle);
            }
        } else if ("com.miui.dalmedor.action.NOTIFY_PAY_RESULT".equals(action)) { //刷新支付结果
            Logger.i("notify pay result");
            step = 2;
            payResult = intent.getParcelableExtra("key_result");
            // The code is stored first, so onDestroy reports it if the page closes before the
            // result is handled.
            errorInfo.code = payResult.getResultCode();
            submitPayResult();
        }
    }

    /**
     * Runs the lookup off the UI thread through submitTask. It reads payResult and transData when
     * the task runs, not when it is submitted.
     */
    private void submitPayResult() {
        submitTask(new Runnable() {
            @Override
            public void run() {
                paymentModel.getPayResultByCode(payResult.getResultCode(), transData);
            }
        });
    }

    /**
     * @param result 透传bundle
     */
    private void putPaymentCode(Bundle result) {
        // Nothing is added without a bundle or an order.
        if (result == null || transData == null) {
            return;
        }
        // The auth info is derived from the order's ICC data and is passed to the caller under
        // inapp_payment_code.
        result.putString("inapp_payment_code", UnionPayTsmManager.getInstance(mAppContext).getAuthInfo(transData.getIccData()));
    }

    /**
     * Through sendPayResult, success becomes step code 0 and failure becomes -1.
     */
    private void finishPayResult() {
        sendPayResult(payResult.isPaySucceed(), payResult.getResultMsg());
    }

    private void sendPayResult(boolean success, String msg) {
        sendStepResult(success, success ? 0 : -1, msg);
    }

    /**
     * Packs the outcome, the order, the pay result and the caller's response into message 13 for
     * the host. It clears responseParcelable, so the host now owns the response and onDestroy will
     * not report this request again.
     */
    private void sendStepResult(boolean success, int resultCode, String msg) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("step_result_success", success);
        bundle.putInt("step_result_error_code", resultCode);
        bundle.putString("step_result_msg", msg);
        bundle.putParcelable("step_result_data", transData);
        bundle.putParcelable("key_response", responseParcelable);
        responseParcelable = null;
        bundle.putParcelable("key_result", payResult);
        Message msgResult = Message.obtain();
        msgResult.what = 13;
        msgResult.obj = bundle;
        sendMessage(msgResult);
    }

    /**
     * Sets step back to 0 and redraws the order. It then either binds the chosen card, which leads
     * to fingerprint listening, or shows which card type the order accepts.
     */
    private void refreshPayInfo() {
        sendDelayedMessage(10);
        step = 0;
        refreshOrderView();
        if (hasPayCard()) {
            bindPayCard(cardList);
        } else {
            showCardSupport();
        }
    }

    /**
     * Verify method 1 comes from a fingerprint success and 2 from a completed PIN. The payment
     * uses whatever card cardList has chosen at that moment.
     */
    private void startPay(int paymentMethod) {
        transData.setVerifyMethod(paymentMethod);
        payPresenter.startPay(transData, cardList.getInAppPayCard());
    }

    /**
     * Loads cards in the background. NFC devices query BankCardInfo cards and others query
     * QrBankCardInfo. Inactive cards are dropped, promotions are queried for the rest, and the
     * list goes to handleFragmentMessage as message 1.
     */
    private void fetchMiPayCards() {
        Logger.d("MimeVoFragment fetchMiPayCards");
        sendDelayedMessage(10);
        submitTask(new Runnable() {
            @Override
            public void run() {
                List<CardInfo> cardInfoList = paymentModel.getCardsInGroup(
                        EnvironmentConfig.isSupportNfc() ? new BankCardInfo() : new QrBankCardInfo());
                Iterator<CardInfo> iterator = cardInfoList.iterator();
                while(iterator.hasNext()) {
                    // Each entry is cast to BankCardInfo, so the model must return that type, or a
                    // subclass, for both query kinds.
                    BankCardInfo cardInfo = (BankCardInfo) iterator.next();
                    if (!cardInfo.isCardActive()) {
                        iterator.remove();
                    }
                }
                fetchPromotionList(cardInfoList);
                // An empty list is sent as null, which makes handleFragmentMessage keep the
                // previous cards and only redraw.
                uiHandler.obtainMessage(1, cardInfoList.isEmpty() ? null : cardInfoList).sendToTarget();
            }
        });
    }

    /**
     * Runs on the background thread inside fetchMiPayCards and makes one coupon query per card. It
     * maps each card's mAid to its available promotions. A card whose query gives no bundle, no
     * result or an empty string gets no entry.
     */
    private void fetchPromotionList(List<CardInfo> cardInfoList) {
        // Replaced by an empty map first, here and in cardList, so promotions of removed cards do
        // not survive the early returns below.
        promotionMap = new HashMap<>();
        cardList.setPromotionListMap(promotionMap);
        if (cardInfoList == null || cardInfoList.isEmpty()) {
            Logger.d("MimeVoFragment fetchPromotionList cardInfo is empty");
            return;
        }
        Logger.d("MimeVoFragment fetchPromotionList cardInfoList size:" + cardInfoList.size());
        // Coupons are only queried with the order's query id. Without it, every card is left
        // without promotions.
        if (TextUtils.isEmpty(transData.getQueryId())) {
            Logger.d("MimeVoFragment fetchPromotionList queryId is empty");
            return;
        }
        Logger.d("MimeVoFragment fetchPromotionList");
        // Filled in a local map and published only when complete, so refreshOrderView never sees a
        // half-built map.
        Map<String, MiPayPromotionList> promotions = new HashMap<>();
        for (CardInfo cardInfo : cardInfoList) {
            Bundle promotionBundle = payPresenter.queryCoupons(transData, cardInfo);
            Logger.d("MimeVoFragment fetchPromotionList bundle：" + promotionBundle);
            if (promotionBundle == null) {
                Logger.d("MimeVoFragment fetchPromotionList bundle is null");
                continue;
            }
            QueryPromotionResult promotionResult = promotionBundle.getParcelable("result");
            if (promotionResult == null) {
                Logger.d("MimeVoFragment fetchPromotionList queryPromotionResult is null");
                continue;
            }
            String promotionInfo = promotionResult.getPromotions();
            if (TextUtils.isEmpty(promotionInfo)) {
                Logger.d("MimeVoFragment fetchPromotionList promotions is empty");
                continue;
            }
            // Gson reads the promotions string as a JSON array of InAppPromotionData. The
            // ArrayList type token is also what makes the cast below hold.
            List<InAppPromotionData> inAppPromotionDataList = new Gson().fromJson(promotionInfo,
                    new TypeToken<ArrayList<InAppPromotionData>>() {}.getType());
            // Only promotions that report themselves available are kept. A card whose list ends up
            // empty still gets an entry, which hasPromotions treats as having no promotion.
            Iterator<InAppPromotionData> iterator = inAppPromotionDataList.iterator();
            while(iterator.hasNext()) {
                InAppPromotionData promotionData = iterator.next();
                if (!promotionData.isPromotionAvailable()) {
                    iterator.remove();
                }
            }

            MiPayPromotionList promotionList = new MiPayPromotionList();
            promotionList.setPromotionList((ArrayList<InAppPromotionData>) inAppPromotionDataList);
            promotions.put(cardInfo.mAid, promotionList);
        }
        promotionMap = promotions;
        // 设置卡对应的promotion列表map
        cardList.setPromotionListMap(promotions);
    }

    /**
     * Decides between binding a card and the add-card path, here and in the click handlers.
     */
    private boolean hasPayCard() {
        return cardList.getInAppPayCard() != null;
    }

    /**
     * Amounts are in cents. A zero or negative discount hides the discount row.
     */
    private boolean hasDiscount() {
        return transData.getDiscountAmount() > 0;
    }

    /**
     * True only for a non-empty list. The list already holds only available promotions, filtered
     * in fetchPromotionList.
     */
    private boolean hasPromotions() {
        return promotionList != null &&
                promotionList.getPromotionList() != null &&
                promotionList.getPromotionList().size() > 0; // 查询优惠券的时候会查询当前可用的，promotionList本身就是可用的
    }

    /**
     * Divides by 100, rounding half up to two places, then narrows to float for the format
     * strings. For example, 1999 cents gives 19.99 and 5 cents gives 0.05.
     */
    private float centsToYuan(long cents) {
        return new BigDecimal(cents).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * Animates rootView's bottom margin from its current value. When showing, it moves to the
     * keyboard height plus its title height after 200 ms, over 250 ms. When hiding, it moves back
     * to 0 over 300 ms.
     */
    private void animateKeyboard(final boolean show) {
        // A detached fragment cannot read its resources, so the animation is skipped.
        if (!isAdded()) {
            return;
        }
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        int start = layoutParams.bottomMargin;
        int target = show ? getResources().getDimensionPixelOffset(R.dimen.up_keyboard_height) +
                getResources().getDimensionPixelOffset(R.dimen.up_keyboard_title_height) : 0;
        ValueAnimator valueAnimator = ValueAnimator.ofInt(start, target);
        if (show) {
            valueAnimator.setStartDelay(200);
            valueAnimator.setDuration(250);
        } else {
            valueAnimator.setDuration(300);
        }
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the margin back and requests a layout, pushing the content
                // above the keyboard.
                layoutParams.bottomMargin = (Integer) animation.getAnimatedValue();
                rootView.setLayoutParams(layoutParams);
                rootView.requestLayout();
            }
        });
        valueAnimator.start();
    }

    /**
     * Only changes the chosen card in cardList. No view is redrawn here.
     */
    public void updatePayCard(int index) {
        cardList.updatePayCard(index);
    }

    public void addPayCard(BankCardInfo cardInfo) {
        cardList.addPayCard(cardInfo);
    }

    /**
     * Marks the request as a success, so onDestroy would report 0. Action type 2 also gets the
     * payment code, and then the bundle goes to the caller.
     */
    @Override
    public void onRealNameResult(Bundle result) {
        Logger.d("MimeVoFragment pay successfully");
        errorInfo.code = 0;
        if (transData != null && transData.getActionType() == 2){
            putPaymentCode(result);
        }
        attachResponse(result);
    }

    /**
     * 把分转成元显示
     */
    private SpannableStringBuilder orderAmountText(Context context) {
        // The order amount in cents is shown in yuan. For example, 12345 is formatted as 123.45.
        String orderAmountText = context.getString(R.string.inapp_order_amount,
                centsToYuan(transData.getOrderAmount()));
        return new SpannableStringBuilder(orderAmountText);
    }

    /**
     * 把分转成元显示
     */
    private SpannableStringBuilder discountAmountText(Context context) {
        String discountAmountText = context.getString(R.string.inapp_container_discount_amount_format,
                centsToYuan(transData.getDiscountAmount()));
        return new SpannableStringBuilder(discountAmountText);
    }

    private SpannableStringBuilder payAmountText(ContextThemeWrapper context) {
        // With promotions, the real pay amount of the chosen promotion replaces the order's pay
        // amount. Both values are in cents.
        long paymentAmount = hasPromotions() ? promotionList.getPromotion().getRealPayAmount() : transData.getPayAmount();
        String payAmountAlone = context.getString(R.string.inapp_pay_amount, centsToYuan(paymentAmount));
        String unit = context.getString(R.string.inapp_pay_amount_unit);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(payAmountAlone);
        // Only the amount gets the pay-amount style. The span is exclusive at its end, so the unit
        // appended afterwards keeps the view's own style.
        spannableStringBuilder.setSpan(
                new TextAppearanceSpan(context, R.style.TextAppearance_InApp_PayAmount),
                0, payAmountAlone.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(unit);
        return spannableStringBuilder;
    }

    private SpannableStringBuilder promotionText(Context context) {
        String promotionText = promotionList.getPromotion().getPromotionTitle();
        String promotionAmount = null;
        // The reduction is appended only when it is non-zero, after six spaces. For example, 500
        // cents off shows the title, then 5.00 in the promotion format.
        if (promotionList.getPromotion().getPromotionAmount() != 0) {
            // 减免
            promotionAmount = context.getString(R.string.inapp_promotion_amount,
                    centsToYuan(promotionList.getPromotion().getPromotionAmount()));
        }
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(promotionText);
        if (!TextUtils.isEmpty(promotionAmount)) {
            spannableStringBuilder.append("      ").append(promotionAmount);
        }
        return spannableStringBuilder;
    }

    @Override
    public void showResultError(int error, String msg) {
        Logger.d("MimeVoFragment pay failed errorCode:" + error + " errorMsg:" + msg);
        // The code and message are kept in errorInfo, and the failure goes to the host as a step
        // result with the same code, together with the caller's response.
        errorInfo.code = error;
        errorInfo.message = msg;
        sendStepResult(false, error, msg);
    }

    public void sendMessage(Message message) {
        handler.sendMessage(message);
    }

    /**
     * Posts an empty message carrying only the id to the host handler, with no delay.
     */
    public void sendDelayedMessage(int messageId) {
        handler.sendEmptyMessage(messageId);
    }

    @Override
    protected void handleFragmentMessage(Message msg, FragmentActivity fragmentActivity) {
        super.handleFragmentMessage(msg, fragmentActivity);
        if (msg.what == 1) {
            if (msg.obj != null) {
                cardList.setMiPayCards((ArrayList) msg.obj);
            }
            refreshPayInfo();
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Each call builds a new callback bound to this fragment, so the outcome comes back through
     * onAccountAdded or onAccountAddFailed.
     */
    public void checkAccountLogin() {
        Logger.d("MimeVoFragment checkAccountLogin");
        Logger.d("MimeVoFragment mStep = " + step);
        AccountAddCallbackImpl accountCheckCallback = new AccountAddCallbackImpl(mActivity, this);
        requireAccount(accountCheckCallback);
    }

    /**
     * Handles the secure PIN keyboard opened by showPinDialog. Showing it switches to the PIN row
     * and lifts the layout. Each edit mirrors the digit count, and hiding it continues the flow
     * once six digits are in.
     */
    private UnionPayKeyboardHelper.EmptyKeyboardListener keyboardListener = new UnionPayKeyboardHelper.EmptyKeyboardListener() {
        @Override
        public void onHide() {
            // Events that arrive after the fragment is gone are ignored, so no view or response is
            // touched.
            if (!isFragmentActive()) {
                return;
            }
            Logger.d("safe key board hide");
            // 输入满 6 位 PIN 后继续
            if (pwdEditText.getTextSize() == 6) {
                Logger.d("safe key board input completely");
                sendDelayedMessage(10);
                Bundle result = new Bundle();
                // With no order, the action type counts as 0. Type 0 answers the caller with an
                // empty bundle, type 1 answers with the payment code, and type 2 starts a PIN
                // payment. Other types do nothing.
                switch (transData == null ? 0 : transData.getActionType()) {
                    case 0:
                        attachResponse(result);
                        break;
                    case 2:
                        startPay(2);
                        break;
                    case 1:
                        putPaymentCode(result);
                        attachResponse(result);
                        break;
                }
            }
            // The layout drops back whether or not the PIN was complete.
            animateKeyboard(false);
        }

        @Override
        public void onEditorChanged(int size) {
            // Only a digit count reaches this listener, so the field shows that many zeros as
            // placeholders. For example, a size of 3 shows "000".
            StringBuilder pinStart = new StringBuilder(size);
            while(size-- > 0) {
                pinStart.append(0);
            }
            pwdEditText.setText(pinStart.toString());
        }

        @Override
        public void onConfirmClick() {
            Toast.makeText(mAppContext, R.string.bank_card_input_error_pin, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onShow() {
            showPinInput();
            animateKeyboard(true);
        }
    };

    public void showPinDialog() {
        // The dialog needs an activity to host it, so nothing opens without one.
        AppCompatActivity activity = mActivity;
        if (activity == null) {
            return;
        }
        // If the TSM service is not connected yet, message 10 is sent first. The dialog is
        // requested asynchronously in both cases.
        if (!UnionPayTsmManager.getInstance(mAppContext).isConnected()) {
            sendDelayedMessage(10);
        }
        UnionPayTsmManager.getInstance(mAppContext).showAuthDialogAsync(activity, keyboardListener, 0);
    }

    public void showPinDialogIfHidden() {
        if (pwdLayout.getVisibility() != View.VISIBLE) {
            showPinDialog();
        }
    }

    /**
     * Swaps the fingerprint area for the PIN row and makes the card and promotion rows
     * unclickable, so neither can change while a PIN is being typed.
     */
    public void showPinInput() {
        sendDelayedMessage(11);
        fingerView.setVisibility(View.GONE);
        pwdLayout.setVisibility(View.VISIBLE);
        payMethodLayout.setClickable(false);
        cardArrow.setVisibility(View.GONE);
        discountLayout.setClickable(false);
        discountArrow.setVisibility(View.GONE);
    }

    /**
     * Empties the field and releases the keyboard dialog, so the next showPinDialog starts from
     * nothing.
     */
    public void clearPin() {
        pwdEditText.setText("");
        UnionPayTsmManager.getInstance(mAppContext).releaseAuthDialog();
    }

    /**
     * 根据当前支付卡刷新支付方式区域
     *
     * @param miPayCardList 卡片列表
     */
    public void bindPayCard(MipayCardList miPayCardList) {
        // The chosen card's details are copied into the order before any payment starts.
        transData.fillPayCardInfo(miPayCardList.getInAppPayCard());
        bankName.setText(miPayCardList.getPayCardStr(mActivity));
        pwdLayout.setVisibility(View.GONE);
        fingerView.setVisibility(View.VISIBLE);
        bankDescribe.setVisibility(View.GONE);
        payMethodLayout.setClickable(true);
        cardArrow.setVisibility(View.VISIBLE);
        discountLayout.setClickable(true);
        discountArrow.setVisibility(View.VISIBLE);
        // Fingerprint is offered only when the order accepts this card. Otherwise an orange limit
        // tip replaces the icon, and listening never starts.
        if (transData.isOrderSupPayCard(miPayCardList.getInAppPayCard())) {
            // Posted to fingerView's queue, so adjustPosition runs after the visibility change
            // above has been applied. Its callback, fingerprintListener, then starts listening.
            fingerView.post(new Runnable() {
                @Override
                public void run() {
                    fingerView.adjustPosition(fingerprintListener);
                }
            });
        } else {
            sendDelayedMessage(11);
            fingerView.setFingerTips(R.string.inapp_pay_card_limit_alert);
            fingerView.setFingerTipsColor(R.color.nextpay_inapp_text_color_orange);
            fingerView.setFingerIconVisible(View.GONE);
        }
    }

    /**
     * Without a card, fingerprint is hidden and the accepted card type is named. "01" uses the
     * debit string, "02" the credit string, and any other value shows no text.
     */
    public void showCardSupport() {
        sendDelayedMessage(11);
        fingerView.setVisibility(View.GONE);
        if ("01".equals(transData.getSupCardAttr())) {
            bankDescribe.setVisibility(View.VISIBLE);
            bankDescribe.setText(getString(R.string.inapp_pay_card_support_format, getString(R.string.bank_card_type_debit)));
        } else if ("02".equals(transData.getSupCardAttr())) {
            bankDescribe.setVisibility(View.VISIBLE);
            bankDescribe.setText(getString(R.string.inapp_pay_card_support_format, getString(R.string.bank_card_type_credit)));
        } else {
            bankDescribe.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the merchant, the amounts, the discount and the promotions from transData and from
     * the chosen card's entry in promotionMap.
     */
    public void refreshOrderView() {
        merchantName.setText(transData.getMerchantName());
        orderAmount.setText(orderAmountText(mActivity));
        // The promotion lookup has to come before hasPromotions and payAmountText, which both read
        // promotionList. Without a chosen card, promotionList keeps its previous value.
        if (hasPayCard()) {
            // 已有绑卡
            promotionList = promotionMap.get(cardList.getInAppPayCard().mAid);
        }
        if (hasDiscount()) {
            // 有单笔折扣时显示折扣金额
            final ViewGroup.LayoutParams lp = orderDiscountLayout.getLayoutParams();
            // The discount row's height is set from a dimension each time before the row is shown.
            lp.height = getResources().getDimensionPixelOffset(R.dimen.nextpay_inapp_common_item_bar_height);
            orderDiscountLayout.setLayoutParams(lp);
            orderDiscountLayout.setVisibility(View.VISIBLE);
            orderDiscountAmount.setText(discountAmountText(mActivity));
        } else {
            orderDiscountLayout.setVisibility(View.GONE);
        }
        // The id of the promotion from getPromotion is written into the order, and startPay sends
        // that order, so the payment carries this promotion.
        if (hasPromotions()) {
            // 有可用的优惠时显示优惠及数量
            transData.setPromotionValue(promotionList.getPromotion().getPromotionId());
            discountLayout.setVisibility(View.VISIBLE);
            discountAmount.setText(promotionText(mActivity));
            int promotionListSize = promotionList.getPromotionList().size();
            // The count is the number of available promotions for the chosen card.
            discountNum.setText(getString(R.string.inapp_promotion_format, promotionListSize));
        } else {
            discountLayout.setVisibility(View.GONE);
        }
        payAmount.setText(payAmountText(mActivity));
    }


    /**
     * Looks up the views and wires the clicks. The back, card and promotion rows become numbered
     * messages for the host, while the PIN field and the fingerprint button act here.
     */
    private void bindViews() {
        payTitle = rootView.findViewById(R.id.inapp_pay_title);
        backIcon = rootView.findViewById(R.id.nextpay_inapp_container_title_back);
        merchantName = rootView.findViewById(R.id.nextpay_inapp_container_merchant_name);
        orderAmount = rootView.findViewById(R.id.nextpay_inapp_container_order_amount);
        orderAmountTitle = rootView.findViewById(R.id.nextpay_inapp_container_order_amount_title);
        payAmount = rootView.findViewById(R.id.nextpay_inapp_container_pay_amount);
        orderDiscountLayout = rootView.findViewById(R.id.nextpay_inapp_container_order_discount_layout);
        orderDiscountAmount = rootView.findViewById(R.id.nextpay_inapp_container_order_discount_amount);
        orderDiscountAmountTitle = rootView.findViewById(R.id.nextpay_inapp_container_order_discount_amount_title);
        discountLayout = rootView.findViewById(R.id.nextpay_inapp_container_discount_layout);
        discountNum = rootView.findViewById(R.id.nextpay_inapp_container_discount_num);
        discountAmount = rootView.findViewById(R.id.nextpay_inapp_container_discount_amount);
        discountArrow = rootView.findViewById(R.id.nextpay_inapp_container_change_discount_arrow);
        payMethodLayout = rootView.findViewById(R.id.nextpay_inapp_container_pay_method);
        bankName = rootView.findViewById(R.id.nextpay_inapp_container_bank_name);
        bankDescribe = rootView.findViewById(R.id.nextpay_inapp_container_bank_describe);
        cardArrow = rootView.findViewById(R.id.nextpay_inapp_container_change_card_arrow);
        fingerView = rootView.findViewById(R.id.nextpay_inapp_container_finger_layout);
        pwdLayout = rootView.findViewById(R.id.nextpay_inapp_container_pwd_layout);
        pwdTitle = rootView.findViewById(R.id.nextpay_inapp_container_pwd_title);
        pwdEditText = rootView.findViewById(R.id.nextpay_inapp_container_pwd);

        // 以下bind views事件交互
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("MimeVoFragment back");
                Message message = Message.obtain();
                message.what = 17;
                // Message 17 has no payload, so the host alone decides how to leave.
                sendMessage(message);
            }
        });

        payMethodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a card, the host gets message 14 with the card list and the accepted card
                // attribute, so another card can be chosen. Without one, an add-card check runs
                // and then opens BankCardIntroActivity with request code 1, which onActivityResult
                // answers by reloading cards.
                if (hasPayCard()) {
                    Bundle args = new Bundle();
                    args.putParcelable("args_key_cards", cardList);
                    args.putString("ars_key_order_sup_card", transData.getSupCardAttr());
                    Message message = Message.obtain();
                    message.what = 14;
                    message.obj = args;
                    sendMessage(message);
                } else {
                    sendDelayedMessage(18);
                    cardHelper.checkBeforeRecharge(new GartazaHelper.BaseGartazaCallback(cardHelper) {
                        @Override
                        public void onSuccess() {
                            sendDelayedMessage(18);
                            BankCardIntroActivity.launch(getActivity(), "INAPP", 1);
                        }
                    });
                }
            }
        });

        discountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // The row is only visible when hasPromotions found a list, so the list sent here
                // is the one drawn in refreshOrderView.
                args.putParcelable("args_key_promotions", promotionList);
                Message message = Message.obtain();
                message.what = 16;
                message.obj = args;
                sendMessage(message);
            }
        });

        pwdEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The PIN keyboard opens only once a pay card is chosen.
                if (hasPayCard()) {
                    showPinDialog();
                }
            }
        });

        fingerprintButton = rootView.findViewById(R.id.btn_fingerprint);
        fingerprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDelayedMessage(18);
                final Intent intent = new Intent();
                // Opens the system fingerprint settings screen by explicit class name. The button
                // that does this is shown by onUnavailable.
                intent.setClassName("com.android.settings",
                        "com.android.settings.NewFingerprintActivity");
                startActivity(intent);
            }
        });
    }


    /**
     * Called by fingerView after adjustPosition. It shows the fingerprint area, hides the settings
     * button and starts listening with fingerprintCallback.
     */
    private FingerViewCallback fingerprintListener = new FingerViewCallback() {
        @Override
        public void onComplete() {
            sendDelayedMessage(11);
            fingerView.setVisibility(View.VISIBLE);
            fingerprintButton.setVisibility(View.GONE);
            fingerprintHelper.startListening(fingerprintCallback);
        }
    };

    /**
     * An error ends the step as a failed payment. A failed match only shows an orange tip, so the
     * user can try again. A match pays with verify method 1, and unavailability swaps the
     * fingerprint area for the settings button.
     */
    private FingerprintCallback fingerprintCallback = new FingerprintCallback() {
        @Override
        public void onError(int errMsgId, String errString) {
            String msg = getFingerprintErrorMsg(errMsgId, errString);
            sendPayResult(false, msg);
        }

        @Override
        public void onFailed() {
            fingerView.setFingerTips(R.string.finger_printer_failed);
            fingerView.setFingerTipsColor(R.color.nextpay_inapp_text_color_orange);
        }

        @Override
        public void onSucceeded() {
            sendDelayedMessage(10);
            // Payment starts before tracking. The promotion title stays empty when there is no
            // list or no chosen promotion.
            startPay(1);

            String promotionTitle = "";
            if (promotionList != null) {
                InAppPromotionData promotion = promotionList.getPromotion();
                if (promotion != null) {
                    promotionTitle = promotion.getPromotionTitle();
                }
            }

            OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
            eventParams.putParam("tsm_clickId", "checkFingerprint")
                    .putParam("tsm_merchant", transData.getMerchantName())
                    .putParam("tsm_merchantNo", transData.getMerchantId())
                    .putParam("tsm_mipayTag", promotionTitle)
                    .putParam("tsm_screenName", "mipayCounter");
            OneTrackHelper.track("tsm_pageClick", eventParams);
        }

        @Override
        public void onUnavailable() {
            fingerView.setVisibility(View.GONE);
            fingerprintButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Error id 7 is shown with the inapp_fp_verify_lockout string. Every other id keeps the text
     * given by the fingerprint service.
     */
    private String getFingerprintErrorMsg(int errMsgId, String errString) {
        switch (errMsgId) {
            case 7:
                return getResources().getString(R.string.inapp_fp_verify_lockout);
            default:
                return errString;
        }
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // After the base update, the fingerprint button gets its own horizontal margin from
        // button_common_horizontal_margin.
        ViewUtils.setMarginHorizontal(fingerprintButton, R.dimen.button_common_horizontal_margin);
    }
}
