/*
 * Runs an in-app payment flow inside a dialog-sized container. Once CTAHelper's check is confirmed
 * it shows the card fragment, and later it swaps in order, promotion-choice and result fragments
 * when messages ask for them. Fragments drive the activity by posting message codes to a shared
 * InAppHandler, which also shows or hides a loading or error overlay and finishes or cancels the
 * activity. The MiTsmResponseParcelable from the launch intent is told about a user cancel only
 * when no fragment is attached. Leaving the screen schedules a delayed cancel unless message 18
 * suppresses it once or the security-center permission screen is running.
 */
package com.miui.dalmedor.ui.inapp;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;

import app.mimevo.InAppChooseCardFragment;
import app.mimevo.MimeVoFragment;
import app.mimevo.InAppResultFragment;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CTAHelper;
import com.miui.dalmedor.entity.ConfigurationHelper;
import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.ui.widget.GifAnimationProgressLayout;
import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.tsmclientsdk.MiTsmResponseParcelable;

import java.lang.ref.WeakReference;

public class InAppActivity extends BaseActivity implements ConfigurationHelper.ConfigurationChangeListener {
    private MimeVoFragment cardFragment;
    private View container;
    private CTAHelper ctaHelper;
    private boolean suppressFinish = false;
    private MiTsmResponseParcelable response;
    private InAppChooseCardFragment orderFragment;
    private GifAnimationProgressLayout loadingView;
    private InAppResultFragment resultFragment;
    private InAppChoosePromotionFragment verifyFragment;

    /**
     * Holds the activity through a WeakReference so queued or delayed messages do not keep a
     * finished activity alive; messages that arrive after it is collected are dropped.
     */
    private static class InAppHandler extends Handler {
        private WeakReference<InAppActivity> activityRef;

        public InAppHandler(InAppActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            InAppActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            // Message codes posted by the hosted fragments and by onStop
            switch (msg.what) {
                case 1:
                    Logger.d("InAppActivity finish self");
                    activity.finish();
                    break;
                case 10:
                    activity.showLoadingView();
                    break;
                case 11:
                    activity.hideLoadingView();
                    break;
                case 12:
                    activity.showAddAccountErrorView();
                    break;
                case 13:
                    activity.showResultFragmentView((Bundle) msg.obj);
                    break;
                case 14:
                    activity.showOrderFragmentView((Bundle) msg.obj);
                    break;
                // Both codes cancel; 17 is the delayed message posted from onStop.
                case 15:
                case 17:
                    activity.finishWithCancel();
                    break;
                case 16:
                    activity.showVerifyFragmentView((Bundle) msg.obj);
                    break;
                // Skips only the next delayed cancel in onStop, which clears the flag again after
                // using it.
                case 18:
                    activity.suppressFinish = true;
                    break;
                default:
                    break;
            }
        }
    }

    private InAppHandler handler = new InAppHandler(this);

    /**
     * The CTA outcome either starts the flow or ends the whole task as a cancel.
     */
    private CTAHelper.CTAListener ctaListener = new CTAHelper.CTAListener() {
        @Override
        public void onCTAConfirmed() {
            InAppActivity.this.showCardFragment();
        }

        @Override
        public void onCTACanceled() {
            InAppActivity.this.finishWithCancel();
        }
    };

    /**
     * The error notification (code 202 with the cancel text) is sent only when the fragment
     * manager holds no fragments; with any fragment attached the task is just removed.
     */
    private void finishWithCancel() {
        if (hasBackStackEntries()) {
            finishAndRemoveTask();
            return;
        }
        MiTsmResponseParcelable miTsmResponseParcelable = this.response;
        if (miTsmResponseParcelable != null) {
            miTsmResponseParcelable.notifyError(202, getResources().getString(R.string.inapp_pay_cancelled_by_use));
        }
        finishAndRemoveTask();
    }

    /**
     * Counts every fragment currently added to the fragment manager, not back stack records.
     */
    private boolean hasBackStackEntries() {
        return getSupportFragmentManager().getFragments().size() > 0;
    }

    private void initViews() {
        this.loadingView = (GifAnimationProgressLayout) findViewById(R.id.loading_view);
        this.container = findViewById(R.id.container);
    }

    private void showCardFragment() {
        this.cardFragment = new MimeVoFragment();
        this.cardFragment.setHandler(this.handler);
        addCardFragment();
    }

