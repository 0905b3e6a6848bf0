/*
 * Builds the screen where a car key is shared: the user enters a key name, picks a privilege and a
 * validity period, then taps share. The name field, the privilege picker (request code 1) and the
 * period radio group fill the startTime, endTime, ownerPeriod and selectedPrivilege fields. The
 * share click runs the prerequisite, input and optional password checks (request code 2) before
 * doShare. Digital car key cards go to EvreZaSharingViewModel, whose result becomes a wear relay
 * link or a sharing sheet. Other cards go through the account flow or SharedCarKeyViewModel, whose
 * success also builds a wear relay link. shareableKeys is kept current through an EventBus
 * subscription and saved instance state.
 */
package com.miui.dalmedor.ui.evreza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.miui.dalmedor.R;
import com.miui.dalmedor.evreza.ccc.api.EvreZaSharingSession;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;
import com.miui.dalmedor.entity.UIConfig;
import com.miui.dalmedor.entity.eventbus.CarKeyCardInfoEvent;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.ui.widget.SingleLineItemView;
import com.miui.dalmedor.util.KeyguardUtils;
import com.miui.tsmclient.util.LeadingSpaceInputFilter;
import com.miui.dalmedor.util.DatePickerHelper;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.DateUtils;
import com.miui.dalmedor.util.CardTypeUtils;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.util.EditTextValidator;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.viewmodel.SharedCarKeyViewModel;
import com.miui.dalmedor.vm.EvreZaSharingViewModel;

import app.remote.ByteUtils;
import app.wear.WearInfoQuery;
import carkey.ErrorCodes;
import tracking.OneTrackHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Pattern;

import miuix.appcompat.app.AlertDialog;

/**
 * Screen for sharing a car key. Digital car key cards get a sharing session through
 * EvreZaSharingViewModel; every other card is treated as an ICCOACarKeyCardInfo and goes
 * through the account flow and SharedCarKeyViewModel.
 */
public class CarKeyNewSharingFragment extends ProgressFragment {
    private CarKeyCardInfo cardInfo;
    /**
     * Count of keys that may still be shared, kept as the string the card reports; it is parsed
     * only in checkShareableKeyCount, so a non-numeric value fails there rather than here.
     */
    private String shareableKeys;
    private DatePickerHelper timeSelector;
    /**
     * Period start and end in epoch milliseconds; -1 means not chosen yet, and onPeriodChecked
     * resets both to -1 before applying a new period.
     */
    private long startTime = -1;
    private long endTime = -1;
    // 一天/一周/一月/自定义对应的数组
    private static final int[] hiddenPeriodIds = {R.id.period_day, R.id.period_week, R.id.period_month, R.id.period_customize};

    // (车主)有效期/(数字钥匙)自定义
    private static final int[] visiblePeriodIds = {R.id.period_owner, R.id.period_customize};
    private TextView periodDescView;
    private TextView editErrorTip;
    private EditText keyNameInput;
    private String periodDescPattern;
    private String emptyNameTip;
    private EvreZaSharingViewModel sharingSessionViewModel;
    private SharedCarKeyViewModel sharingStateViewModel;
    /**
     * Set from the "key_intent_from" argument; it switches titles, hides the day/week/month period
     * buttons, picks share type 2 and routes results to the wear app instead of in-app screens.
     */
    private boolean fromWearable = false;
    private Button shareButton;
    private SingleLineItemView permissionItem;
    private SingleLineItemView startTimeItem;
    private SingleLineItemView endTimeItem;
    /**
     * When true, the validity period comes from the card itself (or is hidden), so validateInput
     * skips the custom time checks.
     */
    private boolean ownerPeriod;
    /**
     * Compared against "n" and "w" to choose the share type and the shape of the sharing link; any
     * other value, including null, is treated as the default case.
     */
    private String shareeDeviceType;
    private TimeFormatter timeFormatter;
    private EditTextValidator nameValidator;
    private CarKeyCardInfo.AbsPrivilege selectedPrivilege;
    private PrivilegeSource privilegeSource;
    private AlertDialog slotLimitDialog;

    /**
     * Abstracts the two privilege models: fillBundle prepares the picker arguments and returns
     * false when there is nothing to offer, so onPrivilegeClick skips launching the picker;
     * readPrivilegeResult stores the picker result; getSelectedPrivilege supplies the initial
     * choice.
     */
    abstract static class PrivilegeSource {
        public abstract boolean fillBundle(Bundle bundle);

        public abstract CarKeyCardInfo.AbsPrivilege readPrivilegeResult(Intent intent);

        public abstract CarKeyCardInfo.AbsPrivilege getSelectedPrivilege();
    }

    /**
     * Formats picker timestamps for display and parses them back; onPeriodModeChanged reads times
     * from the displayed labels, so both directions must use this one pattern.
     */
    static class TimeFormatter implements DatePickerHelper.DateFormatter {

        /**
         * Minute precision only: a time formatted and parsed back loses its seconds and
         * milliseconds.
         */
        @SuppressLint("SimpleDateFormat")
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");

