/*
 * Lets the user pick a user-authentication policy for a digital key and writes it back through
 * EvreZaClient. onViewCreated reads the key id and a starting policy from the arguments, builds
 * the four options and asks the client for the current policy. Only that reply sets selectedId and
 * creates the radio buttons. Tapping another option goes through ensureFingerprintEnrolled. If the
 * check passes, the option becomes selectedId. If it fails, the option waits in pendingId and
 * onResume either adopts it or puts the check back. Save sends selectedId with updateKeyStatus and
 * closes the screen on success.
 */
package com.miui.tsmclient.ui.evreza;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.tsmclient.R;
import com.miui.dalmedor.evreza.ccc.api.EvreZaClient;
import com.miui.dalmedor.evreza.ccc.api.ResultCallback;
import com.miui.dalmedor.ui.ProgressFragment;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.tsmclient.util.digitalkey.CarKeyAuthPolicyTranslator;

import fingerprint.FingerprintHelper;
import tracking.OneTrackHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for choosing one of four user-authentication policies for a digital key and saving it
 * through EvreZaClient. selectedId is the policy that Save sends. pendingId is the option the
 * user last tapped, kept so onResume can adopt it after the fingerprint check.
 */
public class AuthPolicySettingFragment extends ProgressFragment {
    /**
     * Holds one RadioButton per entry of profiles, added in list order, so restoreCheckedButton
     * uses a profile index directly as a child index.
     */
    private RadioGroup radioGroup;
    private List<AuthPolicyOption> profiles;
    private Button saveButton;
    private String selectedId;
    private String evreZaId;

    private String pendingId;
    private String fpMessage;

    /**
     * Set when a tap could not be applied because the enrollment check returned false; onResume
     * reads it to settle pendingId against selectedId.
     */
    private boolean selectionFailed;

    /**
     * Pixel sizes for the title and subtitle spans, read in onViewCreated before any radio button
     * is built.
     */
    private int titleSize;
    private int subtitleSize;

    /**
     * The reply replaces any selectedId taken from the arguments. On success, selectedId and
     * pendingId both take the returned policy. On error, selectedId falls back to the off policy
     * and pendingId is left as it was. The buttons are built only in these callbacks, so the
     * screen shows no options until the client answers.
     */
    private void fetchSelectedPolicy() {
        showProgress();
        EvreZaClient.getInstance(getContext()).getKeyProperty(evreZaId, new ResultCallback<String>() {
            @Override
            public void onResult(String type) {
                hideProgress();
                setSelectedId(AuthPolicySettingFragment.this, type);
                setPendingId(AuthPolicySettingFragment.this, type);
                updateRadioButtons(AuthPolicySettingFragment.this);
            }

            @Override
            public void onError(Throwable e) {
                hideProgress();
                AuthPolicySettingFragment.setSelectedId(AuthPolicySettingFragment.this, "dk_user_auth_policy_off");
                updateRadioButtons(AuthPolicySettingFragment.this);
            }
        });
    }

