/*
 * Builds and runs the card settings screen. It inflates a preference hierarchy, turns groups on
 * according to login state, a companion package's version code and device features, and routes row
 * clicks to other activities or hybrid pages. Most switch changes are written straight to stored
 * preferences or device settings. The cloud backup and simple swiping switches instead go through
 * view models, whose LiveData results set the checkboxes later. On each resume the switches are
 * re-read, the version check runs again, and a cloud sync triggers a refresh of the swiping card
 * row.
 */
package com.miui.dalmedor.ui.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.card.select.SelectCardPreferenceUtil;
import app.share.SimpleCardSwipeHelper;
import checkversion.CheckVersionViewModel;
import com.miui.dalmedor.R;
import com.miui.dalmedor.check.version.CheckVersionActivity;
import com.miui.dalmedor.entity.MarketVersionResponse;
import com.miui.dalmedor.model.StrategySyncModel;
import com.miui.dalmedor.ui.DeductChannelsManagementActivity;
import com.miui.dalmedor.ui.privacy.PrivacySettingActivity;
import com.miui.dalmedor.ui.repair.AutoRepairActivity;
import com.miui.dalmedor.ui.widget.BasePreferenceFragment;
import com.miui.dalmedor.ui.widget.TSMValuePreference;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.NextPayNavigator;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.ShortcutUtils;
import com.miui.dalmedor.viewmodel.FocusPermissionViewModel;
import com.miui.dalmedor.viewmodel.MifareBackupViewModel;
import tracking.OneTrackHelper;

import java.lang.ref.WeakReference;

import miuix.appcompat.app.AlertDialog;
import miuix.flexible.view.HyperCellLayout;
import miuix.preference.PreferenceCategory;
import miuix.preference.TextPreference;

/**
 * The preference fields stay null until initPreferences runs. onCreate (through
 * initSimpleCardSwiping), onResume and onDestroy all dereference them, so the preference hierarchy
 * must be built before those callbacks touch it.
 */
