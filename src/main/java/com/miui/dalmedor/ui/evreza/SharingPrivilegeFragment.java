/*
 * Shows car-key sharing privileges as radio buttons and returns the one the user picks. onCreate
 * reads the card type from the arguments and picks a helper: entitlements for "EVREZA", access
 * profiles otherwise. Both helpers read the list from "EntitlementS" and the current choice from
 * "selectedEntitlement". A tap maps the checked index back to the helper's list and returns that
 * item as a parcelable in a RESULT_OK intent, then finishes the activity. getPrivileges must run
 * before selectPrivilege, because it fills the list that selectPrivilege indexes.
 */
package com.miui.dalmedor.ui.evreza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.Preference;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;
import com.miui.dalmedor.ui.widget.BasePreferenceFragment;
import com.miui.dalmedor.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import miuix.preference.RadioButtonPreference;
import miuix.preference.RadioButtonPreferenceCategory;

public class SharingPrivilegeFragment extends BasePreferenceFragment {
    /**
     * The preselected privilege from the arguments; the matching radio button is pre-checked by
     * comparing getValue strings.
     */
    private CarKeyCardInfo.AbsPrivilege selectedPrivilege;
    private String cardType;
    private List<CarKeyCardInfo.AbsPrivilege> entitlements;
    private PrivilegeHelper privilegeHelper;
    private Activity activity;

    private void initPreferences() {
        // A null or empty list adds no radio buttons and no click listener, so nothing can be
        // chosen.
        if (CollectionUtils.isListEmpty(entitlements)) {
            return;
        }
        // Needs the "profile_group" category from the preference XML, so this runs after
        // super.onCreate.
        RadioButtonPreferenceCategory preferenceCategory = (RadioButtonPreferenceCategory) findPreference("profile_group");
        for (CarKeyCardInfo.AbsPrivilege entitlement : entitlements) {
            RadioButtonPreference radioButtonPreference = new RadioButtonPreference(activity);
            radioButtonPreference.setTitle(entitlement.getDescription());
            radioButtonPreference.setSummary(entitlement.getLongDescription());
            preferenceCategory.addPreference(radioButtonPreference);
            // Matching uses value equality because the preselected privilege and the list items
            // come from separate parcelables.
            if (selectedPrivilege != null && TextUtils.equals(entitlement.getValue(), selectedPrivilege.getValue())) {
                preferenceCategory.setCheckedPreference(radioButtonPreference);
            }
        }
        preferenceCategory.setOnPreferenceClickListener(
                (preference) -> onPrivilegeSelected(preferenceCategory, preference));
    }

    private boolean onPrivilegeSelected(
            RadioButtonPreferenceCategory preferenceCategory, Preference preference) {
        Intent resultIntent = new Intent();
        Bundle data = new Bundle();
        // Buttons are added in list order, so the checked index equals the position in the
        // helper's list. For example, checking the third button selects item 2.
        privilegeHelper.selectPrivilege(data, preferenceCategory.getCheckedIndex());
        resultIntent.putExtras(data);
        activity.setResult(Activity.RESULT_OK, resultIntent);
        activity.finish();
        // The activity is already finishing by this point.
        return false;
    }

    @Override
    protected void onCreatePreferencesImpl(Bundle savedState, String rootKey) {
        setPreferencesFromResource(R.xml.car_key_sharing_prifile_preference, rootKey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this.getActivity();
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            cardType = arguments.getString("card_type");
            // "EVREZA" cards use entitlements and every other type uses access profiles.
            // Without arguments no helper is created and entitlements stays unset.
            if (TextUtils.equals(cardType, "EVREZA")) {
                privilegeHelper = new EntitlementPrivilegeHelper();
            } else {
                privilegeHelper = new AccessProfilePrivilegeHelper();
            }
            selectedPrivilege = privilegeHelper.getSelectedPrivilege(arguments);
            entitlements = privilegeHelper.getPrivileges(arguments);
        }
        initPreferences();
    }

    abstract static class PrivilegeHelper {
        public abstract boolean selectPrivilege(Bundle bundle, int i);

        public abstract CarKeyCardInfo.AbsPrivilege getSelectedPrivilege(Bundle bundle);

        public abstract List<CarKeyCardInfo.AbsPrivilege> getPrivileges(Bundle bundle);
    }

    static class AccessProfilePrivilegeHelper extends PrivilegeHelper {
        private ICCOACarKeyCardInfo.KeyAccessProfile selectedProfile;
        private List<ICCOACarKeyCardInfo.KeyAccessProfile> profiles;

        @Override
        public boolean selectPrivilege(Bundle bundle, int checkIndex) {
            // profiles is set only by getPrivileges; the chosen profile is written under
            // "selectedEntitlement", the same key the arguments use.
            selectedProfile = profiles.get(checkIndex);
            if (selectedProfile != null) {
                bundle.putParcelable("selectedEntitlement", selectedProfile);
                return true;
            }
            return false;
        }

        @Override
        public CarKeyCardInfo.AbsPrivilege getSelectedPrivilege(Bundle bundle) {
            selectedProfile = bundle.getParcelable("selectedEntitlement");
            return selectedProfile;
        }

        @Override
        public List<CarKeyCardInfo.AbsPrivilege> getPrivileges(Bundle bundle) {
            // Copying into a new ArrayList widens the element type to AbsPrivilege for the
            // fragment.
            profiles = bundle.getParcelableArrayList("EntitlementS");
            return new ArrayList<>(profiles);
        }
    }

    static class EntitlementPrivilegeHelper extends PrivilegeHelper {
        private CarKeyCardInfo.Entitlement selectedEntitlement;
        private List<CarKeyCardInfo.Entitlement> entitlements;

        @Override
        public boolean selectPrivilege(Bundle bundle, int checkIndex) {
            // Same flow as the access-profile helper, using CarKeyCardInfo.Entitlement items under
            // the same bundle keys.
            selectedEntitlement = entitlements.get(checkIndex);
            if (selectedEntitlement != null) {
                bundle.putParcelable("selectedEntitlement", selectedEntitlement);
                return true;
            }
            return false;
        }

        @Override
        public CarKeyCardInfo.AbsPrivilege getSelectedPrivilege(Bundle bundle) {
            selectedEntitlement = bundle.getParcelable("selectedEntitlement");
            return selectedEntitlement;
        }

        @Override
        public List<CarKeyCardInfo.AbsPrivilege> getPrivileges(Bundle bundle) {
            entitlements = bundle.getParcelableArrayList("EntitlementS");
            return new ArrayList<>(entitlements);
        }
    }
}
