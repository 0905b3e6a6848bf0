/*
 * Runs the quick card-switch screen. It shows a privacy confirmation through CTAHelper, then turns
 * the launching intent into a SwitchCardPageMode and installs a SwitchCardFragment variant chosen
 * by device type. onCreate sets up the error layout, lock-screen display, blur and the helper.
 * onResume runs the confirmation check until a content fragment exists, and the listener then
 * builds the page, on global devices only after an account is found. switchCardMode is shared with
 * the fragment, re-sent on restore and on each new intent, and saved across recreation, while a
 * missing account or an unsupported mode is shown in the error layout.
 */
package com.miui.dalmedor.ui.quick;

import app.card.CardBlurManager;
import app.card.SwitchCardFragment;
import app.cardcache.CacheLoaderFragment;

import tracking.AnalyticsTracker;
import tracking.OneTrackHelper;

import account.AccountManagerHelper;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.AddAccountCallback;
import com.miui.dalmedor.entity.CTAHelper;
import com.miui.dalmedor.ui.BaseActivity;
import com.miui.dalmedor.ui.SwitchCardBaseFragment;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.DateUtils;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.DisplayUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.OrientationManager;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.VersionChannel;
import com.miui.dalmedor.util.ViewUtils;

import responsive.ResponsiveConfig;

import java.util.HashMap;
import java.util.Map;

public class DoubleClickActivity extends BaseActivity {
    private LinearLayout errorLayout;
    private TextView errorDescription;
    private Button retryButton;
    private SwitchCardPageMode switchCardMode;
    private AccountManagerHelper accountManager;
    private SwitchCardBaseFragment contentFragment;
    private CTAHelper ctaHelper;
    private boolean hasAccount = false;
    /**
     * Parity of the account name's numeric suffix, passed to the fragment as even_for_account.
     */
    private boolean evenForAccount = false;
    /**
     * Holds the content fragment's onBackPressed result; once true, later back presses take the
     * default path.
     */
    private boolean handledBack;
    /**
     * Set by onNewIntent and cleared in onResume only while no content fragment exists. While it
     * is set, cancelling the CTA prompt does not finish the activity.
     */
    private boolean newIntentPending = false;

    /**
     * Receives the outcome of ctaHelper.check(), which onResume runs while no content fragment is
     * installed.
     */
    private CTAHelper.CTAListener ctaListener = new CTAHelper.CTAListener() {
        @Override
        public void onCTACanceled() {
            if (newIntentPending) {
                return;
            }
            finish();
        }

        @Override
        public void onCTAConfirmed() {
            // Global devices need a signed-in account first. Without one, checkLoginStatus leaves
            // the login error visible and the page is not built.
            if (DeviceUtils.isGlobalDevice()) {
                checkLoginStatus();
                if (isLoggedIn()) {
                    setupCardPage();
                }
                return;
            }
            setupCardPage();
        }
    };

    /**
     * Acts only while signed out. accountManager is created by checkLoginStatus, the same call
     * that shows this button with the login text.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!isLoggedIn()) {
                requestAddAccount();
            }
        }
    };

    private boolean isLoggedIn() {
        return this.hasAccount;
    }

    /**
     * A new AccountManagerHelper is created on each call. An account counts only if it has a
     * non-null name; otherwise the error layout switches to the login prompt and hasAccount
     * becomes false.
     */
    private void checkLoginStatus() {
        this.accountManager = new AccountManagerHelper();
        Account account = this.accountManager.getAccount(getApplicationContext());
        if (account != null && account.name != null) {
            this.hasAccount = true;
            this.evenForAccount = isEvenAccount(account);
            return;
        }
        this.errorLayout.setVisibility(View.VISIBLE);
        this.errorDescription.setText(R.string.no_login);
        this.retryButton.setText(R.string.immedialety_login);
        this.hasAccount = false;
    }

    private void attachTipView() {
        CardBlurManager.getInstance().applyCardBlur(this, getWindow().getDecorView());
    }

    private void attachTipIfSupported() {
        if (DeviceUtils.isNormalAndHighUltraDevice()) {
            CardBlurManager.getInstance().animateEnter(this, getWindow().getDecorView());
        }
    }