    /**
     * The retry button calls back into the card fragment, so message 12 must arrive only after
     * showCardFragment has set it.
     */
    private void showAddAccountErrorView() {
        this.loadingView.showError(R.string.alert_msg_add_account_error, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InAppActivity.this.cardFragment.checkAccountLogin();
            }
        });
        this.loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Sizes the overlay to the current container. Before layout, or without a container, the
     * height is 0 and the max-height dimension is used instead.
     */
    private void showLoadingView() {
        View view = this.container;
        int dialogHeight = view == null ? 0 : view.getHeight();
        this.loadingView.getLayoutParams().height = dialogHeight == 0 ? getResources().getDimensionPixelOffset(R.dimen.nextpay_inapp_max_height) : dialogHeight;
        this.loadingView.showLoading();
        this.loadingView.setVisibility(View.VISIBLE);
    }

    private void showOrderFragmentView(Bundle msg) {
        this.orderFragment = new InAppChooseCardFragment();
        this.orderFragment.setArguments(msg);
        ViewUtils.replaceFragmentInContainer(this, R.id.container, this.orderFragment, true, true, false);
    }

    private void showVerifyFragmentView(Bundle msg) {
        this.verifyFragment = new InAppChoosePromotionFragment();
        this.verifyFragment.setArguments(msg);
        ViewUtils.replaceFragmentInContainer(this, R.id.container, this.verifyFragment, true, true, false);
    }

    private void addCardFragment() {
        this.cardFragment.setArguments(getIntent().getExtras());
        ViewUtils.replaceFragment(this, R.id.container, this.cardFragment, false);
    }

    /**
     * The result fragment gets the handler so it can post further codes, such as the one that
     * finishes the activity.
     */
    private void showResultFragmentView(Bundle bundle) {
        this.resultFragment = new InAppResultFragment();
        this.resultFragment.setHandler(this.handler);
        this.resultFragment.setArguments(bundle);
        ViewUtils.replaceFragment(this, R.id.container, this.resultFragment, false);
    }

    private void hideLoadingView() {
        this.loadingView.hideLoading();
        this.loadingView.setVisibility(View.GONE);
    }

    /**
     * The CTA helper gets the first claim, and a result it reports as its own never reaches the
     * fragments. Otherwise each of the card and order fragments that is visible receives it, so
     * both can.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CTAHelper cTAHelper = this.ctaHelper;
        if (cTAHelper != null && cTAHelper.onActivityResult(requestCode, resultCode)) {
            return;
        }
        if (this.cardFragment != null && this.cardFragment.isVisible()) {
            this.cardFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (this.orderFragment != null && this.orderFragment.isVisible()) {
            this.orderFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inapp_order_activity);
        ViewUtils.noOp(this);
        // The extra may be absent, leaving response null; finishWithCancel checks for that.
        this.response = (MiTsmResponseParcelable) getIntent().getParcelableExtra("key_response");
        View contentView = findViewById(android.R.id.content);
        // The root content fills the window in both directions.
        contentView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        contentView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        initViews();
        this.ctaHelper = new CTAHelper(this, this.ctaListener);
        // The flow continues only through ctaListener, which either shows the card fragment or
        // cancels.
        this.ctaHelper.check();
    }

    @Override
    protected void onDestroy() {
        // Drops pending messages, including the delayed cancel from onStop, so none reaches the
        // destroyed activity.
        this.handler.removeCallbacksAndMessages((Object) null);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent goes to the card fragment if one exists, otherwise to the result fragment;
        // only when neither exists is the CTA check run again.
        if (intent != null) {
            MimeVoFragment mimeVoFragment = this.cardFragment;
            if (mimeVoFragment != null) {
                mimeVoFragment.onNewIntent(intent);
                return;
            }
            InAppResultFragment inAppResultFragment = this.resultFragment;
            if (inAppResultFragment != null) {
                inAppResultFragment.setResponseFromIntent(intent);
            } else {
                this.ctaHelper.check();
            }
        }
    }

    /**
     * Reloads the dialog background drawable for both views so resources for the new night mode
     * are applied.
     */
    @Override
    public void onNightModeChanged(int mode) {
        super.onNightModeChanged(mode);
        Resources res = getResources();
        this.container.setBackground(ResourcesCompat.getDrawable(res, R.drawable.nextpay_inapp_dialog_bg, null));
        this.loadingView.setBackground(ResourcesCompat.getDrawable(res, R.drawable.nextpay_inapp_dialog_bg, null));
    }

    @Override
    public void onScreenLayoutChanged() {
        super.onScreenLayoutChanged();
        ViewUtils.setMarginHorizontal(findViewById(R.id.container), R.dimen.common_dialog_margin_horizontal);
        ViewUtils.setMarginHorizontal(findViewById(R.id.loading_view), R.dimen.common_dialog_margin_horizontal);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Intent intent = new Intent("miui.intent.action.SYSTEM_PERMISSION_DECLARE_NEW");
        intent.setPackage("com.miui.securitycenter");
        // A stop caused by the security-center permission declaration screen, when IntentUtils
        // reports it running, must not cancel the payment.
        if (IntentUtils.isActivityRunning(this, intent, "com.miui.dalmedor")) {
            return;
        }
        // The flag spares exactly one stop; otherwise a cancel is posted after 500 ms, which
        // onDestroy removes if it comes first.
        if (this.suppressFinish) {
            this.suppressFinish = false;
        } else {
            this.handler.sendEmptyMessageDelayed(17, 500);
        }
    }
}