        @Override
        public String formatTime(long time) {
            return dateFormat.format(new Date(time));
        }

        /**
         * Returns 0 when the text does not match the pattern, for example an empty label.
         */
        public long parseTime(String value) {
            try {
                return dateFormat.parse(value).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return 0;
        }
    }

    /**
     * Privilege source for digital car key cards, based on the card's supported entitlements; the
     * keys "selectedEntitlement" and "EntitlementS" are shared with KeyAccessProfileSource, so the
     * picker reads both models the same way.
     */
    static class CardPrivilegeSource extends PrivilegeSource {
        private final CarKeyCardInfo cardInfo;

        public CardPrivilegeSource(CarKeyCardInfo cardInfo) {
            this.cardInfo = cardInfo;
        }

        private CarKeyCardInfo.Entitlement selectedEntitlement;

        @Override
        public boolean fillBundle(Bundle bundle) {
            // Passes the current pick so the picker can preselect it; with no pick yet the key is
            // simply absent.
            if (selectedEntitlement != null) {
                bundle.putParcelable("selectedEntitlement", selectedEntitlement);
            }
            if (cardInfo.getSupportedEntitlements() != null) {
                // The cast assumes getEntitlementList returns an ArrayList; putParcelableArrayList
                // takes only that type.
                bundle.putParcelableArrayList(
                        "EntitlementS", (ArrayList<? extends Parcelable>)
                                cardInfo.getSupportedEntitlements().getEntitlementList());
                return true;
            } else {
                return false;
            }
        }

        @Override
        public CarKeyCardInfo.AbsPrivilege readPrivilegeResult(Intent intent) {
            this.selectedEntitlement = intent.getParcelableExtra("selectedEntitlement");
            return selectedEntitlement;
        }

        /**
         * Each call replaces any earlier pick with the first supported entitlement when the list
         * is non-empty; with an empty or missing list it returns the current pick, which may be
         * null.
         */
        @Override
        public CarKeyCardInfo.AbsPrivilege getSelectedPrivilege() {
            CarKeyCardInfo.SupportedEntitlements supportedEntitlements = cardInfo.getSupportedEntitlements();
            if (supportedEntitlements != null && !CollectionUtils.isListEmpty(supportedEntitlements.getEntitlementList())) {
                selectedEntitlement = supportedEntitlements.getEntitlementList().get(0);
            }
            return selectedEntitlement;
        }
    }

    /**
     * Privilege source for ICCOA cards, reading the key access profiles in place of entitlements
     * but storing them under the same bundle keys.
     */
    static class KeyAccessProfileSource extends PrivilegeSource {
        private final ICCOACarKeyCardInfo cardInfo;

        public KeyAccessProfileSource(ICCOACarKeyCardInfo cardInfo) {
            this.cardInfo = cardInfo;
        }

        private ICCOACarKeyCardInfo.KeyAccessProfile selectedProfile;

        @Override
        public boolean fillBundle(Bundle bundle) {
            if (this.selectedProfile != null) {
                bundle.putParcelable("selectedEntitlement", this.selectedProfile);
            }

            if (cardInfo.getSupportedKeyAccessProfiles() != null) {
                bundle.putParcelableArrayList(
                        "EntitlementS", (ArrayList<? extends Parcelable>)
                                cardInfo.getSupportedKeyAccessProfiles().getEntitlementList());
                return true;
            }
            return false;
        }

        @Override
        public CarKeyCardInfo.AbsPrivilege readPrivilegeResult(Intent intent) {
            selectedProfile = intent.getParcelableExtra("selectedEntitlement");
            return selectedProfile;
        }

        /**
         * Same rule as CardPrivilegeSource: a non-empty profile list always resets the selection
         * to its first entry.
         */
        @Override
        public CarKeyCardInfo.AbsPrivilege getSelectedPrivilege() {
            ICCOACarKeyCardInfo.SupportedKeyAccessProfiles profiles = this.cardInfo.getSupportedKeyAccessProfiles();
            if (profiles != null && !CollectionUtils.isListEmpty(profiles.getEntitlementList())) {
                this.selectedProfile = profiles.getEntitlementList().get(0);
            }
            return selectedProfile;
        }
    }

    /**
     * Receives the keyboard-hide result and then opens the pending time picker; weak references
     * let the fragment and item view be collected if the screen goes away before the keyboard
     * reports back.
     */
    private static class SoftInputResultReceiver extends ResultReceiver {
        private final WeakReference<CarKeyNewSharingFragment> fragmentRef;
        private final int pickerType;

        private final WeakReference<SingleLineItemView> viewRef;

        public SoftInputResultReceiver(CarKeyNewSharingFragment fragment, int pickerType, SingleLineItemView view) {
            // A main-looper handler makes onReceiveResult run on the UI thread, where the picker
            // dialog must be shown.
            super(new Handler(Looper.getMainLooper()));
            this.fragmentRef = new WeakReference<>(fragment);
            this.pickerType = pickerType;
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            CarKeyNewSharingFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            SingleLineItemView view = viewRef.get();
            if (view == null) {
                return;
            }
            // Goes through the static helper because pickTimeAfterClearFocus is a private instance
            // method of the outer fragment.
            CarKeyNewSharingFragment.retryPickTime(fragment, pickerType, view);
        }
    }