    /**
     * handleIntent reads aid and auto_finish. setupCardPage passes all extras, tsm_channel
     * included, into the content fragment's arguments.
     */
    public static Intent createIntent(Context context, String aid, String tsmChannel, boolean autoFinish) {
        Intent intent = new Intent(context, DoubleClickActivity.class);
        intent.putExtra("aid", aid);
        intent.putExtra("auto_finish", autoFinish);
        intent.putExtra("tsm_channel", tsmChannel);
        return intent;
    }

    private boolean isEvenAccount(Account account) {
        // Integer.valueOf throws NumberFormatException when this suffix is not a decimal integer.
        // Example: a suffix of 4 gives true and 7 gives false.
        int i = Integer.valueOf(DateUtils.getSuffix(account.name, 1)).intValue();
        return i % 2 == 0;
    }

    private void requestAddAccount() {
        this.accountManager.addAccount(this, new AccountFinishCallback(this));
    }

    /**
     * Fills switchCardMode from an intent, creating the mode first if needed. A URI with the
     * swiping prefix overrides event source, card group and aid, but event source type and auto
     * finish still come from the extras.
     */
    private void handleIntent(Intent intent) {
        if (this.switchCardMode == null) {
            this.switchCardMode = new SwitchCardPageMode();
        }
        if (intent != null) {
            // Defaults are auto finish true and card group -1 when an extra is absent.
            boolean autoFinish = intent.getBooleanExtra("auto_finish", true);
            String eventSource = intent.getStringExtra("event_source");
            String eventSourceType = intent.getStringExtra("event_source_type");
            String aid = intent.getStringExtra("aid");
            int cardGroupId = intent.getIntExtra("card_group_id", -1);
            Uri uri = intent.getData();
            if (uri != null && uri.toString().startsWith("https://wallet.example/swiping")) {
                eventSource = uri.getQueryParameter("event_source");
                try {
                    // A missing or non-numeric card_group_id makes parseInt throw, which falls
                    // back to -1.
                    cardGroupId = Integer.parseInt(uri.getQueryParameter("card_group_id"));
                } catch (NumberFormatException e) {
                    cardGroupId = -1;
                }
                aid = uri.getQueryParameter("aid");
                Logger.debug("intent uri: " + uri.getQuery());
            }
            Logger.info("event_source: " + eventSource + " , card_group_id: " + cardGroupId);

            // For key_rf_on, if the mode's current event source is anything but none, the mode
            // keeps its values and no event is tracked.
            if ("key_rf_on".equals(eventSource)) {
                if (!TextUtils.equals(switchCardMode.getEventSource(), "none")) {
                    restoreCardMode();
                    return;
                }
            } else if ("double_click_power".equals(eventSource)) {
                // Records that the double-press power key has been used.
                PreferenceUtils.putBoolean(getApplicationContext(), "key_has_set_double_press_power_key", true);
            }
            switchCardMode.setEventSource(eventSource);
            switchCardMode.setEventSourceType(eventSourceType);
            switchCardMode.setCardGroupId(cardGroupId);
            switchCardMode.setAid(aid);
            switchCardMode.setAutoFinish(autoFinish);
            // One transit event is tracked for each intent that is accepted, tagged with the
            // stored event source.
            Map<String, String> params = new HashMap<String, String>();
            params.put("param_event_source", switchCardMode.getEventSource());
            AnalyticsTracker.getInstance().trackEvent("transit", "event_source", params);
        }
    }

