/*
 * Drives the fingerprint prompt shown over the selected card: it reacts to card state events from
 * the shared view model, starts and cancels fingerprint authentication, and shows the matching
 * hint text and animation. State events call showFingerLayer, which arms authentication and a
 * timeout countdown for secure cards. The authentication callbacks update the shared errorCode,
 * remainingAttempts and authSucceeded, which updateFingerHint and the countdown handler read to
 * choose their text. onFinishInflate must run before any event arrives, because it creates the
 * handler, the fingerprint objects and the child views that all other methods use.
 */
package com.miui.dalmedor.quick.nonenfc;

import android.content.Context;
import android.content.res.TypedArray;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import com.airbnb.lottie.LottieAnimationView;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ViewAnimationHelper;
import com.miui.dalmedor.util.ViewUtils;

import fingerprint.FingerprintHelper;

public class SwitchCardFingerLayer extends LinearLayout implements Observer<SwitchCardViewModel.CardStateEvent> {
    private View fingerLayer;
    private FingerprintManager fingerprintManager;
    private LottieAnimationView noticeIcon;
    private TextView noticeText;
    private Animation fadeInAnimation;
    private Animation alphaAnimation;
    private Animation fadeOutAnimation;
    private CancellationSignal cancellationSignal;

    /**
     * Seconds still to show in the timeout text; the countdown displays 10 down to 0, and both
     * startCountdown and cancelCountdown put it back to 10.
     */
    private int countdownSeconds = 10;
    /**
     * Failed fingerprint matches still allowed, counted down by onAuthenticationFailed; any value
     * below 10 makes updateFingerHint show the failure text instead of the plain prompt.
     */
    private int remainingAttempts = 10;
    private Handler handler;
    private FingerAuthListener fingerListener;
    private CountdownListener countdownListener;
    /**
     * Stays 0 until updateFingerHint first runs, so a QR height event before that places the layer
     * at the bare QR height.
     */
    private float fingerOffsetTop;
    private SwitchCardViewModel.CardStateEvent cardState;
    /**
     * Guards against starting a second authenticate call while one is running; it is cleared on
     * start and set again on error, success or cancel.
     */
    private boolean canAuthenticate = true;
    /**
     * Last framework error code from onAuthenticationError, or 0 when there is none; when
     * non-zero, updateFingerHint shows errorMessage.
     */
    private int errorCode = 0;
    private String errorMessage = "";
    private FingerprintHelper fingerAvailability;
    /**
     * True only until the first DEFAULT_CARD_CHANGED event is handled, so only that first event
     * passes idle=true and defers listening through the retry message.
     */
    private boolean firstCardChange = true;
    /**
     * Set after a successful match and cleared by startCountdown; the countdown uses it to pick
     * the trade timeout text over the verify-finger text.
     */
    private boolean authSucceeded;
    private FingerAuthCallback authCallback = new FingerAuthCallback();

    public SwitchCardFingerLayer(Context context) {
        this(context, null);
    }

