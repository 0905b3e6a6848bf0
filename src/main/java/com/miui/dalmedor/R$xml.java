/*
 * Maps ten XML resource names to integer IDs that run consecutively from 2132017152 to 2132017161
 * in alphabetical name order; the fields are not final, so callers read them at run time.
 */
package com.miui.dalmedor;

public final class R$xml {
    public static int car_key_sharing_prifile_preference = 2132017152;

    public static int card_setting_set_clock_preference = 2132017153;

    public static int miui_keyguard_shortcuts = 2132017154;

    public static int network_security_config = 2132017155;

    public static int nextpay_trans_card_more_settings = 2132017156;

    public static int nfc_tech_filter = 2132017157;

    public static int privacy_setting_preference = 2132017158;

    public static int set_swiping_card_way_preference = 2132017159;

    public static int uni_setting_preference = 2132017160;

    public static int uni_shortcut_setting_preference = 2132017161;

    private R$xml() {}
}
