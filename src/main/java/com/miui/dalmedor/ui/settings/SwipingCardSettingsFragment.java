/*
 * Runs the screen that sets how cards are picked for swiping, with two helpers built over the same
 * preference screen: a quick-pick presenter (mCardWayPresenter) and a location-based smart pick
 * (mSmartCardWay). onCreatePreferencesImpl builds both helpers and onViewCreated initializes them.
 * On resume, when the GNSS mode property differs from the last value seen, both lists are cleared
 * and loadCards rebuilds the card list on a worker thread and hands it to the presenter on the
 * main thread. If smart pick is enabled, location permission is requested next, and its result
 * either starts GeoFencingClient or falls back to a dialog or a reset. Leaving through handleBack
 * or refresh sends a tracking event before the activity finishes.
 */
package com.miui.dalmedor.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.CardGroupType;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.entity.RfCardsCustomTimeManager;
import com.miui.dalmedor.geofence.Fence;
import com.miui.dalmedor.geofence.GeoFencingClient;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;
import com.miui.dalmedor.ui.widget.BasePreferenceFragment;
import com.miui.dalmedor.ui.widget.ProgressBarView;
import com.miui.dalmedor.util.DialogUtils;
import com.miui.dalmedor.util.DummyCardUtils;
import com.miui.dalmedor.util.PermissionHelper;
import com.miui.dalmedor.util.PermissionUtils;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.tsmclient.ui.settings.SwipingCardLandscapeSettingsActivity;
import com.miui.tsmclient.ui.settings.SwipingCardLandscapeSettingsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;
import tracking.OneTrackHelper;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SwipingCardSettingsFragment extends BasePreferenceFragment implements SettingsHost {

    /**
     * Defaults to "dalmedor" and may be replaced from the arguments in onCreate. It is forwarded
     * to the location list screen and returned by getSourceChannel.
     */
    private String mSourceChannel = "dalmedor";
    /**
     * Stays null until a load returns at least one card, and an empty load leaves the previous
     * list in place. The landscape entry treats null as an empty list.
     */
    private List<CardInfo> mCardInfos;
    private QuickPickCardFragment mCardWayPresenter;
    private IntelligentPickCardSettings mSmartCardWay;
    private PermissionHelper permissionHelper2;
    /**
     * Kept so showPermissionDialog never stacks a second dialog over one still showing, and so
     * onDestroy can dismiss it.
     */
    private AlertDialog permissionDialog;
    /**
     * Created at most once by showProgress and attached to the parent of this fragment's view.
     * finishHost hides it.
     */
    private ProgressBarView progressBar;
    /**
     * Starts null, so the first onResume reloads cards unless the property read also yields null,
     * which TextUtils.equals counts as equal.
     */
    private String lastGnssMode;
    /**
     * Created in onCreatePreferencesImpl and used by the loader's worker thread to post UI changes
     * back.
     */
    private Handler handler;


    /**
     * Turns off pick, switch and geofence together. This is used when permission is refused while
     * no fence is enabled, or when the permission dialog is cancelled.
     */
    private void resetSmartCardOptions() {
        mSmartCardWay.setPickEnabled(false);
        mSmartCardWay.setSwitchChecked(false);
        mSmartCardWay.setGeofenceEnabled(false);
    }


    /**
     * When every requested location permission is granted, geofencing starts and smart pick gets
     * the current card list. Otherwise the spinner is hidden and the default summary is restored.
     * If a fence is already enabled, the user is sent toward the permission editor; if not, smart
     * pick is switched off.
     */
    private void onLocationPermissionResult(Map map) {
        if (PermissionUtils.isAllGranted(map)) {
            GeoFencingClient.getInstance().init();
            mSmartCardWay.onCardListChanged(mCardInfos);
        } else {
            finishHost();
            mSmartCardWay.setPickSummary(getString(R.string.intelligent_pick_card_summary));
            if (GeoFencingClient.getInstance().isFenceEnabled()) {
                showPermissionDialog();
            } else {
                resetSmartCardOptions();
            }
        }
    }

    /**
     * Shows the spinner, then builds the list on a new thread and delivers it on the main thread.
     * The order is: swipeable issued transit cards, then Mifare cards not kept activated, then
     * kept-activated ones. Example: transit T1 (swipeable), transit T2 (not), Mifare M1 (kept
     * activated), Mifare M2 (not) gives [T1, M2, M1] before dummy cards are removed.
     */
    private void loadCards() {
        showProgress();
        Observable.fromCallable(new Callable<List<CardInfo>>() {
            private void enableSwitchSelection() {
                mSmartCardWay.setSwitchSelectable(true);
            }

            @Override
            public List<CardInfo> call() throws Exception {
                Context context = getContext();
                // This runs on the worker thread, so the resulting UI change is posted to the
                // main-thread handler instead of being applied here.
                if (!mSmartCardWay.updateEnabledState()) {
                    handler.post(() -> mSmartCardWay.resetStateOnExit());
                } else {
                    handler.post(() -> enableSwitchSelection());
                }
                List<CardInfo> cardInfos = new ArrayList<>();
                // Only transit cards with isCanSwipe are listed; the others are dropped before
                // Mifare cards are added.
                List<CardInfo> issuedTransCards = CardInfoManager.getInstance(context).getIssuedTransCards(null);
                for (CardInfo cardInfo : issuedTransCards) {
                    if (cardInfo.isCanSwipe()) {
                        cardInfos.add(cardInfo);
                    }
                }
                List<CardInfo> activeCardInfos = new ArrayList<>();
                List<CardInfo> inactiveCardInfos = new ArrayList<>();
                List<CardInfo> mifareCards = CardInfoManager.getInstance(context).getMifareCards(null);
                for(CardInfo cardInfo: mifareCards) {
                    if(cardInfo.isKeepActivated()) {
                        activeCardInfos.add(cardInfo);
                    } else {
                        inactiveCardInfos.add(cardInfo);
                    }
                }
                // Inactive Mifare cards are placed ahead of kept-activated ones, whatever order
                // the manager returned.
                cardInfos.addAll(inactiveCardInfos);
                cardInfos.addAll(activeCardInfos);
                // Dummy Mifare cards are removed after merging, so they never reach the presenter
                // or mCardInfos.
                DummyCardUtils.removeDummyMifareCards(cardInfos);
                return cardInfos;
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<CardInfo>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onNext(List<CardInfo> cardInfos) {
                // With an empty result nothing is repopulated and only the spinner is hidden.
                if (!cardInfos.isEmpty()) {
                    mCardInfos = cardInfos;
                    mCardWayPresenter.populateCards(mCardInfos);
                    if (mSmartCardWay.isEnabled()) {
                        // The spinner stays up here; the permission callback decides when it is
                        // hidden.
                        requestPermissions();
                    } else {
                        finishHost();
                    }
                    // This runs right after the permission request is issued, not after its result
                    // arrives.
                    mCardWayPresenter.refreshCardSummaries();
                } else {
                    finishHost();
                }
            }

            @Override
            public void onError(Throwable e) {
            }
        });
    }

    /**
     * The channel stays "dalmedor" when there are no arguments or the key is absent.
     */
    private void readSourceChannel() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            mSourceChannel = arguments.getString("extra_source_channel", "dalmedor");
        }
    }

    /**
     * Collects the screen's state and sends it as the "tsm_tapSetting" event. The selected card
     * and the custom-time flag come from quick pick only when it is active, and the fence counts
     * only when smart pick is active. tsm_smartCardPermit reports isEnabled whether or not smart
     * pick is active.
     */
    private void reportTapSetting() {

        CardInfo defaultCard = null;
        String cardType = "";
        boolean isTimeSet = false;
        int geofenceNumber = 0;
        int defaultIntelligentCardCount = 0;
        boolean isSmartCard = false;

        if (mCardWayPresenter.isActive()) {
            defaultCard = mCardWayPresenter.getSelectedCard();
            isTimeSet = RfCardsCustomTimeManager.getInstance(getContext()).isTimeSet();
        }

        if (mSmartCardWay.isActive()) {
            isSmartCard = true;
            geofenceNumber = mSmartCardWay.getFenceTotal();
            defaultIntelligentCardCount = mSmartCardWay.getFenceCardCount();
        }


        // With no card the type is "". A Mifare card uses its Mifare type name when the lookup
        // yields a value, and falls back to the card group name otherwise. Other cards use the
        // card group name.
        if (defaultCard == null) {
            cardType = "";
        } else if (defaultCard.isMiFareCard()) {
            MifareCardInfo cardInfo = (MifareCardInfo)defaultCard;
            if (TsmRpcModels.MifareCardType.valueOf(cardInfo.mMifareCardType) != null) {
                cardType = TsmRpcModels.MifareCardType.valueOf(cardInfo.mMifareCardType).name();
            } else {
                cardType = CardGroupType.newInstance(defaultCard.mCardGroupId).name();
            }
        } else {
            cardType = CardGroupType.newInstance(defaultCard.mCardGroupId).name();
        }

        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_defaultCard", cardType);
        eventParams.putParam("tsm_cardAid", defaultCard == null ? "" : defaultCard.mAid);
        eventParams.putParam("tsm_isTimeSet", isTimeSet);
        eventParams.putParam("tsm_isSmartCard", isSmartCard);
        eventParams.putParam("tsm_locationNumber", geofenceNumber);
        eventParams.putParam("tsm_mifareCardNumber", defaultIntelligentCardCount);
        eventParams.putParam("tsm_smartCardPermit", mSmartCardWay.isEnabled());
        OneTrackHelper.track("tsm_tapSetting", eventParams);
    }

    /**
     * Both rationale entries use the same location summary. Results come back through
     * onRequestPermissionsResult, which forwards them to permissionHelper2, and then reach
     * onLocationPermissionResult.
     */
    private void requestPermissions() {
        final SwipingCardSettingsFragment fragmentReference = this;
        this.permissionHelper2.requestPermissions(PermissionUtils.LOCATION_PERMISSIONS, new String[]{getString(R.string.permission_location_summary), getString(R.string.permission_location_summary)}, map -> fragmentReference.onLocationPermissionResult(map));
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. Positive opens the system
     * permission editor for the package with request code 4, which re-requests permissions in
     * onActivityResult. Negative switches smart pick off.
     */
    private void showPermissionDialog() {
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            permissionDialog = new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.swiping_card_setting_alert_dialog_title))
                    .setMessage(getString(R.string.swiping_card_setting_alert_dialog_message))
                    .setPositiveButton(getString(R.string.alert_dialog_positive_text), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                            intent.putExtra("extra_pkgname", "com.miui.tsmclient");
                            startActivityForResult(intent, 4);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resetSmartCardOptions();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Request code 1 makes onActivityResult refresh the fence status when the list screen returns.
     */
    private void openLocationList(CardInfo cardInfo) {
        Intent intentLoc = new Intent(getContext(), SwipingCardLocationListActivity.class);
        intentLoc.putExtra("card_info", cardInfo);
        Bundle bundle = new Bundle();
        bundle.putString("extra_source_channel", mSourceChannel);
        intentLoc.putExtras(bundle);
        startActivityForResult(intentLoc, 1);
    }


    /**
     * The event is reported before the activity finishes, because the fields it reads belong to
     * this screen.
     */
    @Override
    public void refresh() {
        reportTapSetting();
        getActivity().finish();
    }

    @Override
    public miuix.preference.PreferenceFragment getHostFragment() {
        return this;
    }

    /**
     * Switching to mode 3 while quick pick is active first asks for confirmation. Confirming moves
     * both helpers to mode 3. On any dismissal, including after confirming, smart pick is set back
     * to mode 1 unless it reports itself active. Any other mode, or mode 3 with quick pick
     * inactive, is applied to both helpers at once.
     */
    @Override
    public void setTitleRes(int mode) {
        if (mode == 3 &&
                mCardWayPresenter.isActive()) {
            AlertDialogFragment dialogFragment = new AlertDialogFragment.Builder(1)
                    .setTitle(getContext().getString(
                            R.string.swiping_settings_swipe_card_way_change_title))
                    .setRestorable(false)
                    .setMessage(getContext().getString(
                            R.string.swiping_settings_swipe_card_way_change_content))
                    .build();
            dialogFragment.setPositiveButtonRes(R.string.confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mCardWayPresenter.onSwitchStateChanged(3);
                            mSmartCardWay.onPickModeChanged(3);
                        }
                    });
            dialogFragment.setNegativeButtonRes(R.string.cancel, null);
            dialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // fall back to mode 1 if the change was not confirmed
                    if (!mSmartCardWay.isActive()) {
                        mSmartCardWay.onPickModeChanged(1);
                    }
                }
            });
            DialogUtils.showDialogAllowingStateLoss(
                    dialogFragment, getFragmentManager(), "miuix");
        } else {
            mCardWayPresenter.onSwitchStateChanged(mode);
            mSmartCardWay.onPickModeChanged(mode);
        }
    }

    @Override
    public PreferenceScreen getPreferenceScreen() {
        return super.getPreferenceScreen();
    }

    @Override
    protected void onCreatePreferencesImpl(Bundle bundle, String str) {
        addPreferencesFromResource(R.xml.set_swiping_card_way_preference);
        mCardWayPresenter = new QuickPickCardFragment(this);
        mSmartCardWay = new IntelligentPickCardSettings(this);
        // Created during a fragment callback, so the handler is bound to the main thread. That is
        // what lets the loader's posts run on the UI.
        handler = new Handler();
    }

    @Override
    public String getSourceChannel() {
        return mSourceChannel;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // Result code 1 refreshes summaries for any request code; the custom time screen finishes
        // with this code after saving.
        if (resultCode == 1) {
            mCardWayPresenter.refreshCardSummaries();
        }
        // The intent is read only for request 2 with RESULT_OK. A returned fence is registered
        // before the location list is reopened for the card.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            Fence fence = resultIntent.getParcelableExtra("fence_info");
            if (fence != null) {
                GeoFencingClient.getInstance().addFence(fence);
            }
            openLocationList((CardInfo) resultIntent.getParcelableExtra("card_info"));
        }
        if (requestCode == 1) {
            mSmartCardWay.refreshFenceStatus();
        } else if (requestCode == 4) {
            requestPermissions();
        }
    }

    /**
     * Called from onViewCreated, which runs after onCreatePreferencesImpl has built both helpers.
     */
    protected void initActionBar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.uni_settings_rf_card_title);
        }
        mCardWayPresenter.initPreferences();
        mSmartCardWay.init();
    }

    /**
     * Quick pick takes precedence, then smart pick. With neither active, the screen reports and
     * finishes at once.
     */
    public void handleBack() {
        if (mCardWayPresenter.isActive()) {
            mCardWayPresenter.confirmExit();
        } else if (mSmartCardWay.isActive()) {
            mSmartCardWay.checkFenceDialog();
        } else {
            refresh();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        readSourceChannel();
        permissionHelper2 = PermissionHelper.create(this);
    }

    @Override
    public void onDestroy() {
        if (permissionDialog != null) {
            // Dismissed before super.onDestroy so the dialog does not outlive the fragment.
            permissionDialog.dismissWithoutAnimation();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int i, @NonNull String[] strArr, @NonNull int[] iArr) {
        super.onRequestPermissionsResult(i, strArr, iArr);
        // Without this forwarding, permissionHelper2 never delivers results to
        // onLocationPermissionResult.
        this.permissionHelper2.onRequestPermissionsResult(i, strArr, iArr);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume. Cards reload only when the value changed, and both lists are
        // cleared first so stale rows do not stay.
        String gnssMode = DeviceUtils.getProperty("persist.sys.gnss.mode");

        if (!TextUtils.equals(lastGnssMode, gnssMode)) {
            lastGnssMode = gnssMode;
            mCardWayPresenter.clearCardList();
            mSmartCardWay.clearPreferences();

            loadCards();
        }

        // retry a pending request once the CTA permission is granted
        WifiPerceptionPickCardHelper.Companion companion =
                WifiPerceptionPickCardHelper.Companion;
        if (companion.isRequestPending()) {
            // The pending flag is cleared even when the CTA permission is missing, so later
            // resumes do not retry that request.
            companion.resetPermissionPending();
            if (companion.hasCtaPermission(requireContext().getApplicationContext())) {
                companion.scheduleRegistrationCheck();
            }
        }
    }

    @Override
    public void onStop() {
        // Smart pick syncs its card before the base class stops.
        mSmartCardWay.syncDaemonCard();
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        initActionBar();
    }

    /**
     * Other preferences are offered to both helpers and then to the base class.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // The landscape pick gets the cards this screen lists.
        if ("key_landscape_swiping_card".equals(preference.getKey())) {
            Intent intent = new Intent(getContext(), SwipingCardLandscapeSettingsActivity.class);
            // The cards are copied into a new ArrayList because the extra requires an ArrayList.
            intent.putParcelableArrayListExtra(SwipingCardLandscapeSettingsFragment.KEY_CARD_LIST,
                    mCardInfos == null ? new ArrayList<>() : new ArrayList<>(mCardInfos));
            startActivity(intent);
            return true;
        }
        mCardWayPresenter.onCardSelected(preference);
        mSmartCardWay.onRadioSelected(preference);
        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Does nothing once the activity is gone. A bar that was already created is left as it is and
     * is not shown again.
     */
    public void showProgress() {
        if (!ViewUtil.isActivityAlive(this)) return;

        if (progressBar == null && getView() != null) {
            progressBar = new ProgressBarView(getActivity());
            ViewParent vp = getView().getParent();
            if (vp != null && vp instanceof ViewGroup) {
                ((ViewGroup) vp).addView(progressBar);
            }
            progressBar.showDefaultLargeLoading();
        }
    }

    /**
     * Does nothing if the activity is gone or the spinner was never created.
     */
    @Override
    public void finishHost() {
        if (!ViewUtil.isActivityAlive(this)) return;

        if (progressBar == null) {
            return;
        }

        progressBar.hideLoading();
    }


}