    public SwitchCardFingerLayer(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchCardFingerLayer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SwitchCardFingerLayer(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Reads the two padding flags from the styled attributes before applyPadding runs, because
        // applyPadding uses them to pick which bar heights to add.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PaddingBarFrameLayout, defStyleAttr, defStyleRes);
        paddingActionBar = typedArray.getBoolean(R.styleable.PaddingBarFrameLayout_paddingActionBar, false);
        paddingStatusBar = typedArray.getBoolean(R.styleable.PaddingBarFrameLayout_paddingStatusBar, false);
        typedArray.recycle();
        applyPadding();
    }

    /**
     * Picks the hint: true shows the card prompt; false clears the layer animation and shows the
     * error message, then the failure text once any attempt has failed, else the verify prompt.
     */
    private void updateFingerHint(boolean authenticated) {
        fingerOffsetTop = getContext().getResources().getDimension(R.dimen.trade_alert_finger_view_offset_top);
        if (authenticated) {
            showFingerPrompt();
        } else {
            fingerLayer.clearAnimation();
            if (errorCode != 0) {
                showNotice(errorMessage, true);
            } else if (remainingAttempts < 10) {
                showNotice(getResources().getString(R.string.finger_printer_failed), true);
            } else {
                showNotice(getResources().getString(R.string.verify_finger), true);
            }
        }
    }

    private boolean paddingActionBar;
    private boolean paddingStatusBar;
    /**
     * Adds status bar and action bar heights to the existing top padding, so it must run only
     * once; a second call would add the heights again.
     */
    private void applyPadding() {
        int mStatusBarHeight = ViewUtils.getStatusBarHeight(getContext());
        int mActionBarSize = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        try {
            TypedValue tv = new TypedValue();
            // get android native actionBarSize
            if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                mActionBarSize = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        } catch (Exception e) {
            Logger.e("get android action bar size failed.", e);
        }

        // A height of 0 or less from the system lookup falls back to the app's own status bar
        // dimension.
        if (mStatusBarHeight <= 0) {
            // fall back to the local status bar height
            mStatusBarHeight = getResources().getDimensionPixelSize(R.dimen.status_bar_height);
        }

        // Example: top padding 8, status bar 60, action bar 144 with both flags set gives 8 + 60 +
        // 144 = 212; with neither flag set it stays 8.
        int padding = getPaddingTop()
                + (paddingStatusBar ? mStatusBarHeight : 0)
                + (paddingActionBar ? mActionBarSize : 0);
        setPadding(getPaddingLeft(), padding, getPaddingRight(), getPaddingBottom());
    }

    /**
     * finger=true plays the fingerprint Lottie animation and false plays the swipe animation; the
     * text is set in both cases.
     */
    private void showNotice(String notice, boolean finger) {
        if (finger) {
            ViewAnimationHelper.playLottie(noticeIcon, getResources().getString(R.string.lottie_finger_anim_json), null);
        } else {
            ViewAnimationHelper.playLottie(noticeIcon, "swipe_lottie_anim.json", null);
        }
        noticeText.setText(notice);
    }

    /**
     * Starts a fingerprint authentication for the current card, but only when fingerprint auth is
     * available, the app is in the foreground and no authentication is already running.
     */
    private void startFingerListening(boolean idle) {
        Logger.d("start finger listener");
        if (!fingerAvailability.isFingerprintAvailable()) {
                Logger.w("finger auth unavailable");
            return;
        }
        // Rather than authenticating now, it posts message 1 to retry in 200 ms; the retry passes
        // idle=false, so it repeats every 200 ms only while the app stays in the background.
        if (idle || !IntentUtils.isAppForeground(getContext())) {
            Logger.d("app is not running in foreground, so post starting finger listener");
            scheduleFingerRetry();
            return;
        }
        // The signal is kept across calls and dropped only by stopFingerListening, so a cancel
        // always targets the running request.
        if (cancellationSignal == null) {
            cancellationSignal = new CancellationSignal();
        }

        CardInfo card = cardState.cardInfo;
        // canAuthenticate is cleared before the call so a retry message or a repeat event cannot
        // start a second request; a missing cardInfo leaves the flag set.
        if (canAuthenticate && card != null) {
            canAuthenticate = false;
            Logger.d("start authentication");
            fingerprintManager.authenticate(null, cancellationSignal,
                    1, authCallback, null);
        }
    }

    /**
     * Shows the verify prompt and replaces any pending retry with a single message 1, so repeated
     * calls never stack retries.
     */
    private void scheduleFingerRetry() {
        errorCode = 0;
        showNotice(getResources().getString(R.string.verify_finger), true);
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 200L);
    }

