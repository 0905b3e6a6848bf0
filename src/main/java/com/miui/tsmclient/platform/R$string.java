/*
 * Holds one public static int per named message or label, covering activation, bank card checks,
 * car key policies, shared-key install and share results, general errors, SMS checks and an amount
 * unit. The names run in alphabetical order and the values strictly increase with them, so every
 * value is distinct and each value maps back to one name. Callers read these fields by name;
 * nothing in the class computes or checks them.
 */
package com.miui.tsmclient.platform;

/**
 * Declared final so it cannot be subclassed, and with a private constructor it is only used
 * through its static fields.
 */
public final class R$string {

    /**
     * The fields are static but not final, so they are not compile-time constants: they cannot
     * serve as switch case labels, and any code may reassign them at runtime.
     */
    public static int activate_failed = 2131820589;
    public static int activate_failed_no_retry = 2131820590;
    public static int apply_times_exceed_limit = 2131820666;
    public static int bank_card_not_supported = 2131820766;
    public static int bank_card_type_credit = 2131820798;
    public static int bank_card_type_debit = 2131820799;
    public static int bank_card_unit = 2131820800;
    public static int bank_card_user_account_expire = 2131820802;
    public static int bank_card_user_not_reserve_phone = 2131820803;
    public static int bank_card_verify_failed = 2131820804;
    public static int bank_error = 2131820806;
    public static int bank_system_busying = 2131820807;
    /**
     * The four car key policy labels sit at consecutive values, 2131820883 through 2131820886, in
     * the order access, always, engine, off.
     */
    public static int car_key_detail_auth_policy_access = 2131820883;
    public static int car_key_detail_auth_policy_always = 2131820884;
    public static int car_key_detail_auth_policy_engine = 2131820885;
    public static int car_key_detail_auth_policy_off = 2131820886;
    public static int card_recharge_promo_code_exhausted = 2131821189;
    public static int card_status_no_apply_privilege = 2131821222;
    public static int card_type_no_apply_privilege = 2131821234;
    public static int ccc_install_insufficient_se_space = 2131821239;
    public static int ccc_share_fail = 2131821240;
    public static int ccc_share_import_request_error = 2131821241;
    public static int ccc_share_service_unavailable = 2131821242;
    public static int ccc_share_url_invalid = 2131821244;
    public static int ccc_share_url_occupied = 2131821245;
    public static int ccc_terminate_failed = 2131821246;
    public static int ccc_terminate_success = 2131821247;
    public static int ccc_track_error = 2131821248;
    /**
     * Values in the error_ group are not contiguous; for example error_common is 2131821498 and
     * error_ese_route_disabled is 2131821500, so code must not step from one field to the next by
     * adding one.
     */
    public static int error_common = 2131821498;
    public static int error_ese_route_disabled = 2131821500;
    public static int error_get_account = 2131821502;
    public static int error_get_cplc = 2131821503;
    public static int error_invalid_param = 2131821505;
    public static int error_io_exception = 2131821506;
    public static int error_network = 2131821509;
    public static int error_nfc = 2131821511;
    public static int error_nfc_disabled = 2131821512;
    public static int error_no_permission = 2131821517;
    public static int error_recharge_failed = 2131821522;
    public static int error_se_restricted = 2131821526;
    public static int failed_times_exceed_limit = 2131821535;
    public static int fpan_duplicated_apply = 2131821593;
    public static int invalid_parameter = 2131821714;
    public static int otp_info_reverify = 2131822150;
    public static int query_mailbox_io_error = 2131822259;
    public static int service_unavailable = 2131822311;
    public static int sms_code_wrong = 2131822347;
    public static int sms_expire = 2131822348;
    public static int total_apply_num_exceed_limit = 2131822543;
    public static int update_mailbox_io_error = 2131822639;
    public static int user_account_in_blank_list = 2131822645;
    public static int user_account_no_apply_privilege = 2131822646;
    public static int user_account_not_exist = 2131822647;
    public static int user_identity_verify_failed = 2131822648;
    public static int user_no_apply_privilege = 2131822651;
    public static int wrong_data_format = 2131822672;
    public static int wrong_rsp_from_server = 2131822673;
    public static int yuan = 2131822692;

    // Private constructor to prevent instantiation
    private R$string() {}
}