    /**
     * Live validation of the key name; validateInput later treats a visible error tip as a
     * failure, so this watcher decides whether sharing can proceed.
     */
    private final TextWatcher nameWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // More than 10 characters is rejected, so an 11-character name shows the max-length
            // tip, while exactly 10 passes to the character check.
            if (s.length() > 10) {
                editErrorTip.setText(getString(R.string.car_key_set_name_text_max_length, 10));
                editErrorTip.setVisibility(View.VISIBLE);
            } else if (containsInvalidChar(s.toString())) {
                editErrorTip.setText(R.string.car_key_sharing_name_invalid_char_tip);
                editErrorTip.setVisibility(View.VISIBLE);
            } else {
                editErrorTip.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Allowed characters are CJK ideographs U+4E00 to U+9FA5, ASCII letters, digits and the plain
     * space; "Car_1" is flagged because of the underscore, and tabs or other symbols are flagged
     * too.
     */
    private boolean containsInvalidChar(String name) {
        return Pattern.compile("[^\\u4E00-\\u9FA5A-Za-z0-9 ]").matcher(name).find();
    }

    @Override
    protected boolean needsNestedScroll() {
        return true;
    }

    @Override
    protected boolean isHorizontalMarginEnabled() {
        return DeviceUtils.isGestureNavigationMode();
    }

    @Override
    public void onViewCreated(
            @NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The validator, formatter and picker helper are created before any click listener is set,
        // since the time and share handlers depend on them.
        nameValidator = new EditTextValidator(this.getContext());
        timeFormatter = new TimeFormatter();
        timeSelector = new DatePickerHelper(getContext(), timeFormatter);

        shareButton = view.findViewById(R.id.share_btn);
        TextView nameTitle = view.findViewById(R.id.tv_key_name_title);
        if (!fromWearable) {
            nameTitle.setText(R.string.car_key_sharing_new_name_title_friend);
        } else {
            nameTitle.setText(R.string.car_key_sharing_new_label1);
        }
        permissionItem = view.findViewById(R.id.permission);
        startTimeItem = view.findViewById(R.id.start_time);
        endTimeItem = view.findViewById(R.id.end_time);
        // ICCOA cards relabel the end item as a "valid to" field; setTimeViewsVisible also shows
        // only that item for them.
        if (cardInfo.isICCOACarKeyCard()) {
            endTimeItem.setKey(this.getString(R.string.car_key_sharing_new_vaild_to));
        }
        periodDescView = view.findViewById(R.id.period_desc);
        keyNameInput = view.findViewById(R.id.key_name);
        keyNameInput.addTextChangedListener(nameWatcher);
        // Input filter on leading spaces; the name is also trimmed again when it is sent.
        LeadingSpaceInputFilter.addToTextView(keyNameInput);
        editErrorTip = view.findViewById(R.id.edit_error_tip);
        periodDescPattern = this.mActivity.getResources().getString(R.string.car_key_sharing_new_period_desc_pattern);
        emptyNameTip = this.mActivity.getResources().getString(R.string.car_key_sharing_detail_name_empty);

        shareButton.setOnClickListener(this::onShareClick);
        permissionItem.setItemClickListener(this::onPrivilegeClick);
        // time
        startTimeItem.setOnClickListener(this::onStartTimeClick);
        endTimeItem.setOnClickListener(this::onEndTimeClick);
        // Starts in non-custom mode, so the time items stay hidden until the custom period is
        // chosen.
        onPeriodModeChanged(false);

        // Preselects the first available privilege, if any, so sharing works without opening the
        // picker; with none, selectedPrivilege stays null and validateInput asks for one.
        CarKeyCardInfo.AbsPrivilege selectedPrivilege = this.privilegeSource.getSelectedPrivilege();
        if (selectedPrivilege != null) {
            this.selectedPrivilege = selectedPrivilege;
            this.permissionItem.setValue(selectedPrivilege.getDescription());
        }
        // 穿戴设备场景，适配样式
        if (this.fromWearable) {
            setActionBarTitle(R.string.car_key_sharing_page_title_from_list_for_wear);
            // On wearables the name is prefilled with the card's own name.
            keyNameInput.setText(cardInfo.getCardName());
            shareButton.setText(R.string.car_key_sharing_new_share_btn_from_list_for_wear);
        }

        UIConfig uiConfig = this.cardInfo.getUIConfig();
        // A config that hides the validity period forces owner mode, so validation skips the time
        // checks and launchAccountFlow falls back to the card's validTo.
        if (uiConfig != null && !uiConfig.isShowValidityPeriod()) {
            ownerPeriod = true;
            // 不显示有效期，则将有效期view整体设置为hidden
            view.findViewById(R.id.validity_period_group).setVisibility(View.GONE);
        } else {
            if (fromWearable) {
                // R.id.period_customize is in both arrays, so on wearables it is first hidden and
                // then shown again, leaving only the owner and custom choices visible.
                for (int id : hiddenPeriodIds) {
                    view.findViewById(id).setVisibility(View.GONE);
                }
                for (int id : visiblePeriodIds) {
                    RadioButton radioBtn = view.findViewById(id);
                    radioBtn.setVisibility(View.VISIBLE);
                    if (id == R.id.period_owner) {
                        radioBtn.setChecked(true);
                    }
                }
            }

            // All five period buttons feed onPeriodChecked, including the ones hidden on
            // wearables.
            ViewUtils.setupCheckGroup(
                    this::onPeriodChecked,
                    true,
                    view,
                    R.id.period_day,
                    R.id.period_week,
                    R.id.period_month,
                    R.id.period_owner,
                    R.id.period_customize
            );
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.car_key_new_sharing, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            cardInfo = bundle.getParcelable("card_info");
            fromWearable = TextUtils.equals(bundle.getString("key_intent_from"),
                    "to_car_owner_wearable");
            shareeDeviceType = bundle.getString("shareeDeviceType");
            shareableKeys = cardInfo.getShareableKeys();
        }
        // After recreation the saved count wins over the argument, because EventBus updates may
        // have changed it after the arguments were created.
        if (savedInstanceState != null) {
            shareableKeys = savedInstanceState.getString("shareableKeys");
        }

        // privilege source depending on cardType
        if (cardInfo.isDigitalCarKeyCard()) {
            // Any card that is not a digital car key card is cast to ICCOACarKeyCardInfo here.
            this.privilegeSource = new CardPrivilegeSource(cardInfo);
        } else {
            this.privilegeSource = new KeyAccessProfileSource((ICCOACarKeyCardInfo) cardInfo);
        }

        // Both view models are scoped to this fragment, and their observers are bound to the
        // fragment lifecycle rather than the view lifecycle.
        sharingSessionViewModel = new ViewModelProvider(this).get(EvreZaSharingViewModel.class);
        sharingSessionViewModel.getSharingResult()
                .observe(this, this::onShareSessionResult);
        sharingSessionViewModel.getIntentData()
                .observe(this, this::handleSlotLimitExtra);

        sharingStateViewModel = new ViewModelProvider(this).get(SharedCarKeyViewModel.class);
        sharingStateViewModel.getCarKeyLiveData()
                .observe(this, this::onShareResult);

        // Registered here and unregistered in onDestroy, so onEventMainThread receives card
        // updates for the whole fragment lifetime, not only while the view exists.
        EventBus.getDefault().register(this);
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "tsm_carKeyShare")
              .putParam("tsm_carBrandName", cardInfo.getProduct().getProductName());
        OneTrackHelper.track("tsm_dalmeDorFragment", params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is dismissed without animation and the watcher removed because the next view
        // gets new widgets; slotLimitDialog itself is kept and reused by showSlotLimitDialog.
        if (slotLimitDialog != null && slotLimitDialog.isShowing()) {
            slotLimitDialog.dismissWithoutAnimation();
        }
        keyNameInput.removeTextChangedListener(nameWatcher);
        timeSelector.dismissDialog();
    }

    private void onShareClick(View view) {
        // Short-circuit order matters: the password check launches the settings confirmation, and
        // so it must run last, only after every other check passed; its positive result resumes in
        // onActivityResult with request code 2.
        if (!checkPrerequisites() || !validateInput() || !checkSettingsPassword()) {
            return;
        }
        doShare();
    }

    private void onPrivilegeClick(View view) {
        Intent jumpIntent = CarKeySharingProfileActivity.createIntent(getContext());
        Bundle bundle = new Bundle();
        bundle.putString("card_type", cardInfo.getCardType());
        // Opens the privilege picker only when the source has a list to offer; the result comes
        // back in onActivityResult with request code 1.
        if (this.privilegeSource.fillBundle(bundle)) {
            jumpIntent.putExtras(bundle);
            startForResult(jumpIntent, 1);
        }
    }

    private void onStartTimeClick(View view) {
        pickStartTime();
    }

    private void onEndTimeClick(View view) {
        pickEndTime();
    }

    /**
     * Presets use the current time as start: day adds 86,400,000 ms, week 7 times that, month 30
     * times that, so a month ending 30 days from the tap lasts 2,592,000,000 ms.
     */
    private void onPeriodChecked(CompoundButton button, boolean checked) {
        ownerPeriod = false;
        startTime = -1;
        endTime = -1;
        // The time items are shown only when the custom button reports checked; the custom branch
        // itself sets no times, and onPeriodModeChanged restores them from the labels or opens a
        // picker.
        onPeriodModeChanged(checked && button.getId() == R.id.period_customize);
        if (button.getId() == R.id.period_day) {
            startTime = System.currentTimeMillis();
            endTime = System.currentTimeMillis() + 86400000L;
        } else if (button.getId() == R.id.period_week) {
            startTime = System.currentTimeMillis();
            endTime = System.currentTimeMillis() + 86400000L * 7;
        } else if (button.getId() == R.id.period_month) {
            startTime = System.currentTimeMillis();
            endTime = System.currentTimeMillis() + 86400000L * 30;
        } else if (button.getId() == R.id.period_owner) {
            // Owner mode takes the card's own validity bounds; an empty validFrom or validTo
            // leaves that bound at -1, which validateInput tolerates because ownerPeriod is set.
            ownerPeriod = true;
            String validFrom = cardInfo.getValidFrom();
            if (!TextUtils.isEmpty(validFrom)) {
                startTime = DateUtils.parseDateTime(validFrom, "yyyy-MM-dd HH:mm:ss");
            }
            String validTo = cardInfo.getValidTo();
            if (!TextUtils.isEmpty(validTo)) {
                endTime = DateUtils.parseDateTime(validTo, "yyyy-MM-dd HH:mm:ss");
            }
        }
    }

    /**
     * Built once and reused; it cannot be cancelled, so the user must confirm.
     */
    private void showSlotLimitDialog() {
        if (slotLimitDialog == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.car_key_sharing_slot_id_limited_dialog_title);
            builder.setMessage(R.string.car_key_sharing_slot_id_limited_dialog_content);
            builder.setPositiveButton(R.string.alert_button_roger, this::onSlotDialogConfirm);
            builder.setCancelable(false);
            slotLimitDialog = builder.create();
        }
        slotLimitDialog.show();
    }