    /**
     * Arms the timeout: the first tick (message 2) comes 60 s later, then one tick per second, so
     * onFinish fires about 71 s after the start.
     */
    private void startCountdown() {
        countdownSeconds = 10;
        authSucceeded = false;
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2,
                60000L);
    }

    /**
     * Cancels the running request and allows a new one; with no signal it does nothing and leaves
     * canAuthenticate unchanged.
     */
    private void stopFingerListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            canAuthenticate = true;
            cancellationSignal = null;
        }
    }

    private void cancelCountdown() {
        countdownSeconds = 10;
        handler.removeMessages(2);
    }

    /**
     * Reads cardState, so it needs an event to have arrived first; the countdown handler and the
     * fingerprint callbacks call it too.
     */
    private boolean isCardSecure() {
        return cardState.cardInfo.isSecure();
    }

    private void showFingerPrompt() {
        if (isCardSecure()) {
            showNotice(getResources().getString(R.string.verify_finger), true);
        } else {
            showNotice(getResources().getString(R.string.tap_reader), false);
        }
        noticeText.startAnimation(fadeInAnimation);
    }

    /**
     * For a secure card it resets the error and attempt count, starts listening (idle defers the
     * start), arms the countdown and shows the prompt; any other card stops listening and shows
     * the tap-reader prompt.
     */
    private void showFingerLayer(boolean firstUsed) {
        fingerLayer.setVisibility(View.VISIBLE);
        fingerLayer.startAnimation(alphaAnimation);

        if (isCardSecure()) {
            errorCode = 0;
            remainingAttempts = 10;
            startFingerListening(firstUsed);
            startCountdown();
            updateFingerHint(false);
            // The accessibility announcement waits 500 ms so it reads the text set by
            // updateFingerHint rather than the text shown before.
            noticeText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    noticeText.announceForAccessibility(noticeText.getText());
                }
            }, 500);
        } else {
            stopFingerListening();
            showFingerPrompt();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling the request and clearing every pending retry and tick message keeps them from
        // running against a detached view.
        stopFingerListening();
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The handler is created here on the main thread, so retry and countdown messages run on
        // the UI thread.
        handler = new FingerHandler();
        fingerprintManager = (FingerprintManager) getContext().getApplicationContext().getSystemService(Context.FINGERPRINT_SERVICE);
        fingerAvailability = new FingerprintHelper(getContext());
        fingerLayer = findViewById(R.id.finger_layer);
        noticeIcon = findViewById(R.id.notice_icon);
        noticeText = findViewById(R.id.notice_text);

        fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        // A plain fade from 0 to 1 over 1000 ms, run each time the layer is shown again.
        alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(1000);
        errorCode = 0;
        remainingAttempts = 10;
        noticeText.postDelayed(new Runnable() {
            @Override
            public void run() {
                noticeText.announceForAccessibility(noticeText.getText());
            }
        }, 500);
    }

    public void setCountdownListener(CountdownListener listener) {
        countdownListener = listener;
    }

    public void setFingerAuthenticationListener(FingerAuthListener listener) {
        fingerListener = listener;
    }

    @Override
    public void onChanged(@Nullable SwitchCardViewModel.CardStateEvent state) {
        if (state == null) {
            return;
        }
        this.cardState = state;

        // Each event replaces cardState first, so isCardSecure and the handlers see the latest
        // card.
        switch (state.state) {
            case DEFAULT_CARD_CHANGED:
                fingerLayer.setY(state.cardPositionY);
                noticeIcon.setVisibility(View.VISIBLE);
                // firstCardChange is read before it is cleared, so only the first card change
                // defers listening.
                showFingerLayer(firstCardChange);
                firstCardChange = false;
                authSucceeded = false;
                break;
            case CARD_LIST_POPPED_UP:
                // Hiding the layer for the card list also cancels authentication and the
                // countdown, so no timeout text or callbacks arrive while it is gone.
                stopFingerListening();
                cancelCountdown();
                fingerLayer.setVisibility(View.GONE);
                break;
            case QR_CODE_VIEW_HEIGHT_CHANGED:
                noticeIcon.setVisibility(View.GONE);
                noticeText.setText(R.string.only_qr_pay_notice);
                // Moves the layer below the QR code: example qrHeight 600 and offset 40 gives y =
                // 640.
                float y = state.qrHeight + fingerOffsetTop;
                ViewAnimationHelper.translateY(fingerLayer, y);
                break;
            case AUTHENTICATION_SUCCEEDED:
                break;
            case RECEIVED_HCI_EVENT:
                noticeText.setVisibility(View.INVISIBLE);
                cancelCountdown();
                break;
            // With no break, DO_BACK_PRESSED falls through into the QR_TRADE_TIMEOUT handling, so
            // the layer is hidden and then at once repositioned, shown and restarted.
            case DO_BACK_PRESSED:
                fingerLayer.setVisibility(GONE);
            case QR_TRADE_TIMEOUT:
                // Places the layer at the event's positionY plus the trade alert top margin
                // dimension.
                fingerLayer.setY(state.positionY + getResources().getDimension(R.dimen.trade_alert_finger_view_layout_margin_top));
                fingerLayer.setVisibility(View.VISIBLE);
                fingerLayer.startAnimation(alphaAnimation);
                errorCode = 0;
                remainingAttempts = 10;
                startFingerListening(firstCardChange);
                updateFingerHint(false);
                break;
        }
    }

    public interface FingerAuthListener {
        void onFingerAuthenticated();
    }

    public interface CountdownListener {
        void onCountdownTick(String needTip);

        void onFinish();
    }

    /**
     * Message 1 retries startFingerListening; message 2 is one countdown tick that posts the next
     * tick 1 s later.
     */
    private class FingerHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    startFingerListening(false);
                    break;
                case 2:
                    // Ticks show countdownSeconds 10 down to 0, eleven values, and the next
                    // message, when the counter is -1, calls onFinish and stops posting.
                    if (countdownSeconds >= 0) {

                        String needTip;
                        // The tip string is a format pattern; String.format fills in the remaining
                        // seconds.
                        if (isCardSecure() && authSucceeded) {
                            needTip = getResources().getString(R.string.switch_card_trade_timeout_tip);
                        } else {
                            if (isCardSecure()) {
                                needTip = getResources().getString(R.string.switch_card_verify_finger_timeout_tip);
                            } else {
                                needTip = getResources().getString(R.string.switch_card_non_verify_finger_timeout_tip);
                            }
                        }
                        String countdownTime = String.format(needTip, countdownSeconds);
                        // A secure card with no usable fingerprint sends the text to the countdown
                        // listener; otherwise it goes into noticeText and is announced.
                        if (isCardSecure() && !fingerAvailability.isFingerprintAvailable()) {
                            if (countdownListener != null) {
                                countdownListener.onCountdownTick(countdownTime);
                            }
                        } else {
                            noticeText.setText(countdownTime);
                            noticeText.announceForAccessibility(noticeText.getText());
                        }
                        countdownSeconds--;
                        handler.sendEmptyMessageDelayed(2,
                                1000);
                    } else {
                        if (countdownListener != null) {
                            countdownListener.onFinish();
                        }
                    }
                    break;
            }
        }
    }

    private class FingerAuthCallback extends FingerprintManager.AuthenticationCallback {

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            // Every error clears canAuthenticate so a later call can start a new request.
            Logger.w("onAuthenticationError: errorCode = " + errMsgId + ", errString = " + errString
                    + "isCanceledSelf = " + canAuthenticate);
            errorCode = errMsgId;
            errorMessage = errString.toString();
            canAuthenticate = true;
            // Cancel and lockout stop the countdown; other errors restart the full 60 s delay.
            if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED &&
                    errorCode != FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                startCountdown();
            } else {
                cancelCountdown();
            }
            // errorCode is non-zero here, so the hint shows errString.
            updateFingerHint(false);
        }

        @Override
        public void onAuthenticationFailed() {
            Logger.d("onAuthenticationFailed");
            // Example: the first failed match leaves 9, so the hint switches to the failure text;
            // on the eleventh the count reaches -1 and the method returns without restarting the
            // countdown or the hint.
            remainingAttempts--;
            if (remainingAttempts < 0) {
                Logger.w("Fingerprint verification has exceeded the maximum number of times");
                return;
            }
            startCountdown();
            updateFingerHint(false);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            Logger.d("onAuthenticationSucceeded");
            canAuthenticate = true;
            remainingAttempts = 10;
            // startCountdown clears authSucceeded, so the flag has to be set after it or the
            // countdown would show the verify timeout text.
            startCountdown();
            authSucceeded = true;
            updateFingerHint(true);

            // The listener is told after the hint has switched to the card prompt.
            if (fingerListener != null) {
                fingerListener.onFingerAuthenticated();
            }
        }
    }
}
