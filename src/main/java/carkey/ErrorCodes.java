/*
 * Maps numeric error codes from key pairing, sharing, termination and the service framework to
 * localized message strings, which are looked up by resource name through ResourceUtils. Codes
 * that are not listed fall back to TsmErrorMessages. getErrorTextOrDefault lets a message supplied
 * by the caller take priority over the lookup.
 */
package carkey;

import android.content.Context;
import android.text.TextUtils;

import com.miui.dalmedor.model.TsmErrorMessages;
import com.miui.dalmedor.util.ResourceUtils;

public class ErrorCodes {
    /**
     * Returns null for a null context, whereas ErrorMessages.resolveErrorText returns an empty
     * string in the same case, so callers must handle both results. The context is needed for
     * every resource lookup and for the fallback.
     */
    public static String getErrorText(Context context, int code) {
        if (context == null) {
            return null;
        }
        // Each case only picks a string resource name. Because this is a switch, the order of the
        // cases has no effect, and a new code can go anywhere as long as it is not a duplicate
        // label.
        switch (code) {
            // Codes 22001 to 22010 form one contiguous run, each with its own message.
            case 22001: {
                return ResourceUtils.getStringByName(context, "existing_vehicle");
            }
            case 22002: {
                return ResourceUtils.getStringByName(context, "illegal_friendly_name");
            }
            case 22003: {
                return ResourceUtils.getStringByName(context, "invalid_parameter");
            }
            case 22004: {
                return ResourceUtils.getStringByName(context, "no_dk_applet_version_match");
            }
            case 22005: {
                return ResourceUtils.getStringByName(context, "no_owner_pairing_in_progress");
            }
            case 22006: {
                return ResourceUtils.getStringByName(context, "owner_pairing_track_key_non_retryable");
            }
            case 22007: {
                return ResourceUtils.getStringByName(context, "owner_pairing_uncancellable");
            }
            case 22008: {
                return ResourceUtils.getStringByName(context, "pairing_preconditions_not_fulfilled");
            }
            case 22009: {
                return ResourceUtils.getStringByName(context, "unspecified_retryable_error");
            }
            case 22010: {
                return ResourceUtils.getStringByName(context, "unsupported_framework_operation");
            }
            // 21xxx codes are mixed in with the 22xxx ones rather than kept in numeric order, so
            // search the whole switch before adding a code.
            case 21018: {
                return ResourceUtils.getStringByName(context, "number_of_key_limit_exceeded");
            }
            case 21004: {
                return ResourceUtils.getStringByName(context, "owner_pairing_abort");
            }
            case 21001: {
                return ResourceUtils.getStringByName(context, "owner_pairing_already_in_progress");
            }
            case 21026: {
                return ResourceUtils.getStringByName(context, "pairing_device_not_inside_vehicle_error");
            }
            // Two codes from different ranges share one message.
            case 21025:
            case 22030: {
                return ResourceUtils.getStringByName(context, "pairing_ble_disconnection");
            }
            case 21021: {
                return ResourceUtils.getStringByName(context, "vehicle_compatibility");
            }
            case 21022: {
                return ResourceUtils.getStringByName(context, "password_error_retry_counter_limit_exceeded");
            }
            // 22014 and 22018 both resolve to the expired share link message.
            case 22014:
            case 22018: {
                return ResourceUtils.getStringByName(context, "ccc_share_url_expired");
            }
            case 22020: {
                return ResourceUtils.getStringByName(context, "ccc_share_fail");
            }
            // Codes 21120 to 21131 form a contiguous run that maps one to one onto distinct
            // resource names.
            case 21120: {
                return ResourceUtils.getStringByName(context, "max_retry_error");
            }
            case 21121: {
                return ResourceUtils.getStringByName(context, "wrong_config_error");
            }
            case 21122: {
                return ResourceUtils.getStringByName(context, "wrong_cert");
            }
            case 21123: {
                return ResourceUtils.getStringByName(context, "vehicle_oem_not_supported");
            }
            case 21124: {
                return ResourceUtils.getStringByName(context, "wrong_vehicle_brand");
            }
            case 21125: {
                return ResourceUtils.getStringByName(context, "wrong_vehicle_oem_id");
            }
            case 21126: {
                return ResourceUtils.getStringByName(context, "dalmedor_not_ready");
            }
            case 21127: {
                return ResourceUtils.getStringByName(context, "invalid_caller");
            }
            case 21128: {
                return ResourceUtils.getStringByName(context, "wrong_data_format");
            }
            case 21129: {
                return ResourceUtils.getStringByName(context, "wrong_rsp_from_server");
            }
            case 21130: {
                return ResourceUtils.getStringByName(context, "no_vehicle_ble_connected");
            }
            case 21131: {
                return ResourceUtils.getStringByName(context, "overall_timeout");
            }
            case 22050: {
                return ResourceUtils.getStringByName(context, "ccc_install_insufficient_se_space");
            }
            case 22051: {
                return ResourceUtils.getStringByName(context, "relay_server_not_in_white_list");
            }
            // 22034 and 22033 are adjacent codes with different messages; the case order here is
            // reversed from numeric order.
            case 22034: {
                return ResourceUtils.getStringByName(context, "sharing_pin_error");
            }
            case 22033: {
                return ResourceUtils.getStringByName(context, "sharing_pin_retry");
            }
            // Three termination-related codes collapse into one generic terminate-failed message.
            case 22035:
            case 22037:
            case 22039: {
                return ResourceUtils.getStringByName(context, "car_key_detail_terminate_car_key_failed");
            }
            case 22038: {
                return ResourceUtils.getStringByName(context, "sharing_owner_cancel");
            }
            // Codes 20001 to 20004 cover lookup and service availability failures on the framework
            // side.
            case 20001: {
                return ResourceUtils.getStringByName(context, "error_code_not_found");
            }
            case 20002: {
                return ResourceUtils.getStringByName(context, "service_unreachable");
            }
            case 20003: {
                return ResourceUtils.getStringByName(context, "access_control_exception");
            }
            case 20004: {
                return ResourceUtils.getStringByName(context, "framework_unavailable");
            }
            // Codes 21006 to 21014 form a run. 21010 and 21011 pass the same name argument, so
            // they resolve identically.
            case 21006: {
                return ResourceUtils.getStringByName(context, "wrong_activation_code");
            }
            case 21007: {
                return ResourceUtils.getStringByName(context, "no_screen_lock");
            }
            case 21008: {
                return ResourceUtils.getStringByName(context, "server_unreachable");
            }
            case 21009: {
                return ResourceUtils.getStringByName(context, "nfc_off");
            }
            case 21010: {
                return ResourceUtils.getStringByName(context, "");
            }
            case 21011: {
                return ResourceUtils.getStringByName(context, "");
            }
            case 21012: {
                return ResourceUtils.getStringByName(context, "unspecified_error");
            }
            case 21013: {
                return ResourceUtils.getStringByName(context, "secure_nfc_set");
            }
            case 21014: {
                return ResourceUtils.getStringByName(context, "vehicle_not_found");
            }
            // Every code not matched above goes to TsmErrorMessages with the same context.
            default:
                return TsmErrorMessages.getErrorMessage(context, code);
        }
    }

    /**
     * Text given by the caller wins unless it is null or empty; only then is the code looked up.
     * Example: text "Busy" with code 22001 returns "Busy", while an empty text with code 22001
     * returns the existing_vehicle string. An empty text with a null context yields null.
     */
    public static String getErrorTextOrDefault(Context context, int code, String text) {
        if (TextUtils.isEmpty(text)) {
            return getErrorText(context, code);
        }
        return text;
    }

}
