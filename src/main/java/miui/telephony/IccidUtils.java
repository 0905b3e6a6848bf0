/*
 * Lowercases ICCIDs and cloud SIM ids using the English locale, so the output doesn't vary with
 * the device locale.
 */
package miui.telephony;

import android.text.TextUtils;

import java.util.Locale;

import miui.telephony.CloudTelephonyManager.TypedSimId;

public class IccidUtils {
    private IccidUtils() {
    }

    public static String iccidToLowerCase(String iccid) {
        // Null or empty input comes back unchanged.
        return TextUtils.isEmpty(iccid) ? iccid : iccid.toLowerCase(Locale.ENGLISH);
    }

    public static String cloudIdToLowerCase(String cloudId) {
        if (TextUtils.isEmpty(cloudId)) {
            // Empty input yields null here, unlike iccidToLowerCase.
            return null;
        }

        TypedSimId id = TypedSimId.parse(cloudId);
        // Only ids of type 1 get their value lowercased
        if (id.type == 1) {
            String lowerValue = id.value.toLowerCase(Locale.ENGLISH);
            // The id is rebuilt with the same type and the lowercased value, then rendered back to
            // plain string form.
            return new TypedSimId(id.type, lowerValue).toPlain();
        } else {
            return cloudId;
        }
    }
}
