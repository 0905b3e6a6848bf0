/*
 * Resolves a user-facing error message for service and network codes. A caller-supplied text is
 * preferred, then a small set of resource names, then TsmErrorMessages.
 */
package carkey;

import android.content.Context;
import android.text.TextUtils;

import com.miui.dalmedor.model.TsmErrorMessages;
import com.miui.dalmedor.util.ResourceUtils;

public class ErrorMessages {
    /**
     * The order matters: text is checked before context, so a non-empty text is returned even with
     * a null context. A null context with no text gives an empty string, unlike ErrorCodes, which
     * gives null. Codes 35001 and 20000 reuse resource names also used by ErrorCodes.
     */
    public static String resolveErrorText(Context context, int code, String text) {
        if (!TextUtils.isEmpty(text)) {
            return text;
        }
        if (context == null) {
            return "";
        }
        switch (code) {
            case 35001: {
                return ResourceUtils.getStringByName(context, "server_unreachable");
            }
            case 20000: {
                return ResourceUtils.getStringByName(context, "invalid_parameter");
            }
            case 20012: {
                return ResourceUtils.getStringByName(context, "error_network");
            }
            case 20013: {
                return ResourceUtils.getStringByName(context, "");
            }
            case 35008: {
                return ResourceUtils.getStringByName(context, "error_get_account");
            }
            default:
                return TsmErrorMessages.getErrorMessage(context, code);
        }
    }
}