    /**
     * Puts the title and an optional subtitle on separate lines, each with its own absolute text
     * size. The options built in initProfiles all return a null subtitle, so their text is the
     * title alone and only the title span is applied.
     */
    private void bindProfileText(AuthPolicyOption profileInfo, TextView textView) {
        StringBuilder builder = new StringBuilder();
        builder.append(profileInfo.getTitle());
        if (!TextUtils.isEmpty(profileInfo.getSubtitle())) {
            builder.append("\n").append(profileInfo.getSubtitle());
        }
        SpannableStringBuilder text = new SpannableStringBuilder(builder.toString());
        int titleLen = profileInfo.getTitle().length();
        text.setSpan(new AbsoluteSizeSpan(titleSize), 0, titleLen, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        if (!TextUtils.isEmpty(profileInfo.getSubtitle())) {
            text.setSpan(new AbsoluteSizeSpan(subtitleSize), profileInfo.getSubtitle().length(), text.length() - titleLen, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);
    }

    /**
     * Linear search for the option whose id equals selectedId. It returns -1 when selectedId is
     * null or matches none of the four, for example a policy id from the client that is not in the
     * list.
     */
    private int findSelectedIndex() {
        for (int i = 0; i < profiles.size(); i++) {
            AuthPolicyOption profile = profiles.get(i);
            if (TextUtils.equals(selectedId, profile.getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Appends one button per option and does not clear the group first. It runs from the
     * fetchSelectedPolicy callback.
     */
    private void addRadioButtons() {
        for (AuthPolicyOption profile : profiles) {
            RadioButton radioButton = (RadioButton) LayoutInflater.from(getContext()).inflate(R.layout.car_key_profile_item, radioGroup, false);
            radioGroup.addView(radioButton);
            bindProfileText(profile, radioButton);
            // The matching button is checked before the listener is attached, so this initial
            // check never reaches onProfileChecked.
            if (TextUtils.equals(selectedId, profile.getId())) {
                radioButton.setChecked(true);
            }
            // The tag carries the option so that onProfileChecked can read its id back from the
            // button.
            radioButton.setTag(profile);
            radioButton.setOnCheckedChangeListener(checkedListener);
        }

    }

    /**
     * The order here fixes the button order, and with it the indexes that findSelectedIndex
     * returns. The fetch starts last because its callback builds buttons from profiles.
     */
    private void initProfiles() {
        profiles = new ArrayList<>();
        Resources resources = getResources();
        profiles.add(new SimpleAuthPolicyOption("dk_user_auth_policy_off", CarKeyAuthPolicyTranslator.getDisplayName(resources, "dk_user_auth_policy_off")));
        profiles.add(new SimpleAuthPolicyOption("dk_user_auth_policy_access", CarKeyAuthPolicyTranslator.getDisplayName(resources, "dk_user_auth_policy_access")));
        profiles.add(new SimpleAuthPolicyOption("dk_user_auth_policy_engine", CarKeyAuthPolicyTranslator.getDisplayName(resources, "dk_user_auth_policy_engine")));
        profiles.add(new SimpleAuthPolicyOption("dk_user_auth_policy_always", CarKeyAuthPolicyTranslator.getDisplayName(resources, "dk_user_auth_policy_always")));

        fetchSelectedPolicy();
    }

    /**
     * Whichever dialog button was pressed, the check moves back to selectedId. Posting to the
     * button's queue runs this after the current click handling returns.
     */
    private void onAuthDialogClick(CompoundButton button, DialogInterface dialog, int which) {
        button.post(this::restoreCheckedButton);
    }

    /**
     * Only the newly checked button is handled; the unchecked event that RadioGroup sends for the
     * previous button is ignored.
     */
    private void onProfileChecked(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            Object tag = compoundButton.getTag();
            if (tag instanceof AuthPolicyOption) {
                AuthPolicyOption profile = (AuthPolicyOption) tag;
                // A tap on the option already in selectedId does nothing. Otherwise, if
                // ensureFingerprintEnrolled returns true, the tap becomes selectedId at once. If
                // it returns false, selectedId keeps its old value and selectionFailed is set. The
                // listener passed in, if invoked, puts the check back on selectedId. pendingId
                // records the tap in both branches for onResume.
                if (!TextUtils.equals(selectedId, profile.getId())) {
                    // TODO 这里是否可以换成ConfirmAlertDialog?
                    if (ensureFingerprintEnrolled((dialog, which) -> onAuthDialogClick(compoundButton, dialog, which), fpMessage)) {
                        selectedId = profile.getId();
                    } else {
                        selectionFailed = true;
                    }
                    pendingId = profile.getId();
                }
            }
        }
    }

    private void onSaveClicked(View v) {
        saveSelection();
    }

    /**
     * A missing bundle leaves evreZaId and selectedId null. The policy read here is only a
     * starting value until fetchSelectedPolicy answers.
     */
    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            selectedId = CarKeyAuthPolicyTranslator.toPolicyId(bundle.getString("CarKeyUASettingActivity.uaValue"));
            evreZaId = bundle.getString("extra_digital_key_id");
        }
    }

    /**
     * The dialog is shown before the guard below. The request is sent only when there is a context
     * and a non-empty selectedId. Success shows a toast and closes the activity. Failure shows a
     * toast and keeps the screen open, so Save can be pressed again.
     */
    private void saveSelection() {
        showErrorDialog(R.string.car_key_detail_saving);
        Context context = getContext();
        if (context == null || TextUtils.isEmpty(selectedId)) {
            return;
        }
        EvreZaClient.getInstance(context).updateKeyStatus(evreZaId, selectedId, new ResultCallback<Void>() {
            @Override
            public void onResult(Void unused) {
                postHideProgress();
                ViewUtil.showToastFromResource(mAppContext, R.string.car_key_detail_save_success);
                finishActivity();
            }

            @Override
            public void onError(Throwable e) {
                postHideProgress();
                ViewUtil.showToastFromResource(mAppContext, R.string.car_key_detail_save_failed);
            }
        });
    }

    /**
     * Checking the button fires onProfileChecked, but because its id equals selectedId the
     * listener returns without changing any state. Nothing happens when selectedId is not among
     * the options.
     */
    private void restoreCheckedButton() {
        if (findSelectedIndex() > -1) {
            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(findSelectedIndex());
            radioButton.setChecked(true);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are read first so that evreZaId is set before initProfiles starts the fetch.
        readArguments();
        setActionBarTitle(R.string.car_key_detail_menu_setting);

        // The sizes and fpMessage are loaded before initProfiles, since the fetch callback and
        // later taps use them.
        Resources res = view.getResources();
        titleSize = res.getDimensionPixelSize(R.dimen.car_key_sharing_title);
        subtitleSize = res.getDimensionPixelSize(R.dimen.car_key_sharing_subtitle);
        fpMessage = res.getString(R.string.car_key_detail_ua_setting_fp_msg);

        radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);

        saveButton = (Button) view.findViewById(R.id.save_btn);
        saveButton.setOnClickListener(this::onSaveClicked);

        initProfiles();
        setProgressCancelable(false);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.car_key_ua_setting, container, false);
    }

    @Override
    protected boolean needsNestedScroll() {
        return true;
    }

    @Override
    protected boolean isHorizontalMarginEnabled() {
        return DeviceUtils.isGestureNavigationMode();
    }

    /**
     * As an instance field this is assigned at construction, before addRadioButtons can attach it
     * to any button.
     */
    private final CompoundButton.OnCheckedChangeListener checkedListener = this::onProfileChecked;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reports whatever policy selectedId holds when the fragment ends, even if Save was never
        // pressed.
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "tsm_authenticationMethodSetting")
                .putParam("tsm_verificationMethod", selectedId);
        OneTrackHelper.track("tsm_pageFinish", params);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: selectedId is off, the user taps always and the check returns false, so
        // pendingId is always. If FingerprintHelper now reports fingerprints available, selectedId
        // becomes always and that button stays checked. If not, pendingId goes back to off and the
        // off button is checked again.
        if (selectionFailed) {
            FingerprintHelper helper = new FingerprintHelper(mAppContext);
            if (!helper.isFingerprintAvailable()) {
                pendingId = selectedId;
                restoreCheckedButton();
            } else {
                selectedId = pendingId;
            }
        }
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();

        ViewUtil.setMarginHorizontal(saveButton, R.dimen.button_common_horizontal_margin);
    }

