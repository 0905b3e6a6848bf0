package com.miui.tsmclient.util.digitalkey;

import android.content.res.Resources;
import android.text.TextUtils;

/**
 * Names the user-authentication policies of a car key. A policy's id is also the name of the
 * string resource that displays it.
 */
public final class CarKeyAuthPolicyTranslator {
    /** The policies, in the order of their numeric values. */
    private static final String[] POLICY_IDS = {
            "dk_user_auth_policy_off",
            "dk_user_auth_policy_access",
            "dk_user_auth_policy_engine",
            "dk_user_auth_policy_always"
    };

    private CarKeyAuthPolicyTranslator() {
    }

    /**
     * The text of the policy's string resource, or the id when there is none.
     */
    public static String getDisplayName(Resources resources, String policyId) {
        int resId = resources.getIdentifier(policyId, "string", "com.miui.dalmedor");
        return resId == 0 ? policyId : resources.getString(resId);
    }

    /**
     * The policy id of a value: an id stays as it is, a number 0-3 names the policy at that
     * place; anything else is the policy "off".
     */
    public static String toPolicyId(String value) {
        if (TextUtils.isEmpty(value)) {
            return POLICY_IDS[0];
        }
        for (String id : POLICY_IDS) {
            if (id.equals(value)) {
                return id;
            }
        }
        try {
            int index = Integer.parseInt(value.trim());
            if (index >= 0 && index < POLICY_IDS.length) {
                return POLICY_IDS[index];
            }
        } catch (NumberFormatException e) {
            // not a number
        }
        return POLICY_IDS[0];
    }
}