    /**
     * On global devices the mifare, key_rf_on and transit-shortcut modes show an error with the
     * retry button hidden. Otherwise the device type picks which SwitchCardFragment variant is
     * installed.
     */
    private void setupCardPage() {
        handleIntent(getIntent());
        if (DeviceUtils.isGlobalDevice()
                && (switchCardMode.isMifareCard() || switchCardMode.isKeyRfOn()
                || switchCardMode.isTransCardShortcut()
                || "shortcut_of_trans_card".equals(switchCardMode.getEventSource())
                || "key_rf_on".equals(switchCardMode.getEventSource()))) {
            errorLayout.setVisibility(View.VISIBLE);
            errorDescription.setText(R.string.only_support_mipay);
            retryButton.setVisibility(View.INVISIBLE);
        } else {
            errorLayout.setVisibility(View.GONE);
            if (!DeviceUtils.isGlobalDevice()) {
                contentFragment = new SwitchCardFragment();
            } else {
                contentFragment = new com.miui.dalmedor.quick.nonenfc.SwitchCardFragment();
            }
            ViewUtils.replaceContentFragment(this, contentFragment, false);
            // The arguments are the launch extras, or an empty bundle when there are none, plus
            // the account parity flag.
            Bundle args = getIntent().getExtras();
            args = args == null ? new Bundle() : args;
            args.putBoolean("even_for_account", evenForAccount);
            contentFragment.setArguments(args);
            contentFragment.setPageMode(switchCardMode);
        }
    }

    /**
     * Only when the referrer host is the system UI package does this send an explicit broadcast to
     * one receiving package.
     */
    private void sendNfcShownBroadcast() {
        String referer = AppUtils.getReferrerHost(this);
        if (TextUtils.equals(referer, "com.android.systemui")) {
            Intent nfcShown = new Intent("com.mfashiongallery.emag.NFC_SHOWN");
            nfcShown.setPackage("com.mfashiongallery.emag");
            sendBroadcast(nfcShown);
        }
    }