    /**
     * Fixed option with no subtitle; the constructor takes the id before the title.
     */
    public static class SimpleAuthPolicyOption implements AuthPolicyOption {

        private final String title;
        private final String id;

        public SimpleAuthPolicyOption(String id, String title) {
            this.id = id;
            this.title = title;
        }

        @Override
        public String getSubtitle() {
            return null;
        }

        @Override
        public String getId() {
            return this.id;
        }

        @Override
        public String getTitle() {
            return this.title;
        }
    }

    /**
     * Type stored as each radio button's tag. A null or empty subtitle shows the title alone.
     */
    public interface AuthPolicyOption {
        String getSubtitle();

        String getId();

        String getTitle();
    }

    /**
     * These static helpers let the anonymous callback in fetchSelectedPolicy set fields and build
     * buttons on the enclosing fragment.
     */
    private static void setPendingId(AuthPolicySettingFragment AuthPolicySettingFragment, String pendingId) {
        AuthPolicySettingFragment.pendingId = pendingId;
    }

    private static void setSelectedId(AuthPolicySettingFragment AuthPolicySettingFragment, String selectedId) {
        AuthPolicySettingFragment.selectedId = selectedId;
    }

    /**
     * Only delegates to addRadioButtons, so each call appends another set of buttons.
     */
    private static void updateRadioButtons(AuthPolicySettingFragment AuthPolicySettingFragment) {
        AuthPolicySettingFragment.addRadioButtons();
    }
}