public class UniSettingsFragment extends BasePreferenceFragment
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    /**
     * Sent as tsm_screenName in every click and state event from this screen.
     */
    private static String screenName = "tsm_smartCardsSettings";
    private CheckVersionViewModel marketVersionViewModel;
    private StrategySyncModel cardModel;
    private FocusPermissionViewModel simpleCardViewModel;
    private MifareBackupViewModel mifareViewModel;
    /**
     * The three dialogs are built on first need and then reused. onDestroy dismisses and clears
     * each one that is showing.
     */
    private AlertDialog iphoneFilterDialog;
    private AlertDialog closeTipDialog;
    private AlertDialog simpleCardSwipingDialog;

    private TSMValuePreference checkVersionPreference;
    private TextPreference rfCardPreference;
    private CheckBoxPreference powerAwakenPreference;
    /**
     * Stays "dalmedor" unless the fragment arguments carry another value. It is passed to some
     * launched activities and to every click event.
     */
    private String sourceChannel = "dalmedor";
    private CheckBoxPreference homeAwakenPreference;
    private CheckBoxPreference iphoneFilterPreference;
    private PreferenceCategory transitCategory;
    private Preference autoRechargePreference;
    private CheckBoxPreference simpleCardSwipingPreference;
    private PreferenceCategory mifareCategory;
    private CheckBoxPreference mifareCloudBackupPreference;
    private PreferenceCategory mipayCategory;
    private Preference mipayAccountPreference;
    private Preference unionpayPreference;
    private Preference autoRepairPreference;
    private Preference shortcutPreference;
    private Preference privacyPreference;
    private Preference feedbackPreference;

    @Override
    protected void onCreatePreferencesImpl(Bundle bundle, String str) {
        // initPreferences looks each row up by key, so it has to run after this inflation.
        addPreferencesFromResource(R.xml.uni_setting_preference);
        initPreferences();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code given to openNotificationFilterSettings in
        // onSimpleCardSwipingConfirmed. Coming back from that settings page re-runs the permission
        // check, and the result reaches onSimpleCardSwipingChanged.
        if (requestCode == 100) {
            simpleCardViewModel.checkFocusPermission();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Logger.i("UniSettingsFragment onCreate");
        readSourceChannel();
        marketVersionViewModel = new ViewModelProvider(this).get(CheckVersionViewModel.class);
        mifareViewModel = new ViewModelProvider(this).get(MifareBackupViewModel.class);
        // The backup checkbox follows this LiveData, so the answer to the query below is what
        // finally sets it.
        mifareViewModel.getBackupStatus()
                .observe(this, this::onMifareCloudBackupChanged);
        mifareViewModel.queryBackupStatus();
        simpleCardViewModel = new ViewModelProvider(this).get(FocusPermissionViewModel.class);
        simpleCardViewModel.getPermissionLiveData()
                .observe(this, this::onSimpleCardSwipingChanged);
        // Reads simpleCardViewModel and simpleCardSwipingPreference, so it must stay after the
        // view model is obtained.
        initSimpleCardSwiping();
    }

    @Override
    public void onDestroy() {
        if (closeTipDialog != null && closeTipDialog.isShowing()) {
            closeTipDialog.dismiss();
            closeTipDialog = null;
        }
        if (iphoneFilterDialog != null && iphoneFilterDialog.isShowing()) {
            iphoneFilterDialog.dismiss();
            iphoneFilterDialog = null;
        }
        if (simpleCardSwipingDialog != null && simpleCardSwipingDialog.isShowing()) {
            simpleCardSwipingDialog.dismiss();
            simpleCardSwipingDialog = null;
        }
        if (cardModel != null) {
            cardModel.release();
        }
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        // Reports the filter switch as 1 when checked and 0 otherwise, at the moment the page is
        // destroyed.
        params.putParam("tsm_tapSetting", iphoneFilterPreference.isChecked() ? 1 : 0);
        OneTrackHelper.track("tsm_pageFinish", params);
        super.onDestroy();
        Logger.i("UniSettingsFragment onDestroy");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i("UniSettingsFragment onResume");
        syncSwitchStates();
        marketVersionViewModel.loadVersions();
        // Observed with the view lifecycle owner, so the observer is dropped when the view is
        // destroyed.
        marketVersionViewModel.getVersions()
                .observe(getViewLifecycleOwner(), this::onMarketVersionResult);
        // The runnable holds only a weak reference, so a pending sync does not keep a finished
        // fragment alive.
        cardModel.syncCloudControl(new RefreshRunnable(this));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        final String key = preference.getKey();
        // Only CheckBoxPreferences register this listener, so the new value is always a Boolean.
        final Boolean val = (Boolean) o;
        switch (key) {
            case "uni_settings_awaken_mode_power":
                Logger.d("UniSettingsFragment", "change double power: " + val);
                DoublePressPowerGuideFragment.setDoublePressPowerKey(getContext(), val);
                // Stores the inverse as a ban flag. Turning the switch on stores false, and
                // turning it off stores true.
                PreferenceUtils.putBoolean(getContext(),
                        "key_ban_set_double_press_power", !val);
                break;
            case "uni_settings_awaken_mode_home":
                Logger.d("UniSettingsFragment", "change double home: " + val);
                PreferenceUtils.putBoolean(getContext(),
                        "key_switch_double_click_home", val);
                PreferenceUtils.syncSettings(getContext());
                break;
            case "uni_settings_iphone_filter_enable_switch":
                // Returning true below shows the switch as checked at once. The dialog then either
                // commits the setting or unchecks the switch again.
                if (val) {
                    showIphoneFilterDialog();
                } else {
                    setIphoneFilterEnabled(false);
                }
                break;
            case "uni_settings_mifare_cloud_backup":
                // Turning the switch off unchecks it at once through the true return. The dialog
                // then saves false or checks it again.
                if (val) {
                    mifareViewModel.saveBackupStatus(true);
                } else {
                    showCloseTipDialog();
                }
                break;
            case "uni_settings_simple_card_swiping":
                if (val) {
                    simpleCardViewModel.checkFocusPermission();
                    // Returning false keeps the box unchecked for now. onSimpleCardSwipingChanged
                    // checks it only once the permission result is positive.
                    return false;
                } else {
                    SimpleCardSwipeHelper.setSwitch(getContext(), 0);
                    reportSimpleModeState();
                }
                break;
        }
        // True lets the preference take the new value.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        String trackingId = "unknown";
        Bundle bundle = new Bundle();
        // The bundle is built for every click, but only the auto recharge, swiping card and auto
        // repair intents receive it.
        bundle.putString("extra_source_channel", sourceChannel);
        switch (key) {
            case "uni_settings_auto_recharge_management":
                trackingId = "autoRechargeManagement";
                Intent intent = new Intent(getContext(), DeductChannelsManagementActivity.class);
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case "uni_settings_unionpay_service":
                // The current time is appended to the query on every click.
                NextPayNavigator.openHybrid(this,
                        "https://mobilepay.95516.com/home/index?source_code=000006&in_times="
                                + System.currentTimeMillis(), "");
                trackingId = "unionPay";
                break;
            case "uni_settings_mipay_account_authorization_management":
                trackingId = "upAccountStatus";
                String statusUrl = NetworkUtils.buildUrl("views/bank/public/index.html#/unionpaystatus");
                NextPayNavigator.openHybrid(this, statusUrl, "");
                break;
            case "uni_settings_shortcut":
                trackingId = "tsm_shortcutManage";
                Intent intentShortcut = new Intent(getActivity(), ShortcutSettingsActivity.class);
                intentShortcut.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentShortcut);
                break;
            case "uni_settings_rf_card":
                trackingId = "tsm_quickCardSetting";
                Intent intentRfCard = new Intent(getContext(), SwipingCardSettingsActivity.class);
                intentRfCard.putExtras(bundle);
                intentRfCard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentRfCard);
                break;
            case "uni_settings_auto_repair":
                trackingId = "tsm_problemRepair";
                Intent intentAutoRepair = new Intent(getContext(), AutoRepairActivity.class);
                intentAutoRepair.putExtras(bundle);
                intentAutoRepair.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentAutoRepair);
                break;
            case "uni_settings_privacy":
                trackingId = "tsm_privacySetting";
                Intent intentPrivacy = new Intent(getContext(), PrivacySettingActivity.class);
                intentPrivacy.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentPrivacy);
                break;
            case "uni_settings_check_version":
                trackingId = "checkVersion";
                Intent intentCheckVersion = new Intent(getContext(), CheckVersionActivity.class);
                intentCheckVersion.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentCheckVersion);
                break;
            case "uni_settings_feedback":
                trackingId = "feedback";
                // An implicit action intent carrying the app title. Which activity opens depends
                // on what the system resolves.
                Intent intentBugReport = new Intent("miui.intent.action.BUGREPORT");
                intentBugReport.putExtra("appTitle",
                        getString(R.string.tsm_name));
                startActivity(intentBugReport);
                break;
        }
        // A key not matched above still produces an event, with click id "unknown".
        Logger.d("UniSettingsFragment", "click: " + trackingId);
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", screenName)
                .putParam("tsm_channel", sourceChannel)
                .putParam("tsm_clickId", trackingId);
        OneTrackHelper.track("tsm_tapSetting", params);
        // False leaves the click unconsumed, so the preference's default click handling may still
        // run.
        return false;
    }

    private void readSourceChannel() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments, or without the extra, the channel stays "dalmedor".
            sourceChannel = bundle.getString("extra_source_channel", "dalmedor");
        }
    }

    /**
     * This method only ever turns visibility on, never off. Rows it skips keep whatever visibility
     * they had after inflation.
     */
    private void initPreferences() {
        rfCardPreference = (TextPreference) findPreference("uni_settings_rf_card");
        rfCardPreference.setOnPreferenceClickListener(this);
        powerAwakenPreference = (CheckBoxPreference) findPreference("uni_settings_awaken_mode_power");
        homeAwakenPreference = (CheckBoxPreference) findPreference("uni_settings_awaken_mode_home");
        iphoneFilterPreference = (CheckBoxPreference) findPreference("uni_settings_iphone_filter_enable_switch");
        autoRepairPreference = findPreference("uni_settings_auto_repair");
        autoRepairPreference.setOnPreferenceClickListener(this);
        privacyPreference = findPreference("uni_settings_privacy");
        privacyPreference.setOnPreferenceClickListener(this);
        mifareCategory = (PreferenceCategory) findPreference("uni_settings_mifare_card");
        mifareCloudBackupPreference = (CheckBoxPreference) findPreference("uni_settings_mifare_cloud_backup");
        mifareCloudBackupPreference.setOnPreferenceChangeListener(this);
        // Starts unchecked until the backup status query delivers a value through its observer.
        mifareCloudBackupPreference.setChecked(false);
        mipayCategory = (PreferenceCategory) findPreference("uni_settings_mipay");
        mipayAccountPreference = findPreference("uni_settings_mipay_account_authorization_management");
        mipayAccountPreference.setOnPreferenceClickListener(this);
        unionpayPreference = findPreference("uni_settings_unionpay_service");
        unionpayPreference.setOnPreferenceClickListener(this);
        transitCategory = (PreferenceCategory) findPreference("uni_settings_transit_card");
        autoRechargePreference = findPreference("uni_settings_auto_recharge_management");
        autoRechargePreference.setOnPreferenceClickListener(this);
        // The payment group appears only when the companion package reports a version code of 150
        // or more.
        if (DeviceUtils.getVersionCode(getContext(), "com.miui.nextpay") >= 150) {
            mipayCategory.setVisible(true);
        }
        if (AppEnvironment.checkLoggedIn(getActivity())) {
            powerAwakenPreference.setVisible(true);
            homeAwakenPreference.setVisible(true);
            autoRepairPreference.setVisible(true);
            rfCardPreference.setVisible(true);
            mifareCategory.setVisible(true);
            // -1 from getNfcFilterEnable keeps the filter switch hidden. syncSwitchStates uses the
            // same check before attaching its listener.
            if (DeviceUtils.getNfcFilterEnable() != -1) {
                iphoneFilterPreference.setVisible(true);
            }
            transitCategory.setVisible(true);
        }
        shortcutPreference = findPreference("uni_settings_shortcut");
        shortcutPreference.setOnPreferenceClickListener(this);
        if (ShortcutUtils.isPinShortcutSupported(getContext())) {
            shortcutPreference.setVisible(true);
        }
        checkVersionPreference = (TSMValuePreference) findPreference("uni_settings_check_version");
        checkVersionPreference.setOnPreferenceClickListener(this);
        checkVersionPreference.setShowRightArrow(false);
        checkVersionPreference.setShowDot(false);
        feedbackPreference = findPreference("uni_settings_feedback");
        feedbackPreference.setOnPreferenceClickListener(this);
        cardModel = new StrategySyncModel();
        simpleCardSwipingPreference = (CheckBoxPreference) findPreference("uni_settings_simple_card_swiping");
        simpleCardSwipingPreference.setOnPreferenceChangeListener(this);
        // track page event
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        // A checked switch is reported as 0 and an unchecked one as 1. The values are read right
        // after inflation, before syncSwitchStates sets the stored states.
        params.putParam("tsm_screenName", screenName)
                .putParam("tsm_doubleClickPower", powerAwakenPreference.isChecked() ? 0 : 1)
                .putParam("tsm_doubleClickHome", homeAwakenPreference.isChecked() ? 0 : 1)
                .putParam("tsm_channel", sourceChannel);
        OneTrackHelper.track("tsm_tapSetting", params);
    }

    /**
     * Runs on every resume, so changes made in other screens show up here. It returns early when
     * the fragment has no context.
     */
    private void syncSwitchStates() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        PreferenceUtils.syncSettings(context);
        boolean doubleClickHome = PreferenceUtils.getBoolean(context,
                "key_switch_double_click_home", false);
        homeAwakenPreference.setChecked(doubleClickHome);
        homeAwakenPreference.setOnPreferenceChangeListener(this);
        // Without a navigation bar the home switch is disabled, and its summary changes to the ban
        // text. Otherwise it is enabled with the normal tips.
        if (!DeviceUtils.hasNavigationBar(getContext())) {
            homeAwakenPreference.setEnabled(false);
            homeAwakenPreference.setSummary(R.string.uni_settings_awaken_method_home_tips_ban);
        } else {
            homeAwakenPreference.setEnabled(true);
            homeAwakenPreference.setSummary(R.string.uni_settings_awaken_method_home_tips);
        }
        boolean powerKey = DoublePressPowerGuideFragment.isMiPayPowerKey(getContext());
        powerAwakenPreference.setChecked(powerKey);
        powerAwakenPreference.setOnPreferenceChangeListener(this);
        int nfcFilterEnable = DeviceUtils.getNfcFilterEnable();
        // Example: a value of 1 checks the switch, 0 unchecks it, and -1 leaves it untouched with
        // no listener.
        if (nfcFilterEnable != -1) {
            iphoneFilterPreference.setChecked(nfcFilterEnable == 1);
            iphoneFilterPreference.setOnPreferenceChangeListener(this);
        }
    }

    private void reportSimpleModeState() {
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", screenName)
                .putParam("tsm_simpleMode", simpleCardSwipingPreference.isChecked() ? 0 : 1);
        OneTrackHelper.track("tsm_tapSetting", params);
    }

    private void initSimpleCardSwiping() {
        // On devices without island support the switch is hidden and nothing else happens.
        if (DeviceUtils.isIslandSupported()) {
            simpleCardSwipingPreference.setVisible(true);
            // When the stored switch is on, the box is shown checked and permission is checked
            // again. A negative result then brings up the dialog through the observer.
            if (SimpleCardSwipeHelper.isSwitchOpen(getContext())) {
                simpleCardSwipingPreference.setChecked(true);
                simpleCardViewModel.checkFocusPermission();
            } else {
                simpleCardSwipingPreference.setChecked(false);
                reportSimpleModeState();
            }
        } else {
            simpleCardSwipingPreference.setVisible(false);
        }
    }

    private void showCloseTipDialog() {
        // Built once and kept for later toggles. The isShowing guard below prevents a second show
        // while it is open.
        if (closeTipDialog == null) {
            closeTipDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.close_the_tip))
                    .setMessage(getString(R.string.close_the_tip_content))
                    .setPositiveButton(R.string.close, this::onCloseTipConfirmed)
                    .setNegativeButton(R.string.cancel, this::onCloseTipCancelled)
                    .setOnCancelListener(this::onCloseTipDismissed)
                    .create();
        }
        if (!closeTipDialog.isShowing()) {
            closeTipDialog.show();
        }
    }

    private void showIphoneFilterDialog() {
        if (iphoneFilterDialog == null) {
            iphoneFilterDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.iphone_filter_dialog_title))
                    .setMessage(getString(R.string.iphone_filter_dialog_msg))
                    .setPositiveButton(R.string.iphone_filter_dialog_ok, this::onIphoneFilterConfirmed)
                    .setNegativeButton(R.string.iphone_filter_dialog_cancel, this::onIphoneFilterCancelled)
                    .setOnCancelListener(this::onIphoneFilterDismissed)
                    .create();
        }
        if (!iphoneFilterDialog.isShowing()) {
            iphoneFilterDialog.show();
        }
    }

    private void showSimpleCardSwipingDialog() {
        // This dialog has no cancel listener, unlike the other two.
        if (simpleCardSwipingDialog == null) {
            simpleCardSwipingDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.simple_card_swiping_dialog_title))
                    .setMessage(getString(R.string.simple_card_swiping_dialog_title_des))
                    .setPositiveButton(R.string.simple_card_swiping_open, this::onSimpleCardSwipingConfirmed)
                    .setNegativeButton(R.string.cancel, this::onSimpleCardSwipingCancelled)
                    .create();
        }
        if (!simpleCardSwipingDialog.isShowing()) {
            simpleCardSwipingDialog.show();
        }
    }

    private void onMifareCloudBackupChanged(Boolean val) {
        mifareCloudBackupPreference.setChecked(val);
    }

    /**
     * Only this button saves false. Both other exits from the dialog put the checkbox back on.
     */
    private void onCloseTipConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        mifareViewModel.saveBackupStatus(false);
    }

    private void onCloseTipCancelled(DialogInterface dialog, int which) {
        // The change listener already unchecked the box, so cancelling restores it.
        mifareCloudBackupPreference.setChecked(true);
    }

    private void onCloseTipDismissed(DialogInterface dialog) {
        mifareCloudBackupPreference.setChecked(true);
    }

    private void onIphoneFilterConfirmed(DialogInterface dialog, int which) {
        setIphoneFilterEnabled(true);
    }

    private void onIphoneFilterCancelled(DialogInterface dialog, int which) {
        // The change listener already checked the box, so cancelling clears it and the device
        // setting stays off.
        iphoneFilterPreference.setChecked(false);
    }

    private void onIphoneFilterDismissed(DialogInterface dialog) {
        iphoneFilterPreference.setChecked(false);
    }

    private void setIphoneFilterEnabled(boolean enabled) {
        Logger.d("UniSettingsFragment", "change iphone filter enable: " + enabled);
        // Only the device setting is written here. The checkbox itself is updated by the
        // preference framework or the dialog callbacks.
        DeviceUtils.setNfcFilterEnable(enabled);
    }

    private void onSimpleCardSwipingChanged(Boolean isOk) {
        // On denial the dialog asks the user to grant access. The state is reported while the box
        // is still unchecked.
        if (!isOk) {
            showSimpleCardSwipingDialog();
            reportSimpleModeState();
        } else {
            // On grant the stored switch becomes 1 and the box is checked. Both happen only here,
            // because onPreferenceChange returned false.
            SimpleCardSwipeHelper.setSwitch(getContext(), 1);
            simpleCardSwipingPreference.setChecked(true);
        }
    }

    private void onSimpleCardSwipingConfirmed(DialogInterface dialog, int which) {
        // The result returns to onActivityResult under request code 100.
        AppUtils.openNotificationFilterSettings(this, 100);
    }

    private void onSimpleCardSwipingCancelled(DialogInterface dialog, int which) {
        // Cancelling clears both the checkbox and the stored switch, setting it to 0.
        simpleCardSwipingPreference.setChecked(false);
        SimpleCardSwipeHelper.setSwitch(getContext(), 0);
    }

    private void onMarketVersionResult(MarketVersionResponse response) {
        // A failed response leaves the row text as it was.
        if (response.isSuccess()) {
            if (response.isAllUpdate()) {
                checkVersionPreference.setText(getString(R.string.uni_settings_check_version_is_latest));
                checkVersionPreference.setHighlightText(false);
            } else {
                checkVersionPreference.setText(getString(R.string.uni_settings_check_version_new_version));
                checkVersionPreference.setHighlightText(true);
            }
        }
    }

    /**
     * Updates the swiping card summary, then re-runs the cell template's attach step on that row.
     */
    @SuppressLint("RestrictedApi")
    private void refreshCellLayouts() {
        SelectCardPreferenceUtil.updateCardSummary(rfCardPreference);
        RecyclerView recyclerView = getListView();
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter instanceof PreferenceGroupAdapter) {
                // Posting defers the work until the list has processed pending layout, so the
                // row's view exists.
                recyclerView.post(() -> attachHyperCell(adapter, recyclerView));
            }
        }
    }

    private void attachHyperCell(RecyclerView.Adapter adapter, RecyclerView recyclerView) {
        int adapterPos = ((PreferenceGroupAdapter) adapter)
                .getPreferenceAdapterPosition(rfCardPreference);
        // The adapter position is used directly as the child index.
        View view = recyclerView.getChildAt(adapterPos);
        if (view instanceof HyperCellLayout) {
            ((HyperCellLayout) view).getTemplate().onAttachedToWindow((ViewGroup) view);
        }
    }

    /**
     * Entry point used by RefreshRunnable when the cloud sync finishes.
     */
    static void refreshFromTask(UniSettingsFragment fragment) {
        fragment.refreshCellLayouts();
    }

    /**
     * Callback handed to StrategySyncModel.syncCloudControl. It refreshes the fragment only while
     * the fragment is still reachable.
     */
    private static class RefreshRunnable implements Runnable {

        private final WeakReference<UniSettingsFragment> fragmentRef;

        public RefreshRunnable(UniSettingsFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            UniSettingsFragment fragment = fragmentRef.get();
            // Null once the fragment has been garbage collected, in which case nothing is
            // refreshed.
            if (fragment != null) {
                refreshFromTask(fragment);
            }
        }
    }
}