    /**
     * getInsetsController needs API 30, so older releases skip this; it clears the appearance bits
     * selected by mask 8.
     */
    private void configureInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController windowInsetsController = getWindow().getInsetsController();
            if (windowInsetsController != null) {
                windowInsetsController.setSystemBarsAppearance(0, 8);
            }
        }
    }

    /**
     * Writes each field back with its current value.
     */
    private void restoreCardMode() {
        if (switchCardMode != null) {
            switchCardMode.setEventSource(switchCardMode.getEventSource());
            switchCardMode.setCardGroupId(switchCardMode.getCardGroupId());
            switchCardMode.setAid(switchCardMode.getAid());
        }
    }

    /**
     * Public hook that replays the enter blur animation, which runs only on devices that
     * DeviceUtils reports as normal or high-ultra.
     */
    public void refreshTip() {
        attachTipIfSupported();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ctaHelper handles CTA results first; anything it consumes stops here.
        if (null != ctaHelper) {
            if (ctaHelper.onActivityResult(requestCode, resultCode))
                return;
        }
        // Request code 1 with RESULT_OK opens a separate wallet entry activity in a new, cleared
        // task and finishes this one.
        if (1 == requestCode && Activity.RESULT_OK == resultCode) {
            Intent i = new Intent();
            i.setPackage("com.mipay.wallet");
            i.setClassName("com.mipay.wallet", "com.mipay.wallet.ui.MipayEntryActivity");
            i.setAction("com.xiaomi.action.VIEW_MIPAY_WALLET");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // A cache loader tagged TAG_CACHE takes over exit handling. Otherwise each press goes to
        // the content fragment until it returns true, and after that presses take the default
        // path, as they do when there is no fragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("TAG_CACHE");
        if (fragment instanceof CacheLoaderFragment) {
            ((CacheLoaderFragment) fragment).onExitRequested();
        } else {
            if (!handledBack && contentFragment != null) {
                handledBack = contentFragment.onBackPressed();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView. Alpha builds
        // also enable OrientationManager, and onDestroy disables it.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        if (VersionChannel.isAlphaBuild()) {
            OrientationManager.getInstance(getApplicationContext()).enable();
        }
        super.onCreate(savedInstanceState);
        if (DeviceUtils.isFlipDeviceClosed(this) && Build.VERSION.SDK_INT > Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Show the wallpaper behind this window on a closed flip device.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        ViewUtils.noOp(this);
        // The error layout is the base content. Its views are looked up here, before the CTA flow
        // started in onResume can touch them.
        setContentView(R.layout.common_error_layout);
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        // Common tracking properties are reset with an empty product name and channel.
        eventParams.putParam("tsm_productName", "").putParam("tsm_channel", "");
        OneTrackHelper.setCommonProperties(eventParams);
        errorLayout = findViewById(R.id.error_layout);
        errorDescription = findViewById(R.id.error_description);
        retryButton = findViewById(R.id.button_retry);
        retryButton.setOnClickListener(retryClickListener);
        ViewUtils.showOnLockScreen(this);
        attachTipView();
        handledBack = false;
        // On recreation the page mode comes back from saved state, and the fragment is found by
        // its class-name tag and linked to that mode again.
        if (savedInstanceState != null) {
            switchCardMode = savedInstanceState.getParcelable("SWITCH_CARD_PAGE_MODE");
            if (!DeviceUtils.isGlobalDevice()) {
                contentFragment = (SwitchCardFragment) getSupportFragmentManager().findFragmentByTag(SwitchCardFragment.class.getName());
            } else {
                contentFragment = (com.miui.dalmedor.quick.nonenfc.SwitchCardFragment) getSupportFragmentManager()
                        .findFragmentByTag(com.miui.dalmedor.quick.nonenfc.SwitchCardFragment.class.getName());
            }
            if (contentFragment != null && switchCardMode != null) {
                contentFragment.setPageMode(switchCardMode);
            }
        }

        // CTAHelper gets a copy of the saved state, which holds what its onSaveInstanceState
        // wrote, plus three fixed flags.
        Bundle args = savedInstanceState == null ? new Bundle() : new Bundle(savedInstanceState);
        args.putBoolean("isIgnoreToUpdate", true);
        args.putBoolean("isShowWhenLocked", true);
        args.putBoolean("isIgnoreFinishAnimation", true);
        ctaHelper = new CTAHelper(this, ctaListener, args);
        sendNfcShownBroadcast();
        configureInsets();
    }

    @Override  // android.app.Activity
    protected void onDestroy() {
        if (VersionChannel.isAlphaBuild()) {
            OrientationManager.getInstance(getApplicationContext()).disable();
        }
        super.onDestroy();
    }

    @Override  // android.app.Activity
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps a CTA cancel during this new launch from finishing the activity. The intent is
        // stored so a later setupCardPage reads this one.
        newIntentPending = true;
        setIntent(intent);
        handleIntent(intent);
        if (contentFragment != null) {
            contentFragment.setPageMode(switchCardMode);
            contentFragment.onNewIntentCompat(intent);
        }
    }

    @Override  // android.app.Activity
    protected void onPause() {
        super.onPause();
        restoreCardMode();
    }

    @Override  // android.app.Activity
    protected void onResume() {
        super.onResume();
        // Once a content fragment exists, the CTA check is not repeated.
        if (contentFragment != null) {
            return;
        }
        newIntentPending = false;
        ctaHelper.check();
    }

    @Override  // androidx.activity.ComponentActivity, android.app.Activity
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that onCreate reads back on recreation.
        outState.putParcelable("SWITCH_CARD_PAGE_MODE", switchCardMode);
        ctaHelper.onSaveInstanceState(outState);
    }

    @Override  // android.app.Activity
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (this.contentFragment != null) {
            // Edit mode follows window focus.
            this.contentFragment.setEditMode(hasFocus);
        }
    }

    @Override
    protected ResponsiveConfig buildResponsiveConfig() {
        // A closed flip device uses the top banner layout; otherwise the base config applies.
        if (DeviceUtils.isFlipDeviceClosed(this)) {
            return DisplayUtils.buildTopBannerConfig();
        } else {
            return super.buildResponsiveConfig();
        }
    }

    @Override
    protected boolean shouldSetOrientation() {
        return false;
    }

    /**
     * requestAddAccount passes this to addAccount; a failed sign-in calls finishActivityIfNeeded.
     */
    private static class AccountFinishCallback extends AddAccountCallback {
        public AccountFinishCallback(FragmentActivity activity) {
            super(activity);
        }

        @Override // com.miui.dalmedor.entity.AddAccountCallback
        public void onFailed(int i, String str) {
            finishActivityIfNeeded();
        }

        @Override // com.miui.dalmedor.entity.AddAccountCallback
        public void onSuccess(Account account) {
        }
    }
}