    private void onSlotDialogConfirm(final DialogInterface dialog, final int which) {
        // Confirming posts false, which handleSlotLimitExtra ignores, so the dialog is not
        // reopened.
        sharingSessionViewModel.postExtraData(false);
    }

    /**
     * Picker callback: timestamp is the formatted label and value the epoch time. An end time is
     * shown only if onCustomEndTimeChanged accepted it, meaning endTime equals value afterwards; a
     * rejected end leaves the old label and reopens the picker.
     */
    private void onTimeSelected(final SingleLineItemView item, final String timestamp, long value) {
        if (item == this.startTimeItem) {
            onCustomStartTimeChanged(value);
        } else if (item == this.endTimeItem) {
            onCustomEndTimeChanged(value);
            if (endTime != value) {
                return;
            }
        }
        item.setValue(timestamp);
    }

    private void updatePeriodDesc() {
        // Shows nothing until both bounds are set and ordered, so an earlier description stays
        // visible while one bound is missing.
        if (startTime == -1 || endTime == -1 || startTime > endTime)
            return;

        // Whole days, rounded down: 36 hours gives 1 day and 23 hours gives 0.
        long days = (endTime - startTime) / (24 * 3600 * 1000);
        periodDescView.setText(String.format(periodDescPattern, days));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled pickers and a canceled password confirmation do nothing, so the user stays on
        // the form.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                selectedPrivilege = privilegeSource.readPrivilegeResult(data);
                permissionItem.setValue(selectedPrivilege.getDescription());
            } else if (requestCode == 2) {
                // The password was confirmed after all other checks passed in onShareClick, so the
                // share runs without validating again.
                doShare();
            }
        }
    }

    private void doShare() {
        // Digital cards ask the session view model for a sharing session; the result arrives in
        // onShareSessionResult.
        if (cardInfo.isDigitalCarKeyCard()) {
            showErrorDialog(R.string.car_key_sharing_link_tip);
            setProgressCancelable(false);
            sharingSessionViewModel.requestSharing(
                    cardInfo,
                    keyNameInput.getText().toString().trim(),
                    startTime,
                    endTime,
                    Integer.parseInt(selectedPrivilege.getValue()),
                    getShareType()
            );
        } else {
            launchAccountFlow();
        }

        // The share-click analytics event is sent for both card kinds, as soon as the request has
        // been started.
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "tsm_carKeyShare").putParam("tsm_clickId", "toShare");
        OneTrackHelper.track("tsm_pageClick", params);
    }

    /**
     * Packs the key id, trimmed name, end time and access code; wearable shares stay in this
     * screen through SharedCarKeyViewModel, while phone shares continue in
     * ICCOAUserAccountActivity.
     */
    private void launchAccountFlow() {
        Bundle bundle = new Bundle();
        bundle.putString("carKeyId", cardInfo.getCardId());
        bundle.putString("cardName", keyNameInput.getText().toString().trim());
        // 默认有效期为有效终期
        long validTo = endTime == -1 ? DateUtils.parseDateTime(cardInfo.getValidTo(), "yyyy-MM-dd HH:mm:ss") : endTime;
        // An unset endTime, as in owner mode, falls back to the card's validTo parsed as
        // "yyyy-MM-dd HH:mm:ss".
        bundle.putLong("extra_time", validTo);
        bundle.putString("accessCode", selectedPrivilege.getValue());
        if (fromWearable) {
            sharingStateViewModel.shareAccountKey(bundle);
        } else {
            Intent intent = new Intent(mActivity, ICCOAUserAccountActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Handles the account-flow result for wearable shares: idle shows the link-tip dialog and
     * keeps the state, canceled is ignored, and success or failure hides the progress and resets
     * the state at the end.
     */
    private void onShareResult(final SharedCarKeyViewModel.ResultState state) {
        if (state.isIdle()) {
            showErrorDialog(R.string.car_key_sharing_link_tip);
            return;
        } else if (state.isCanceled()) {
            return;
        }

        postHideProgress();
        if (state.isSuccess()) {
            notifyInvitationUpdate();
            CarKeyCardInfo.SharingConfig config = cardInfo.getSharingConfig();
            Intent intent = new Intent();
            intent.setPackage(config.getWearPkg());

            // The source type is fixed at 2; data[0] of the ServiceResult is used as the shareId,
            // and the wireless capability list is encoded with ByteUtils before being placed in
            // the link.
            String beforeEncode = String.format("iccoa://evreza.xiaomi.com/v1?friendlyName=%s&sourceType=%d&brandId=%s&technology=%s&shareId=%s&vehicleId=%s&art=%s",
                    keyNameInput.getText().toString().trim(),
                    2,
                    cardInfo.getVehicleBrandId(),
                    ByteUtils.encodeList(Arrays.asList(((ICCOACarKeyCardInfo) cardInfo).getVehicleWirelessCapabilities())),
                    ((ServiceResult) state.getData()).data[0],
                    cardInfo.getVehicleId(),
                    cardInfo.getProduct().getCardArt());
            // The whole inner link is percent-encoded so its own "?", "&" and "=" stay inside the
            // single relay_server value of the wear link.
            String relayData = Uri.encode(beforeEncode);
            String s = config.getWearLink() + "&relay_server=" + relayData;
            Logger.info("iccoa link: " + beforeEncode + " , " + s);

            intent.setData(Uri.parse(s));
            // NEW_TASK lets the target app start in its own task; a missing or outdated target app
            // ends in a toast instead of a crash.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(mAppContext, R.string.car_key_sharing_check_app_version_tip, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mAppContext, state.getMessage(), Toast.LENGTH_SHORT)
                    .show();
        }
        // Resetting after each handled result keeps the same state from being handled again.
        sharingStateViewModel.resetCarKeyState();
    }

    private void notifyInvitationUpdate() {
        // The broadcast goes only to this app's own package, and only when com.xiaomi.evreza
        // has version code 221 or higher.
        if (DeviceUtils.getVersionCode(mAppContext, "com.xiaomi.evreza") >= 221) {
            Intent intent = new Intent("com.miui.dalmedor.action.UPDATE_SHARED_INVITATION");
            intent.putExtra("keyId", cardInfo.getKeyId());
            intent.setPackage(mActivity.getPackageName());
            mActivity.sendBroadcast(intent);
        }
    }

    /**
     * Only wearable sharing has prerequisites: the health app package must be installed, with a
     * prompt offering the store page if it is not, and the wear side must support the card type.
     */
    private boolean checkPrerequisites() {
        if (fromWearable) {
            if (!AppUtils.isPackageInstalled(mAppContext, "com.mi.health")) {
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.car_key_sharing_check_app_dialog_title)
                        .setMessage(R.string.car_key_sharing_check_app_dialog_msg)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.confirm, this::openHealthAppStore)
                        .create()
                        .show();
                return false;
            }
            if (!WearInfoQuery.isVersionSupported(mAppContext, cardInfo.isICCOACarKeyCard())) {
                Toast.makeText(mAppContext, R.string.car_key_sharing_check_app_version_tip, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * For supported vehicle brands on a secured device, the system settings password confirmation
     * must succeed first; returning false stops onShareClick, and doShare resumes from
     * onActivityResult.
     */
    private boolean checkSettingsPassword() {
        if (CardTypeUtils.isSupportedAid(cardInfo.getVehicleBrandId()) && KeyguardUtils.isDeviceSecure2(mActivity)) {
            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.MiuiConfirmCommonPassword");
            startForResult(intent, 2);
            return false;
        } else {
            return true;
        }
    }

    private void openHealthAppStore(final DialogInterface dialog, final int which) {
        ViewUtil.openMarketDetails(mAppContext, "com.mi.health");
    }

    /**
     * Zero or a negative count shows the limit tip; text that is not a number shows the
     * server-response error instead of allowing the share.
     */
    private boolean checkShareableKeyCount() {
        try {
            if (Integer.parseInt(shareableKeys) <= 0) {
                Toast.makeText(mAppContext, R.string.car_key_shared_number_limited_tip, Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (NumberFormatException e) {
            Logger.error("parse shareableKeys", e);
            Toast.makeText(mAppContext, R.string.wrong_rsp_from_server, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean validateInput() {
        // Checks run cheapest first and each shows its own message, so only the first failing rule
        // is reported.
        if (!NetworkUtils.isNetworkAvailable(mAppContext)) {
            Toast.makeText(mActivity, R.string.no_network_error, Toast.LENGTH_SHORT).show();
            return false;
        }

        // The name must pass the watcher's length and character rules (shown by the tip) and the
        // validator's empty check.
        if (editErrorTip.getVisibility() == View.VISIBLE ||
                !nameValidator.validate(keyNameInput, emptyNameTip)) {
            return false;
        }

        // 标识权限不能为空
        if (selectedPrivilege == null) {
            Toast.makeText(mActivity, R.string.car_key_sharing_permission_tip, Toast.LENGTH_SHORT).show();
            return false;
        }

        // 有效期和临时不能为空
        if (!ownerPeriod && (startTime == -1 || endTime == -1)) {
            // Outside owner mode both bounds are required, so a custom period with only a start
            // time is rejected here.
            Toast.makeText(mActivity, R.string.car_key_sharing_custom_time_empty_tip, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!ownerPeriod) {
            // The end must still be in the future and strictly more than 30 minutes (1,800,000 ms)
            // after the start; exactly 30 minutes is rejected.
            if (endTime < System.currentTimeMillis() || (endTime - startTime) <= 30 * 60 * 1000) {
                Toast.makeText(mActivity, R.string.car_key_sharing_custom_time_tip, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        if (!checkShareableKeyCount()) {
            return false;
        }

        return true;
    }

    /**
     * Share type is 2 for wearable entry, 3 when the sharee device type is "w", and 1 otherwise;
     * the wearable check comes first and wins.
     */
    private int getShareType() {
        if (this.fromWearable) {
            return 2;
        } else if (TextUtils.equals(shareeDeviceType, "w")) {
            return 3;
        } else {
            return 1;
        }
    }

    private static void retryPickTime(CarKeyNewSharingFragment fragment, int pickerType, SingleLineItemView view) {
        fragment.pickTimeAfterClearFocus(pickerType, view);
    }

    /**
     * Handles the digital card sharing session: success builds either a wear relay link or a
     * sharing sheet intent, error code 22036 is sent to the slot-limit dialog path, and any other
     * code shows its error text.
     */
    private void onShareSessionResult(final ServiceResult serviceResult) {
        postHideProgress();
        if (serviceResult.isSuccess()) {
            notifyInvitationUpdate();
            EvreZaSharingSession sharingSession = (EvreZaSharingSession) serviceResult.data[0];
            if (fromWearable) {
                Intent intent = new Intent();
                CarKeyCardInfo.SharingConfig config = cardInfo.getSharingConfig();
                intent.setPackage(config.getWearPkg());

                // 拆分分享link，在fragment前拼接品牌、密码和卡面参数
                String[] splitLink = sharingSession.getUri().toString().split("#");
                // The session URI is split at "#": the part before gets brandId, an optional
                // password and art appended, so "base?a=1#code" becomes
                // "base?a=1&brandId=B&art=A#code".
                String shareeCode = splitLink[0] + "&brandId=" + cardInfo.getVehicleBrandId();

                // The password is added only when the config requires both activation and a
                // sharing password.
                if (config.isActivationRequired() && config.isSharingPasswordRequired()) {
                    shareeCode += "&pwd=" + sharingSession.getPassword();
                }
                shareeCode += "&art=" + cardInfo.getProduct().getCardArt();

                // The rebuilt link is encoded as a whole, fragment included, so it travels as one
                // relay_server value.
                String shareeCodeEnCoded = Uri.encode(shareeCode + "#" + splitLink[1]);

                String s = config.getWearLink() + "&relay_server=" + shareeCodeEnCoded;
                intent.setData(Uri.parse(s));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mAppContext, R.string.car_key_sharing_check_app_version_tip, Toast.LENGTH_SHORT).show();
                }
            } else {
                Intent intent = new Intent(mActivity, CarKeySharingSheetActivity.class);
                intent.putExtra("card_info", cardInfo);
                String password = sharingSession.getPassword();
                if (!TextUtils.isEmpty(password)) {
                    intent.putExtra("pwd", password);
                }

                Uri sharingUri = sharingSession.getUri();
                String data;
                // Sharee type "n" gets the session URI unchanged; any other type gets the base
                // link tagged with "&t=" plus the type and the fragment encoded separately, for
                // example type "w" gives base&t=w#encodedCode.
                if (TextUtils.equals(shareeDeviceType, "n")) {
                    data = sharingUri.toString();
                } else {
                    final String sharingCode = sharingUri.getFragment();
                    data = sharingSession.getBaseLink() + "&t=" + shareeDeviceType + "#" + Uri.encode(sharingCode);
                }
                intent.putExtra("extra_data", data);
                startActivity(intent);
            }
        } else {
            int code = serviceResult.code;
            if (code == 22036) {
                // Instead of a toast, this posts true through the view model; handleSlotLimitExtra
                // shows the slot-limit dialog when the posted intent carries extra_data true.
                sharingSessionViewModel.postExtraData(true);
            } else {
                Toast.makeText(mActivity, ErrorCodes.getErrorText(mActivity, code), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void handleSlotLimitExtra(Intent intent) {
        if (intent.getBooleanExtra("extra_data", false)) {
            showSlotLimitDialog();
        }
    }

    /**
     * Accepts an end only if it is more than 30 minutes after startTime; with startTime still -1
     * almost any end passes. A rejected end shows a toast and reopens the end picker.
     */
    private void onCustomEndTimeChanged(long time) {
        if (time - startTime > 1800000L) {
            // Picking the same end again skips the description update; onTimeSelected still shows
            // it because endTime equals the value.
            if (endTime == time) {
                return;
            }
            endTime = time;
            updatePeriodDesc();
        } else {
            Toast.makeText(mActivity, R.string.car_key_sharing_custom_time_tip, Toast.LENGTH_SHORT).show();
            pickEndTime();
        }
    }

    private void onCustomStartTimeChanged(long value) {
        // Re-picking the same start changes nothing, but still leads on to the end picker if no
        // end has been chosen.
        if (startTime == value) {
            if (TextUtils.isEmpty(endTimeItem.getValue())) {
                pickEndTime();
            }
            return;
        }
        startTime = value;
        updatePeriodDesc();
        // A new start that leaves 30 minutes or less before the existing end forces a new end
        // pick; the old end label stays until a valid end is picked.
        if (endTime != -1 && endTime - value <= 1800000L) {
            Toast.makeText(mActivity, R.string.car_key_sharing_custom_time_tip, Toast.LENGTH_SHORT).show();
            pickEndTime();
        } else if (TextUtils.isEmpty(endTimeItem.getValue())) {
            pickEndTime();
        }
    }

    private void setTimeViewsVisible(boolean visible) {
        // ICCOA cards show only the end item and no period description; their start is always the
        // current time (see onPeriodModeChanged).
        if (cardInfo.isICCOACarKeyCard()) {
            endTimeItem.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else {
            startTimeItem.setVisibility(visible ? View.VISIBLE : View.GONE);
            endTimeItem.setVisibility(visible ? View.VISIBLE : View.GONE);
            periodDescView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void pickEndTime() {
        pickTimeHidingKeyboard(R.string.car_key_sharing_new_end_time, endTimeItem);
    }

    private void pickStartTime() {
        pickTimeHidingKeyboard(R.string.car_key_sharing_new_start_time, startTimeItem);
    }

    private void showTimePicker(int resId, final SingleLineItemView item) {
        timeSelector.showDatePickerByResId(resId, (timestamp, value) -> onTimeSelected(item, timestamp, value));
    }

    private void pickTimeHidingKeyboard(int pickerType, SingleLineItemView view) {
        // When the keyboard is hidden the picker opens at once; otherwise it waits for the hide
        // callback so the dialog does not appear under the keyboard.
        if (!ViewUtil.isImeVisible(mAppContext, keyNameInput)) {
            showTimePicker(pickerType, view);
            return;
        }
        final InputMethodManager imm = (InputMethodManager) mAppContext.getSystemService("input_method");
        // hideSoftInputFromWindow returns false when nothing was hidden, and then no callback will
        // come, so the picker is opened directly.
        if (!imm.hideSoftInputFromWindow(keyNameInput.getWindowToken(), 0,
                new SoftInputResultReceiver(this, pickerType, view))) {
            this.pickTimeAfterClearFocus(pickerType, view);
        }
    }

    private void pickTimeAfterClearFocus(int pickerType, SingleLineItemView view) {
        // Clearing focus from the name field keeps the keyboard from coming back while the picker
        // is shown.
        keyNameInput.clearFocus();
        showTimePicker(pickerType, view);
    }

    /**
     * Restores the times that onPeriodChecked reset to -1. For digital cards the start and end
     * come from the shown labels, and the start picker opens first if no start label exists yet.
     * Other cards start now and take the end from its label or open the end picker.
     */
    private void onPeriodModeChanged(boolean custom) {
        setTimeViewsVisible(custom);
        if (cardInfo.isDigitalCarKeyCard()) {
            if (custom && TextUtils.isEmpty(startTimeItem.getValue())) {
                pickStartTime();
            } else if (custom) {
                // Rebuilt from the minute-precision label, so a start picked earlier returns
                // without its seconds.
                startTime = this.timeFormatter.parseTime(this.startTimeItem.getValue());
                if (!TextUtils.isEmpty(endTimeItem.getValue())) {
                    endTime = this.timeFormatter.parseTime(this.endTimeItem.getValue());
                }
            }
        } else {
            if (custom) {
                // Re-choosing custom on ICCOA cards always moves the start to the current time,
                // even if an end label from before is reused.
                startTime = System.currentTimeMillis();

                if (TextUtils.isEmpty(endTimeItem.getValue())) {
                    pickEndTime();
                } else {
                    endTime = this.timeFormatter.parseTime(this.endTimeItem.getValue());
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the latest count, which may come from an EventBus update rather than the
        // arguments.
        outState.putString("shareableKeys", shareableKeys);
    }

    /**
     * Called by EventBus on the main thread for every posted CarKeyCardInfoEvent; only an event
     * for the same card id updates the count, so another card's event cannot change this screen.
     */
    public void onEventMainThread(CarKeyCardInfoEvent event) {
        if (TextUtils.equals(event.getCardInfo().getCardId(), this.cardInfo.getCardId())) {
            shareableKeys = event.getCardInfo().getShareableKeys();
        }
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // The share button gets its own horizontal margin after the base class applies the
        // screen-wide margin.
        ViewUtil.setMarginHorizontal(shareButton, R.dimen.button_common_horizontal_margin);
    }
}
