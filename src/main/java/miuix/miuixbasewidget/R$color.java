/*
 * Maps color names to fixed integer identifiers through one holder class whose public static int
 * fields each carry a single number. No logic runs here: callers read a field by name and pass its
 * number on, and a private constructor stops any instance from being made. The fields are not
 * final, so each read fetches the current value at run time, and an assignment anywhere would be
 * seen by every later reader. Every value shares the upper half 0x7F06, and the values rise
 * strictly down the list in the same order as the names sort.
 */
package miuix.miuixbasewidget;

/**
 * The class is final and has only static members, so it acts purely as a namespace that cannot be
 * subclassed to add or shadow names. Code reaches a value by class name, for example
 * R$color.miuix_color_transparent, never through an object.
 */
public final class R$color {
    /**
     * 0x7F060000 is the lowest value here, with a low half of zero. Its _light twin on the next
     * line is exactly one higher because "dark" sorts before "light". These fields are not
     * constant expressions, so the compiler cannot inline them and a switch cannot use them as
     * case labels. Compare them with == or an if chain instead.
     */
    public static int abc_background_cache_hint_selector_material_dark = 0x7F060000;

    public static int abc_background_cache_hint_selector_material_light = 0x7F060001;

    public static int abc_btn_colored_borderless_text_material = 0x7F060002;

    public static int abc_btn_colored_text_material = 0x7F060003;

    public static int abc_color_highlight_material = 0x7F060004;

    public static int abc_decor_view_status_guard = 0x7F060005;

    public static int abc_decor_view_status_guard_light = 0x7F060006;

    public static int abc_hint_foreground_material_dark = 0x7F060007;

    public static int abc_hint_foreground_material_light = 0x7F060008;

    public static int abc_primary_text_disable_only_material_dark = 0x7F060009;

    public static int abc_primary_text_disable_only_material_light = 0x7F06000A;

    public static int abc_primary_text_material_dark = 0x7F06000B;

    public static int abc_primary_text_material_light = 0x7F06000C;

    /**
     * abc_search_url_text (0x7F06000D) comes before its _normal, _pressed and _selected variants
     * (0x0E, 0x0F, 0x10) because a name sorts ahead of any longer name that begins with it. A base
     * name and its suffixed variants therefore sit next to each other.
     */
    public static int abc_search_url_text = 0x7F06000D;

    public static int abc_search_url_text_normal = 0x7F06000E;

    public static int abc_search_url_text_pressed = 0x7F06000F;

    public static int abc_search_url_text_selected = 0x7F060010;

    public static int abc_secondary_text_material_dark = 0x7F060011;

    public static int abc_secondary_text_material_light = 0x7F060012;

    public static int abc_tint_btn_checkable = 0x7F060013;

    public static int abc_tint_default = 0x7F060014;

    public static int abc_tint_edittext = 0x7F060015;

    public static int abc_tint_seek_thumb = 0x7F060016;

    public static int abc_tint_spinner = 0x7F060017;

    public static int abc_tint_switch_track = 0x7F060018;

    /**
     * accent_material_light holds 0x7F06001A, and the next field jumps to 0x7F06001E. No field in
     * this class holds 0x7F06001B through 0x7F06001D. Look every value up by its field name, and
     * never compute one field's number by adding an offset to another's.
     */
    public static int accent_material_dark = 0x7F060019;

    public static int accent_material_light = 0x7F06001A;

    /**
     * The two androidx_core fields take 0x1E and 0x1F in the low half. Here "ripple" sorts ahead
     * of "secondary", so the dark/light pairing seen elsewhere does not apply to these two names.
     */
    public static int androidx_core_ripple_material_light = 0x7F06001E;

    public static int androidx_core_secondary_text_default_material_light = 0x7F06001F;

    /**
     * The background group runs from 0x2E to 0x31. The floating pair comes first because
     * "floating" sorts before "material", and each pair keeps the dark-then-light order.
     */
    public static int background_floating_material_dark = 0x7F06002E;

    public static int background_floating_material_light = 0x7F06002F;

    public static int background_material_dark = 0x7F060030;

    public static int background_material_light = 0x7F060031;

    /**
     * The bright_foreground block starts at 0x62, which is 0x31, or 49, past the last background
     * value. It holds three dark/light pairs, 0x62 to 0x67, in the order disabled, inverse, then
     * plain.
     */
    public static int bright_foreground_disabled_material_dark = 0x7F060062;

    public static int bright_foreground_disabled_material_light = 0x7F060063;

    public static int bright_foreground_inverse_material_dark = 0x7F060064;

    public static int bright_foreground_inverse_material_light = 0x7F060065;

    public static int bright_foreground_material_dark = 0x7F060066;

    public static int bright_foreground_material_light = 0x7F060067;

    /**
     * button_material_dark and _light take 0x70 and 0x71. They stand alone between the
     * bright_foreground and dim_foreground blocks.
     */
    public static int button_material_dark = 0x7F060070;

    public static int button_material_light = 0x7F060071;

    /**
     * The dim_foreground values run 0x102 to 0x105. The disabled pair precedes the plain pair
     * because "disabled" sorts before "material", and both pairs keep the dark-then-light order.
     */
    public static int dim_foreground_disabled_material_dark = 0x7F060102;

    public static int dim_foreground_disabled_material_light = 0x7F060103;

    public static int dim_foreground_material_dark = 0x7F060104;

    public static int dim_foreground_material_light = 0x7F060105;

    /**
     * The error, foreground and highlighted_text pairs take 0x114/0x115, 0x118/0x119 and
     * 0x125/0x126. Each pair is adjacent, but the pairs are not adjacent to each other.
     */
    public static int error_color_material_dark = 0x7F060114;

    public static int error_color_material_light = 0x7F060115;

    public static int foreground_material_dark = 0x7F060118;

    public static int foreground_material_light = 0x7F060119;

    public static int highlighted_text_material_dark = 0x7F060125;

    public static int highlighted_text_material_light = 0x7F060126;

    /**
     * In the material_ fields, the numeric suffix is part of the name, not a rank.
     * material_grey_50 at 0x7F06014A falls between grey_300 (0x149) and grey_600 (0x14B), because
     * names compare character by character and "5" lands between "3" and "6". Do not infer
     * lightness or darkness from the number.
     */
    public static int material_blue_grey_800 = 0x7F060143;

    public static int material_blue_grey_900 = 0x7F060144;

    public static int material_blue_grey_950 = 0x7F060145;

    public static int material_deep_teal_200 = 0x7F060146;

    public static int material_deep_teal_500 = 0x7F060147;

    public static int material_grey_100 = 0x7F060148;

    public static int material_grey_300 = 0x7F060149;

    public static int material_grey_50 = 0x7F06014A;

    public static int material_grey_600 = 0x7F06014B;

    public static int material_grey_800 = 0x7F06014C;

    public static int material_grey_850 = 0x7F06014D;

    public static int material_grey_900 = 0x7F06014E;

    /**
     * The alphabet_indexer block fills 0x1CA to 0x1D9 with no gaps, which is sixteen fields. The
     * _color names (activated, highlight, text) each have a plain variant and a _dark variant. The
     * bg, overlay and text entries instead come as _dark/_light pairs.
     */
    public static int miuix_appcompat_alphabet_indexer_activated_text_color = 0x7F0601CA;

    public static int miuix_appcompat_alphabet_indexer_activated_text_color_dark = 0x7F0601CB;

    public static int miuix_appcompat_alphabet_indexer_bg_color_dark = 0x7F0601CC;

    public static int miuix_appcompat_alphabet_indexer_bg_color_light = 0x7F0601CD;

    public static int miuix_appcompat_alphabet_indexer_highlight_text_color = 0x7F0601CE;

    public static int miuix_appcompat_alphabet_indexer_highlight_text_color_dark = 0x7F0601CF;

    public static int miuix_appcompat_alphabet_indexer_overlay_bg_color_dark = 0x7F0601D0;

    public static int miuix_appcompat_alphabet_indexer_overlay_bg_color_light = 0x7F0601D1;

    public static int miuix_appcompat_alphabet_indexer_overlay_dark = 0x7F0601D2;

    public static int miuix_appcompat_alphabet_indexer_overlay_light = 0x7F0601D3;

    public static int miuix_appcompat_alphabet_indexer_overlay_text_color = 0x7F0601D4;

    public static int miuix_appcompat_alphabet_indexer_overlay_text_color_dark = 0x7F0601D5;

    public static int miuix_appcompat_alphabet_indexer_text_color = 0x7F0601D6;

    public static int miuix_appcompat_alphabet_indexer_text_color_dark = 0x7F0601D7;

    /**
     * text_dark and text_light (0x1D8, 0x1D9) are separate fields from text_color and
     * text_color_dark (0x1D6, 0x1D7). Similar names here do not mean the same value.
     */
    public static int miuix_appcompat_alphabet_indexer_text_dark = 0x7F0601D8;

    public static int miuix_appcompat_alphabet_indexer_text_light = 0x7F0601D9;

    /**
     * The fab values are 0x2B5 to 0x2B8. The plain fab_color sits one below its _dark variant, and
     * shadow_color has no dark/light split.
     */
    public static int miuix_appcompat_fab_color = 0x7F0602B5;

    public static int miuix_appcompat_fab_color_dark = 0x7F0602B6;

    public static int miuix_appcompat_fab_color_light = 0x7F0602B7;

    public static int miuix_appcompat_fab_shadow_color = 0x7F0602B8;

    /**
     * The filter_sort block runs without gaps from 0x2B9 to 0x2FE, which is 0x46, or seventy,
     * fields. arrow_view2 sorts before arrow_view_ because '2' comes before '_' in character
     * order, so the numbered variant leads.
     */
    public static int miuix_appcompat_filter_sort_arrow_view2_color_activated_dark = 0x7F0602B9;

    public static int miuix_appcompat_filter_sort_arrow_view2_color_activated_light = 0x7F0602BA;

    public static int miuix_appcompat_filter_sort_arrow_view2_color_normal_dark = 0x7F0602BB;

    public static int miuix_appcompat_filter_sort_arrow_view2_color_normal_light = 0x7F0602BC;

    public static int miuix_appcompat_filter_sort_arrow_view_color_dark = 0x7F0602BD;

    public static int miuix_appcompat_filter_sort_arrow_view_color_light = 0x7F0602BE;

    public static int miuix_appcompat_filter_sort_arrow_view_color_selected_dark = 0x7F0602BF;

    public static int miuix_appcompat_filter_sort_arrow_view_color_selected_light = 0x7F0602C0;

    public static int miuix_appcompat_filter_sort_hover_bg_color = 0x7F0602C1;

    /**
     * The tab_view2 background fields show the four-way pattern. normal_dark is 0x2C6,
     * normal_dark_secondary is 0x2C7, normal_light is 0x2C8 and normal_light_secondary is 0x2C9. A
     * _secondary variant is one above its base, and light is two above dark rather than one.
     */
    public static int miuix_appcompat_filter_sort_tab_view2_bg_color_blur_normal_dark = 0x7F0602C2;

    public static int miuix_appcompat_filter_sort_tab_view2_bg_color_blur_normal_light = 0x7F0602C3;

    public static int miuix_appcompat_filter_sort_tab_view2_bg_color_blur_selected_dark = 0x7F0602C4;

    public static int miuix_appcompat_filter_sort_tab_view2_bg_color_blur_selected_light = 0x7F0602C5;

    public static int miuix_appcompat_filter_sort_tab_view2_bg_color_normal_dark = 0x7F0602C6;

    public static int miuix_appcompat_filter_sort_tab_view2_bg_color_normal_dark_secondary = 0x7F0602C7;

    public static int miuix_appcompat_filter_sort_tab_view2_bg_color_normal_light = 0x7F0602C8;

    public static int miuix_appcompat_filter_sort_tab_view2_bg_color_normal_light_secondary = 0x7F0602C9;

    public static int miuix_appcompat_filter_sort_tab_view2_bg_color_selected_dark = 0x7F0602CA;

    public static int miuix_appcompat_filter_sort_tab_view2_bg_color_selected_dark_secondary = 0x7F0602CB;

    public static int miuix_appcompat_filter_sort_tab_view2_bg_color_selected_light = 0x7F0602CC;

    public static int miuix_appcompat_filter_sort_tab_view2_bg_color_selected_light_secondary = 0x7F0602CD;

    /**
     * The blur foreground fields have only hovered_activated, hovered and pressed, each as a
     * dark/light pair (0x2CE to 0x2D3). The non-blur set that follows adds a _secondary variant to
     * each shade.
     */
    public static int miuix_appcompat_filter_sort_tab_view2_fg_blur_hovered_activated_dark = 0x7F0602CE;

    public static int miuix_appcompat_filter_sort_tab_view2_fg_blur_hovered_activated_light = 0x7F0602CF;

    public static int miuix_appcompat_filter_sort_tab_view2_fg_blur_hovered_dark = 0x7F0602D0;

    public static int miuix_appcompat_filter_sort_tab_view2_fg_blur_hovered_light = 0x7F0602D1;

    public static int miuix_appcompat_filter_sort_tab_view2_fg_blur_pressed_dark = 0x7F0602D2;

    public static int miuix_appcompat_filter_sort_tab_view2_fg_blur_pressed_light = 0x7F0602D3;

    public static int miuix_appcompat_filter_sort_tab_view2_fg_hovered_activated_dark = 0x7F0602D4;

    public static int miuix_appcompat_filter_sort_tab_view2_fg_hovered_activated_dark_secondary = 0x7F0602D5;

    public static int miuix_appcompat_filter_sort_tab_view2_fg_hovered_activated_light = 0x7F0602D6;

    public static int miuix_appcompat_filter_sort_tab_view2_fg_hovered_activated_light_secondary = 0x7F0602D7;

    public static int miuix_appcompat_filter_sort_tab_view2_fg_hovered_dark = 0x7F0602D8;

    public static int miuix_appcompat_filter_sort_tab_view2_fg_hovered_dark_secondary = 0x7F0602D9;

    public static int miuix_appcompat_filter_sort_tab_view2_fg_hovered_light = 0x7F0602DA;

    public static int miuix_appcompat_filter_sort_tab_view2_fg_hovered_light_secondary = 0x7F0602DB;

    public static int miuix_appcompat_filter_sort_tab_view2_fg_pressed_dark = 0x7F0602DC;

    public static int miuix_appcompat_filter_sort_tab_view2_fg_pressed_dark_secondary = 0x7F0602DD;

    public static int miuix_appcompat_filter_sort_tab_view2_fg_pressed_light = 0x7F0602DE;

    public static int miuix_appcompat_filter_sort_tab_view2_fg_pressed_light_secondary = 0x7F0602DF;

    /**
     * fg_transparent (0x2E0) has no dark/light split. It sits between the pressed foreground
     * fields and the text fields purely by name order.
     */
    public static int miuix_appcompat_filter_sort_tab_view2_fg_transparent = 0x7F0602E0;

    /**
     * In the tab_view2 text fields, text_dark (0x2E3) and text_light (0x2E4) fall between the
     * activated pair and the normal pair, since "dark" and "light" sort between "activated" and
     * "normal".
     */
    public static int miuix_appcompat_filter_sort_tab_view2_text_activated_dark = 0x7F0602E1;

    public static int miuix_appcompat_filter_sort_tab_view2_text_activated_light = 0x7F0602E2;

    public static int miuix_appcompat_filter_sort_tab_view2_text_dark = 0x7F0602E3;

    public static int miuix_appcompat_filter_sort_tab_view2_text_light = 0x7F0602E4;

    public static int miuix_appcompat_filter_sort_tab_view2_text_normal_dark = 0x7F0602E5;

    public static int miuix_appcompat_filter_sort_tab_view2_text_normal_light = 0x7F0602E6;

    /**
     * The original tab_view fields span 0x2E7 to 0x2FA. background_ and bg_ are distinct prefixes
     * with their own values, so 0x2E7 and 0x2EB name different fields even though the prefixes
     * look alike.
     */
    public static int miuix_appcompat_filter_sort_tab_view_background_normal_dark = 0x7F0602E7;

    public static int miuix_appcompat_filter_sort_tab_view_background_normal_light = 0x7F0602E8;

    public static int miuix_appcompat_filter_sort_tab_view_background_pressed_dark = 0x7F0602E9;

    public static int miuix_appcompat_filter_sort_tab_view_background_pressed_light = 0x7F0602EA;

    public static int miuix_appcompat_filter_sort_tab_view_bg_color_dark = 0x7F0602EB;

    public static int miuix_appcompat_filter_sort_tab_view_bg_color_light = 0x7F0602EC;

    public static int miuix_appcompat_filter_sort_tab_view_bg_dark = 0x7F0602ED;

    public static int miuix_appcompat_filter_sort_tab_view_bg_light = 0x7F0602EE;

    public static int miuix_appcompat_filter_sort_tab_view_text_dark = 0x7F0602EF;

    public static int miuix_appcompat_filter_sort_tab_view_text_disable_dark = 0x7F0602F0;

    public static int miuix_appcompat_filter_sort_tab_view_text_disable_light = 0x7F0602F1;

    public static int miuix_appcompat_filter_sort_tab_view_text_light = 0x7F0602F2;

    /**
     * text_normal (0x2F3) and text_selected (0x2F8) have no shade suffix. Each sits directly
     * before its own dark/light pair.
     */
    public static int miuix_appcompat_filter_sort_tab_view_text_normal = 0x7F0602F3;

    public static int miuix_appcompat_filter_sort_tab_view_text_normal_dark = 0x7F0602F4;

    public static int miuix_appcompat_filter_sort_tab_view_text_normal_light = 0x7F0602F5;

    public static int miuix_appcompat_filter_sort_tab_view_text_pressed_dark = 0x7F0602F6;

    public static int miuix_appcompat_filter_sort_tab_view_text_pressed_light = 0x7F0602F7;

    public static int miuix_appcompat_filter_sort_tab_view_text_selected = 0x7F0602F8;

    public static int miuix_appcompat_filter_sort_tab_view_text_selected_dark = 0x7F0602F9;

    public static int miuix_appcompat_filter_sort_tab_view_text_selected_light = 0x7F0602FA;

    /**
     * The view2 and view background pairs close the filter_sort block at 0x2FB to 0x2FE. view2
     * again sorts ahead of view_.
     */
    public static int miuix_appcompat_filter_sort_view2_bg_color_dark = 0x7F0602FB;

    public static int miuix_appcompat_filter_sort_view2_bg_color_light = 0x7F0602FC;

    public static int miuix_appcompat_filter_sort_view_bg_color_dark = 0x7F0602FD;

    public static int miuix_appcompat_filter_sort_view_bg_color_light = 0x7F0602FE;

    /**
     * The hyper_progress_seekbar block holds ten values, 0x324 to 0x32D, as five dark/light pairs.
     * foreground_color (0x328/0x329) precedes foreground_disabled and foreground_normal because
     * "color" sorts first.
     */
    public static int miuix_appcompat_hyper_progress_seekbar_background_disabled_color_dark = 0x7F060324;

    public static int miuix_appcompat_hyper_progress_seekbar_background_disabled_color_light = 0x7F060325;

    public static int miuix_appcompat_hyper_progress_seekbar_background_normal_color_dark = 0x7F060326;

    public static int miuix_appcompat_hyper_progress_seekbar_background_normal_color_light = 0x7F060327;

    public static int miuix_appcompat_hyper_progress_seekbar_foreground_color_dark = 0x7F060328;

    public static int miuix_appcompat_hyper_progress_seekbar_foreground_color_light = 0x7F060329;

    public static int miuix_appcompat_hyper_progress_seekbar_foreground_disabled_color_dark = 0x7F06032A;

    public static int miuix_appcompat_hyper_progress_seekbar_foreground_disabled_color_light = 0x7F06032B;

    public static int miuix_appcompat_hyper_progress_seekbar_foreground_normal_color_dark = 0x7F06032C;

    public static int miuix_appcompat_hyper_progress_seekbar_foreground_normal_color_light = 0x7F06032D;

    /**
     * The message_view block runs from 0x380 to 0x38F with no gaps, sixteen fields in all.
     * text_color_dark is 0x386 and text_color_light is 0x38B, five apart, because the default and
     * error variants sort between "dark" and "light".
     */
    public static int miuix_appcompat_message_view_default_bg_color_dark = 0x7F060380;

    public static int miuix_appcompat_message_view_default_bg_color_light = 0x7F060381;

    public static int miuix_appcompat_message_view_error_bg_color_dark = 0x7F060382;

    public static int miuix_appcompat_message_view_error_bg_color_light = 0x7F060383;

    public static int miuix_appcompat_message_view_guide_bg_color_dark = 0x7F060384;

    public static int miuix_appcompat_message_view_guide_bg_color_light = 0x7F060385;

    public static int miuix_appcompat_message_view_text_color_dark = 0x7F060386;

    public static int miuix_appcompat_message_view_text_color_default_dark = 0x7F060387;

    public static int miuix_appcompat_message_view_text_color_default_light = 0x7F060388;

    public static int miuix_appcompat_message_view_text_color_error_dark = 0x7F060389;

    public static int miuix_appcompat_message_view_text_color_error_light = 0x7F06038A;

    public static int miuix_appcompat_message_view_text_color_light = 0x7F06038B;

    /**
     * The warning text pair (0x38C/0x38D) comes before warning_bg (0x38E/0x38F) only because
     * "text" sorts ahead of "warning".
     */
    public static int miuix_appcompat_message_view_text_color_warning_dark = 0x7F06038C;

    public static int miuix_appcompat_message_view_text_color_warning_light = 0x7F06038D;

    public static int miuix_appcompat_message_view_warning_bg_color_dark = 0x7F06038E;

    public static int miuix_appcompat_message_view_warning_bg_color_light = 0x7F06038F;

    /**
     * The page_indicator fields take 0x397 to 0x39A, selected before unselected. Each pair keeps
     * the dark-then-light order.
     */
    public static int miuix_appcompat_page_indicator_selected_color_dark = 0x7F060397;

    public static int miuix_appcompat_page_indicator_selected_color_light = 0x7F060398;

    public static int miuix_appcompat_page_indicator_unselected_color_dark = 0x7F060399;

    public static int miuix_appcompat_page_indicator_unselected_color_light = 0x7F06039A;

    /**
     * The seekbar background pair (0x3C1/0x3C2) is separate from the hyper_progress_seekbar
     * fields. Neither set aliases the other.
     */
    public static int miuix_appcompat_seekbar_background_color_dark = 0x7F0603C1;

    public static int miuix_appcompat_seekbar_background_color_light = 0x7F0603C2;

    /**
     * The miuix_color palette runs without gaps from 0x41A to 0x5C0, which is 0x1A7, or 423,
     * fields. Neighbouring values inside it follow name order, not colour family, so a hue cannot
     * be found by a fixed offset from another hue.
     */
    public static int miuix_color_apricotorange_dark_level1 = 0x7F06041A;

    public static int miuix_color_apricotorange_dark_level2 = 0x7F06041B;

    public static int miuix_color_apricotorange_light_level1 = 0x7F06041C;

    public static int miuix_color_apricotorange_light_level2 = 0x7F06041D;

    /**
     * The black levels show how suffixes sort. level1 is 0x41E, level10 is 0x41F and level1_1 is
     * 0x420, because '0' precedes '_'. Treat level10 as its own name rather than as a step after
     * level9.
     */
    public static int miuix_color_black_level1 = 0x7F06041E;

    public static int miuix_color_black_level10 = 0x7F06041F;

    public static int miuix_color_black_level1_1 = 0x7F060420;

    public static int miuix_color_black_level2 = 0x7F060421;

    public static int miuix_color_black_level3 = 0x7F060422;

    public static int miuix_color_black_level3_1 = 0x7F060423;

    public static int miuix_color_black_level4 = 0x7F060424;

    public static int miuix_color_black_level4_1 = 0x7F060425;

    public static int miuix_color_black_level5 = 0x7F060426;

    public static int miuix_color_black_level6 = 0x7F060427;

    public static int miuix_color_black_level6_1 = 0x7F060428;

    public static int miuix_color_black_level6_2 = 0x7F060429;

    public static int miuix_color_black_level7 = 0x7F06042A;

    public static int miuix_color_black_level8 = 0x7F06042B;

    public static int miuix_color_black_level9 = 0x7F06042C;

    /**
     * The black_solid set has thirteen fields, 0x42D to 0x439, including 45, 65 and 75. blue_solid
     * further down has ten, 0x456 to 0x45F. solid_100 follows solid_10 and precedes solid_20 by
     * name order.
     */
    public static int miuix_color_black_solid_10 = 0x7F06042D;

    public static int miuix_color_black_solid_100 = 0x7F06042E;

    public static int miuix_color_black_solid_20 = 0x7F06042F;

    public static int miuix_color_black_solid_30 = 0x7F060430;

    public static int miuix_color_black_solid_40 = 0x7F060431;

    public static int miuix_color_black_solid_45 = 0x7F060432;

    public static int miuix_color_black_solid_50 = 0x7F060433;

    public static int miuix_color_black_solid_60 = 0x7F060434;

    public static int miuix_color_black_solid_65 = 0x7F060435;

    public static int miuix_color_black_solid_70 = 0x7F060436;

    public static int miuix_color_black_solid_75 = 0x7F060437;

    public static int miuix_color_black_solid_80 = 0x7F060438;

    public static int miuix_color_black_solid_90 = 0x7F060439;

    /**
     * Each hue with full sets has fourteen dark fields, then fourteen light fields in the same
     * order: level1-3, primary and secondary default/disable/hover/pressed, and solid_level1-3.
     * For blue, dark_primary_default is 0x43D and light_primary_default is 0x44B. Within such a
     * hue, light is therefore 0x0E, or 14, above dark.
     */
    public static int miuix_color_blue_dark_level1 = 0x7F06043A;

    public static int miuix_color_blue_dark_level2 = 0x7F06043B;

    public static int miuix_color_blue_dark_level3 = 0x7F06043C;

    public static int miuix_color_blue_dark_primary_default = 0x7F06043D;

    public static int miuix_color_blue_dark_primary_disable = 0x7F06043E;

    public static int miuix_color_blue_dark_primary_hover = 0x7F06043F;

    public static int miuix_color_blue_dark_primary_pressed = 0x7F060440;

    public static int miuix_color_blue_dark_secondary_default = 0x7F060441;

    public static int miuix_color_blue_dark_secondary_disable = 0x7F060442;

    public static int miuix_color_blue_dark_secondary_hover = 0x7F060443;

    public static int miuix_color_blue_dark_secondary_pressed = 0x7F060444;

    public static int miuix_color_blue_dark_solid_level1 = 0x7F060445;

    public static int miuix_color_blue_dark_solid_level2 = 0x7F060446;

    public static int miuix_color_blue_dark_solid_level3 = 0x7F060447;

    public static int miuix_color_blue_light_level1 = 0x7F060448;

    public static int miuix_color_blue_light_level2 = 0x7F060449;

    public static int miuix_color_blue_light_level3 = 0x7F06044A;

    public static int miuix_color_blue_light_primary_default = 0x7F06044B;

    public static int miuix_color_blue_light_primary_disable = 0x7F06044C;

    public static int miuix_color_blue_light_primary_hover = 0x7F06044D;

    public static int miuix_color_blue_light_primary_pressed = 0x7F06044E;

    public static int miuix_color_blue_light_secondary_default = 0x7F06044F;

    public static int miuix_color_blue_light_secondary_disable = 0x7F060450;

    public static int miuix_color_blue_light_secondary_hover = 0x7F060451;

    public static int miuix_color_blue_light_secondary_pressed = 0x7F060452;

    public static int miuix_color_blue_light_solid_level1 = 0x7F060453;

    public static int miuix_color_blue_light_solid_level2 = 0x7F060454;

    public static int miuix_color_blue_light_solid_level3 = 0x7F060455;

    /**
     * The blue_solid fields follow blue's twenty-eight shade fields directly. solid_ sorts after
     * the dark_ and light_ names, so the numeric sets close each hue.
     */
    public static int miuix_color_blue_solid_10 = 0x7F060456;

    public static int miuix_color_blue_solid_100 = 0x7F060457;

    public static int miuix_color_blue_solid_20 = 0x7F060458;

    public static int miuix_color_blue_solid_30 = 0x7F060459;

    public static int miuix_color_blue_solid_40 = 0x7F06045A;

    public static int miuix_color_blue_solid_50 = 0x7F06045B;

    public static int miuix_color_blue_solid_60 = 0x7F06045C;

    public static int miuix_color_blue_solid_70 = 0x7F06045D;

    public static int miuix_color_blue_solid_80 = 0x7F06045E;

    public static int miuix_color_blue_solid_90 = 0x7F06045F;

    /**
     * chartreuse and cyan carry only level1, as a dark/light pair one apart (0x460/0x461 and
     * 0x462/0x463). Unlike the full hues, they have no primary, secondary or solid sets.
     */
    public static int miuix_color_chartreuse_dark_level1 = 0x7F060460;

    public static int miuix_color_chartreuse_light_level1 = 0x7F060461;

    public static int miuix_color_cyan_dark_level1 = 0x7F060462;

    public static int miuix_color_cyan_light_level1 = 0x7F060463;

    /**
     * The dark masks (0x464, 0x465) sit among the hue names because "dark" sorts between "cyan"
     * and "deep". Their light counterparts appear much later, at 0x4F8 and 0x4F9.
     */
    public static int miuix_color_dark_hovered_mask = 0x7F060464;

    public static int miuix_color_dark_pressed_mask = 0x7F060465;

    /**
     * deep_orange spans 0x466 to 0x481 and deep_red spans 0x482 to 0x49D, each as the same
     * twenty-eight-field shade layout. deep_orange_dark_level1 plus 14 gives 0x474, which is
     * deep_orange_light_level1.
     */
    public static int miuix_color_deep_orange_dark_level1 = 0x7F060466;

    public static int miuix_color_deep_orange_dark_level2 = 0x7F060467;

    public static int miuix_color_deep_orange_dark_level3 = 0x7F060468;

    public static int miuix_color_deep_orange_dark_primary_default = 0x7F060469;

    public static int miuix_color_deep_orange_dark_primary_disable = 0x7F06046A;

    public static int miuix_color_deep_orange_dark_primary_hover = 0x7F06046B;

    public static int miuix_color_deep_orange_dark_primary_pressed = 0x7F06046C;

    public static int miuix_color_deep_orange_dark_secondary_default = 0x7F06046D;

    public static int miuix_color_deep_orange_dark_secondary_disable = 0x7F06046E;

    public static int miuix_color_deep_orange_dark_secondary_hover = 0x7F06046F;

    public static int miuix_color_deep_orange_dark_secondary_pressed = 0x7F060470;

    public static int miuix_color_deep_orange_dark_solid_level1 = 0x7F060471;

    public static int miuix_color_deep_orange_dark_solid_level2 = 0x7F060472;

    public static int miuix_color_deep_orange_dark_solid_level3 = 0x7F060473;

    public static int miuix_color_deep_orange_light_level1 = 0x7F060474;

    public static int miuix_color_deep_orange_light_level2 = 0x7F060475;

    public static int miuix_color_deep_orange_light_level3 = 0x7F060476;

    public static int miuix_color_deep_orange_light_primary_default = 0x7F060477;

    public static int miuix_color_deep_orange_light_primary_disable = 0x7F060478;

    public static int miuix_color_deep_orange_light_primary_hover = 0x7F060479;

    public static int miuix_color_deep_orange_light_primary_pressed = 0x7F06047A;

    public static int miuix_color_deep_orange_light_secondary_default = 0x7F06047B;

    public static int miuix_color_deep_orange_light_secondary_disable = 0x7F06047C;

    public static int miuix_color_deep_orange_light_secondary_hover = 0x7F06047D;

    public static int miuix_color_deep_orange_light_secondary_pressed = 0x7F06047E;

    public static int miuix_color_deep_orange_light_solid_level1 = 0x7F06047F;

    public static int miuix_color_deep_orange_light_solid_level2 = 0x7F060480;

    public static int miuix_color_deep_orange_light_solid_level3 = 0x7F060481;

    public static int miuix_color_deep_red_dark_level1 = 0x7F060482;

    public static int miuix_color_deep_red_dark_level2 = 0x7F060483;

    public static int miuix_color_deep_red_dark_level3 = 0x7F060484;

    public static int miuix_color_deep_red_dark_primary_default = 0x7F060485;

    public static int miuix_color_deep_red_dark_primary_disable = 0x7F060486;

    public static int miuix_color_deep_red_dark_primary_hover = 0x7F060487;

    public static int miuix_color_deep_red_dark_primary_pressed = 0x7F060488;

    public static int miuix_color_deep_red_dark_secondary_default = 0x7F060489;

    public static int miuix_color_deep_red_dark_secondary_disable = 0x7F06048A;

    public static int miuix_color_deep_red_dark_secondary_hover = 0x7F06048B;

    public static int miuix_color_deep_red_dark_secondary_pressed = 0x7F06048C;

    public static int miuix_color_deep_red_dark_solid_level1 = 0x7F06048D;

    public static int miuix_color_deep_red_dark_solid_level2 = 0x7F06048E;

    public static int miuix_color_deep_red_dark_solid_level3 = 0x7F06048F;

    public static int miuix_color_deep_red_light_level1 = 0x7F060490;

    public static int miuix_color_deep_red_light_level2 = 0x7F060491;

    public static int miuix_color_deep_red_light_level3 = 0x7F060492;

    public static int miuix_color_deep_red_light_primary_default = 0x7F060493;

    public static int miuix_color_deep_red_light_primary_disable = 0x7F060494;

    public static int miuix_color_deep_red_light_primary_hover = 0x7F060495;

    public static int miuix_color_deep_red_light_primary_pressed = 0x7F060496;

    public static int miuix_color_deep_red_light_secondary_default = 0x7F060497;

    public static int miuix_color_deep_red_light_secondary_disable = 0x7F060498;

    public static int miuix_color_deep_red_light_secondary_hover = 0x7F060499;

    public static int miuix_color_deep_red_light_secondary_pressed = 0x7F06049A;

    public static int miuix_color_deep_red_light_solid_level1 = 0x7F06049B;

    public static int miuix_color_deep_red_light_solid_level2 = 0x7F06049C;

    public static int miuix_color_deep_red_light_solid_level3 = 0x7F06049D;

    /**
     * deeporange_solid has no underscore inside, so it sorts after deep_red ('o' follows '_'). Its
     * values begin at 0x49E, right after deep_red_light_solid_level3. deeporange and deep_orange
     * are distinct prefixes, and swapping them names a different field or none at all.
     */
    public static int miuix_color_deeporange_solid_10 = 0x7F06049E;

    public static int miuix_color_deeporange_solid_100 = 0x7F06049F;

    public static int miuix_color_deeporange_solid_20 = 0x7F0604A0;

    public static int miuix_color_deeporange_solid_30 = 0x7F0604A1;

    public static int miuix_color_deeporange_solid_40 = 0x7F0604A2;

    public static int miuix_color_deeporange_solid_50 = 0x7F0604A3;

    public static int miuix_color_deeporange_solid_60 = 0x7F0604A4;

    public static int miuix_color_deeporange_solid_70 = 0x7F0604A5;

    public static int miuix_color_deeporange_solid_80 = 0x7F0604A6;

    public static int miuix_color_deeporange_solid_90 = 0x7F0604A7;

    /**
     * fg_common_state has one dark/light pair (0x4A8/0x4A9), placed between deeporange and green
     * by name.
     */
    public static int miuix_color_fg_common_state_dark = 0x7F0604A8;

    public static int miuix_color_fg_common_state_light = 0x7F0604A9;

    /**
     * green fills 0x4AA to 0x4C5 and grey fills 0x4D0 to 0x4EB, both as the twenty-eight-field
     * shade layout followed by a ten-field solid set. grey_dark_level1 is 0x4D0, so
     * grey_light_level1 is 0x4DE.
     */
    public static int miuix_color_green_dark_level1 = 0x7F0604AA;

    public static int miuix_color_green_dark_level2 = 0x7F0604AB;

    public static int miuix_color_green_dark_level3 = 0x7F0604AC;

    public static int miuix_color_green_dark_primary_default = 0x7F0604AD;

    public static int miuix_color_green_dark_primary_disable = 0x7F0604AE;

    public static int miuix_color_green_dark_primary_hover = 0x7F0604AF;

    public static int miuix_color_green_dark_primary_pressed = 0x7F0604B0;

    public static int miuix_color_green_dark_secondary_default = 0x7F0604B1;

    public static int miuix_color_green_dark_secondary_disable = 0x7F0604B2;

    public static int miuix_color_green_dark_secondary_hover = 0x7F0604B3;

    public static int miuix_color_green_dark_secondary_pressed = 0x7F0604B4;

    public static int miuix_color_green_dark_solid_level1 = 0x7F0604B5;

    public static int miuix_color_green_dark_solid_level2 = 0x7F0604B6;

    public static int miuix_color_green_dark_solid_level3 = 0x7F0604B7;

    public static int miuix_color_green_light_level1 = 0x7F0604B8;

    public static int miuix_color_green_light_level2 = 0x7F0604B9;

    public static int miuix_color_green_light_level3 = 0x7F0604BA;

    public static int miuix_color_green_light_primary_default = 0x7F0604BB;

    public static int miuix_color_green_light_primary_disable = 0x7F0604BC;

    public static int miuix_color_green_light_primary_hover = 0x7F0604BD;

    public static int miuix_color_green_light_primary_pressed = 0x7F0604BE;

    public static int miuix_color_green_light_secondary_default = 0x7F0604BF;

    public static int miuix_color_green_light_secondary_disable = 0x7F0604C0;

    public static int miuix_color_green_light_secondary_hover = 0x7F0604C1;

    public static int miuix_color_green_light_secondary_pressed = 0x7F0604C2;

    public static int miuix_color_green_light_solid_level1 = 0x7F0604C3;

    public static int miuix_color_green_light_solid_level2 = 0x7F0604C4;

    public static int miuix_color_green_light_solid_level3 = 0x7F0604C5;

    public static int miuix_color_green_solid_10 = 0x7F0604C6;

    public static int miuix_color_green_solid_100 = 0x7F0604C7;

    public static int miuix_color_green_solid_20 = 0x7F0604C8;

    public static int miuix_color_green_solid_30 = 0x7F0604C9;

    public static int miuix_color_green_solid_40 = 0x7F0604CA;

    public static int miuix_color_green_solid_50 = 0x7F0604CB;

    public static int miuix_color_green_solid_60 = 0x7F0604CC;

    public static int miuix_color_green_solid_70 = 0x7F0604CD;

    public static int miuix_color_green_solid_80 = 0x7F0604CE;

    public static int miuix_color_green_solid_90 = 0x7F0604CF;

    public static int miuix_color_grey_dark_level1 = 0x7F0604D0;

    public static int miuix_color_grey_dark_level2 = 0x7F0604D1;

    public static int miuix_color_grey_dark_level3 = 0x7F0604D2;

    public static int miuix_color_grey_dark_primary_default = 0x7F0604D3;

    public static int miuix_color_grey_dark_primary_disable = 0x7F0604D4;

    public static int miuix_color_grey_dark_primary_hover = 0x7F0604D5;

    public static int miuix_color_grey_dark_primary_pressed = 0x7F0604D6;

    public static int miuix_color_grey_dark_secondary_default = 0x7F0604D7;

    public static int miuix_color_grey_dark_secondary_disable = 0x7F0604D8;

    public static int miuix_color_grey_dark_secondary_hover = 0x7F0604D9;

    public static int miuix_color_grey_dark_secondary_pressed = 0x7F0604DA;

    public static int miuix_color_grey_dark_solid_level1 = 0x7F0604DB;

    public static int miuix_color_grey_dark_solid_level2 = 0x7F0604DC;

    public static int miuix_color_grey_dark_solid_level3 = 0x7F0604DD;

    public static int miuix_color_grey_light_level1 = 0x7F0604DE;

    public static int miuix_color_grey_light_level2 = 0x7F0604DF;

    public static int miuix_color_grey_light_level3 = 0x7F0604E0;

    public static int miuix_color_grey_light_primary_default = 0x7F0604E1;

    public static int miuix_color_grey_light_primary_disable = 0x7F0604E2;

    public static int miuix_color_grey_light_primary_hover = 0x7F0604E3;

    public static int miuix_color_grey_light_primary_pressed = 0x7F0604E4;

    public static int miuix_color_grey_light_secondary_default = 0x7F0604E5;

    public static int miuix_color_grey_light_secondary_disable = 0x7F0604E6;

    public static int miuix_color_grey_light_secondary_hover = 0x7F0604E7;

    public static int miuix_color_grey_light_secondary_pressed = 0x7F0604E8;

    public static int miuix_color_grey_light_solid_level1 = 0x7F0604E9;

    public static int miuix_color_grey_light_solid_level2 = 0x7F0604EA;

    public static int miuix_color_grey_light_solid_level3 = 0x7F0604EB;

    public static int miuix_color_grey_solid_10 = 0x7F0604EC;

    public static int miuix_color_grey_solid_100 = 0x7F0604ED;

    public static int miuix_color_grey_solid_20 = 0x7F0604EE;

    public static int miuix_color_grey_solid_30 = 0x7F0604EF;

    public static int miuix_color_grey_solid_40 = 0x7F0604F0;

    public static int miuix_color_grey_solid_50 = 0x7F0604F1;

    public static int miuix_color_grey_solid_60 = 0x7F0604F2;

    public static int miuix_color_grey_solid_70 = 0x7F0604F3;

    public static int miuix_color_grey_solid_80 = 0x7F0604F4;

    public static int miuix_color_grey_solid_90 = 0x7F0604F5;

    /**
     * lemonyellow, magenta, skyblue, turquoise and violet each hold only a level1 dark/light pair
     * one apart. Only their pairs' positions differ, placed by name order.
     */
    public static int miuix_color_lemonyellow_dark_level1 = 0x7F0604F6;

    public static int miuix_color_lemonyellow_light_level1 = 0x7F0604F7;

    /**
     * The light masks (0x4F8, 0x4F9) pair by name with the dark masks at 0x464 and 0x465, but
     * their numbers are 0x494 apart. Match mask fields by name only.
     */
    public static int miuix_color_light_hovered_mask = 0x7F0604F8;

    public static int miuix_color_light_pressed_mask = 0x7F0604F9;

    public static int miuix_color_magenta_dark_level1 = 0x7F0604FA;

    public static int miuix_color_magenta_light_level1 = 0x7F0604FB;

    /**
     * orange spans 0x4FC to 0x517, then its solid set runs 0x518 to 0x521, thirty-eight fields in
     * total. orange_solid_100 is 0x519.
     */
    public static int miuix_color_orange_dark_level1 = 0x7F0604FC;

    public static int miuix_color_orange_dark_level2 = 0x7F0604FD;

    public static int miuix_color_orange_dark_level3 = 0x7F0604FE;

    public static int miuix_color_orange_dark_primary_default = 0x7F0604FF;

    public static int miuix_color_orange_dark_primary_disable = 0x7F060500;

    public static int miuix_color_orange_dark_primary_hover = 0x7F060501;

    public static int miuix_color_orange_dark_primary_pressed = 0x7F060502;

    public static int miuix_color_orange_dark_secondary_default = 0x7F060503;

    public static int miuix_color_orange_dark_secondary_disable = 0x7F060504;

    public static int miuix_color_orange_dark_secondary_hover = 0x7F060505;

    public static int miuix_color_orange_dark_secondary_pressed = 0x7F060506;

    public static int miuix_color_orange_dark_solid_level1 = 0x7F060507;

    public static int miuix_color_orange_dark_solid_level2 = 0x7F060508;

    public static int miuix_color_orange_dark_solid_level3 = 0x7F060509;

    public static int miuix_color_orange_light_level1 = 0x7F06050A;

    public static int miuix_color_orange_light_level2 = 0x7F06050B;

    public static int miuix_color_orange_light_level3 = 0x7F06050C;

    public static int miuix_color_orange_light_primary_default = 0x7F06050D;

    public static int miuix_color_orange_light_primary_disable = 0x7F06050E;

    public static int miuix_color_orange_light_primary_hover = 0x7F06050F;

    public static int miuix_color_orange_light_primary_pressed = 0x7F060510;

    public static int miuix_color_orange_light_secondary_default = 0x7F060511;

    public static int miuix_color_orange_light_secondary_disable = 0x7F060512;

    public static int miuix_color_orange_light_secondary_hover = 0x7F060513;

    public static int miuix_color_orange_light_secondary_pressed = 0x7F060514;

    public static int miuix_color_orange_light_solid_level1 = 0x7F060515;

    public static int miuix_color_orange_light_solid_level2 = 0x7F060516;

    public static int miuix_color_orange_light_solid_level3 = 0x7F060517;

    public static int miuix_color_orange_solid_10 = 0x7F060518;

    public static int miuix_color_orange_solid_100 = 0x7F060519;

    public static int miuix_color_orange_solid_20 = 0x7F06051A;

    public static int miuix_color_orange_solid_30 = 0x7F06051B;

    public static int miuix_color_orange_solid_40 = 0x7F06051C;

    public static int miuix_color_orange_solid_50 = 0x7F06051D;

    public static int miuix_color_orange_solid_60 = 0x7F06051E;

    public static int miuix_color_orange_solid_70 = 0x7F06051F;

    public static int miuix_color_orange_solid_80 = 0x7F060520;

    public static int miuix_color_orange_solid_90 = 0x7F060521;

    /**
     * pure_black and pure_white take 0x522 and 0x523. They have no dark/light or level variants.
     */
    public static int miuix_color_pure_black = 0x7F060522;

    public static int miuix_color_pure_white = 0x7F060523;

    /**
     * purple (0x524 to 0x549) and red (0x54A to 0x56F) each follow the twenty-eight-plus-ten
     * layout. red_dark_primary_pressed at 0x550 plus 14 gives 0x55E, which is
     * red_light_primary_pressed.
     */
    public static int miuix_color_purple_dark_level1 = 0x7F060524;

    public static int miuix_color_purple_dark_level2 = 0x7F060525;

    public static int miuix_color_purple_dark_level3 = 0x7F060526;

    public static int miuix_color_purple_dark_primary_default = 0x7F060527;

    public static int miuix_color_purple_dark_primary_disable = 0x7F060528;

    public static int miuix_color_purple_dark_primary_hover = 0x7F060529;

    public static int miuix_color_purple_dark_primary_pressed = 0x7F06052A;

    public static int miuix_color_purple_dark_secondary_default = 0x7F06052B;

    public static int miuix_color_purple_dark_secondary_disable = 0x7F06052C;

    public static int miuix_color_purple_dark_secondary_hover = 0x7F06052D;

    public static int miuix_color_purple_dark_secondary_pressed = 0x7F06052E;

    public static int miuix_color_purple_dark_solid_level1 = 0x7F06052F;

    public static int miuix_color_purple_dark_solid_level2 = 0x7F060530;

    public static int miuix_color_purple_dark_solid_level3 = 0x7F060531;

    public static int miuix_color_purple_light_level1 = 0x7F060532;

    public static int miuix_color_purple_light_level2 = 0x7F060533;

    public static int miuix_color_purple_light_level3 = 0x7F060534;

    public static int miuix_color_purple_light_primary_default = 0x7F060535;

    public static int miuix_color_purple_light_primary_disable = 0x7F060536;

    public static int miuix_color_purple_light_primary_hover = 0x7F060537;

    public static int miuix_color_purple_light_primary_pressed = 0x7F060538;

    public static int miuix_color_purple_light_secondary_default = 0x7F060539;

    public static int miuix_color_purple_light_secondary_disable = 0x7F06053A;

    public static int miuix_color_purple_light_secondary_hover = 0x7F06053B;

    public static int miuix_color_purple_light_secondary_pressed = 0x7F06053C;

    public static int miuix_color_purple_light_solid_level1 = 0x7F06053D;

    public static int miuix_color_purple_light_solid_level2 = 0x7F06053E;

    public static int miuix_color_purple_light_solid_level3 = 0x7F06053F;

    public static int miuix_color_purple_solid_10 = 0x7F060540;

    public static int miuix_color_purple_solid_100 = 0x7F060541;

    public static int miuix_color_purple_solid_20 = 0x7F060542;

    public static int miuix_color_purple_solid_30 = 0x7F060543;

    public static int miuix_color_purple_solid_40 = 0x7F060544;

    public static int miuix_color_purple_solid_50 = 0x7F060545;

    public static int miuix_color_purple_solid_60 = 0x7F060546;

    public static int miuix_color_purple_solid_70 = 0x7F060547;

    public static int miuix_color_purple_solid_80 = 0x7F060548;

    public static int miuix_color_purple_solid_90 = 0x7F060549;

    public static int miuix_color_red_dark_level1 = 0x7F06054A;

    public static int miuix_color_red_dark_level2 = 0x7F06054B;

    public static int miuix_color_red_dark_level3 = 0x7F06054C;

    public static int miuix_color_red_dark_primary_default = 0x7F06054D;

    public static int miuix_color_red_dark_primary_disable = 0x7F06054E;

    public static int miuix_color_red_dark_primary_hover = 0x7F06054F;

    public static int miuix_color_red_dark_primary_pressed = 0x7F060550;

    public static int miuix_color_red_dark_secondary_default = 0x7F060551;

    public static int miuix_color_red_dark_secondary_disable = 0x7F060552;

    public static int miuix_color_red_dark_secondary_hover = 0x7F060553;

    public static int miuix_color_red_dark_secondary_pressed = 0x7F060554;

    public static int miuix_color_red_dark_solid_level1 = 0x7F060555;

    public static int miuix_color_red_dark_solid_level2 = 0x7F060556;

    public static int miuix_color_red_dark_solid_level3 = 0x7F060557;

    public static int miuix_color_red_light_level1 = 0x7F060558;

    public static int miuix_color_red_light_level2 = 0x7F060559;

    public static int miuix_color_red_light_level3 = 0x7F06055A;

    public static int miuix_color_red_light_primary_default = 0x7F06055B;

    public static int miuix_color_red_light_primary_disable = 0x7F06055C;

    public static int miuix_color_red_light_primary_hover = 0x7F06055D;

    public static int miuix_color_red_light_primary_pressed = 0x7F06055E;

    public static int miuix_color_red_light_secondary_default = 0x7F06055F;

    public static int miuix_color_red_light_secondary_disable = 0x7F060560;

    public static int miuix_color_red_light_secondary_hover = 0x7F060561;

    public static int miuix_color_red_light_secondary_pressed = 0x7F060562;

    public static int miuix_color_red_light_solid_level1 = 0x7F060563;

    public static int miuix_color_red_light_solid_level2 = 0x7F060564;

    public static int miuix_color_red_light_solid_level3 = 0x7F060565;

    public static int miuix_color_red_solid_10 = 0x7F060566;

    public static int miuix_color_red_solid_100 = 0x7F060567;

    public static int miuix_color_red_solid_20 = 0x7F060568;

    public static int miuix_color_red_solid_30 = 0x7F060569;

    public static int miuix_color_red_solid_40 = 0x7F06056A;

    public static int miuix_color_red_solid_50 = 0x7F06056B;

    public static int miuix_color_red_solid_60 = 0x7F06056C;

    public static int miuix_color_red_solid_70 = 0x7F06056D;

    public static int miuix_color_red_solid_80 = 0x7F06056E;

    public static int miuix_color_red_solid_90 = 0x7F06056F;

    public static int miuix_color_skyblue_dark_level1 = 0x7F060570;

    public static int miuix_color_skyblue_light_level1 = 0x7F060571;

    /**
     * teal has only a solid set, ten fields from 0x572 to 0x57B, with no level, primary or
     * secondary fields.
     */
    public static int miuix_color_teal_solid_10 = 0x7F060572;

    public static int miuix_color_teal_solid_100 = 0x7F060573;

    public static int miuix_color_teal_solid_20 = 0x7F060574;

    public static int miuix_color_teal_solid_30 = 0x7F060575;

    public static int miuix_color_teal_solid_40 = 0x7F060576;

    public static int miuix_color_teal_solid_50 = 0x7F060577;

    public static int miuix_color_teal_solid_60 = 0x7F060578;

    public static int miuix_color_teal_solid_70 = 0x7F060579;

    public static int miuix_color_teal_solid_80 = 0x7F06057A;

    public static int miuix_color_teal_solid_90 = 0x7F06057B;

    /**
     * transparent (0x57C) has no shade variant. It falls between teal and turquoise by name.
     */
    public static int miuix_color_transparent = 0x7F06057C;

    public static int miuix_color_turquoise_dark_level1 = 0x7F06057D;

    public static int miuix_color_turquoise_light_level1 = 0x7F06057E;

    public static int miuix_color_violet_dark_level1 = 0x7F06057F;

    public static int miuix_color_violet_light_level1 = 0x7F060580;

    /**
     * The white levels fill 0x581 to 0x58F, fifteen fields, including the sub-steps level1_1,
     * level3_1, level3_2, level3_3 and level9_1. level10 is 0x582, which places it before level1_1
     * and level2.
     */
    public static int miuix_color_white_level1 = 0x7F060581;

    public static int miuix_color_white_level10 = 0x7F060582;

    public static int miuix_color_white_level1_1 = 0x7F060583;

    public static int miuix_color_white_level2 = 0x7F060584;

    public static int miuix_color_white_level3 = 0x7F060585;

    public static int miuix_color_white_level3_1 = 0x7F060586;

    public static int miuix_color_white_level3_2 = 0x7F060587;

    public static int miuix_color_white_level3_3 = 0x7F060588;

    public static int miuix_color_white_level4 = 0x7F060589;

    public static int miuix_color_white_level5 = 0x7F06058A;

    public static int miuix_color_white_level6 = 0x7F06058B;

    public static int miuix_color_white_level7 = 0x7F06058C;

    public static int miuix_color_white_level8 = 0x7F06058D;

    public static int miuix_color_white_level9 = 0x7F06058E;

    public static int miuix_color_white_level9_1 = 0x7F06058F;

    /**
     * white_solid holds eleven fields, 0x590 to 0x59A, including 25. Not every solid set has the
     * same members, so code iterating steps must handle absent names.
     */
    public static int miuix_color_white_solid_10 = 0x7F060590;

    public static int miuix_color_white_solid_100 = 0x7F060591;

    public static int miuix_color_white_solid_20 = 0x7F060592;

    public static int miuix_color_white_solid_25 = 0x7F060593;

    public static int miuix_color_white_solid_30 = 0x7F060594;

    public static int miuix_color_white_solid_40 = 0x7F060595;

    public static int miuix_color_white_solid_50 = 0x7F060596;

    public static int miuix_color_white_solid_60 = 0x7F060597;

    public static int miuix_color_white_solid_70 = 0x7F060598;

    public static int miuix_color_white_solid_80 = 0x7F060599;

    public static int miuix_color_white_solid_90 = 0x7F06059A;

    /**
     * yellow closes the palette. Its shades span 0x59B to 0x5B6 and its solid set ends at 0x5C0,
     * the palette's last value.
     */
    public static int miuix_color_yellow_dark_level1 = 0x7F06059B;

    public static int miuix_color_yellow_dark_level2 = 0x7F06059C;

    public static int miuix_color_yellow_dark_level3 = 0x7F06059D;

    public static int miuix_color_yellow_dark_primary_default = 0x7F06059E;

    public static int miuix_color_yellow_dark_primary_disable = 0x7F06059F;

    public static int miuix_color_yellow_dark_primary_hover = 0x7F0605A0;

    public static int miuix_color_yellow_dark_primary_pressed = 0x7F0605A1;

    public static int miuix_color_yellow_dark_secondary_default = 0x7F0605A2;

    public static int miuix_color_yellow_dark_secondary_disable = 0x7F0605A3;

    public static int miuix_color_yellow_dark_secondary_hover = 0x7F0605A4;

    public static int miuix_color_yellow_dark_secondary_pressed = 0x7F0605A5;

    public static int miuix_color_yellow_dark_solid_level1 = 0x7F0605A6;

    public static int miuix_color_yellow_dark_solid_level2 = 0x7F0605A7;

    public static int miuix_color_yellow_dark_solid_level3 = 0x7F0605A8;

    public static int miuix_color_yellow_light_level1 = 0x7F0605A9;

    public static int miuix_color_yellow_light_level2 = 0x7F0605AA;

    public static int miuix_color_yellow_light_level3 = 0x7F0605AB;

    public static int miuix_color_yellow_light_primary_default = 0x7F0605AC;

    public static int miuix_color_yellow_light_primary_disable = 0x7F0605AD;

    public static int miuix_color_yellow_light_primary_hover = 0x7F0605AE;

    public static int miuix_color_yellow_light_primary_pressed = 0x7F0605AF;

    public static int miuix_color_yellow_light_secondary_default = 0x7F0605B0;

    public static int miuix_color_yellow_light_secondary_disable = 0x7F0605B1;

    public static int miuix_color_yellow_light_secondary_hover = 0x7F0605B2;

    public static int miuix_color_yellow_light_secondary_pressed = 0x7F0605B3;

    public static int miuix_color_yellow_light_solid_level1 = 0x7F0605B4;

    public static int miuix_color_yellow_light_solid_level2 = 0x7F0605B5;

    public static int miuix_color_yellow_light_solid_level3 = 0x7F0605B6;

    public static int miuix_color_yellow_solid_10 = 0x7F0605B7;

    public static int miuix_color_yellow_solid_100 = 0x7F0605B8;

    public static int miuix_color_yellow_solid_20 = 0x7F0605B9;

    public static int miuix_color_yellow_solid_30 = 0x7F0605BA;

    public static int miuix_color_yellow_solid_40 = 0x7F0605BB;

    public static int miuix_color_yellow_solid_50 = 0x7F0605BC;

    public static int miuix_color_yellow_solid_60 = 0x7F0605BD;

    public static int miuix_color_yellow_solid_70 = 0x7F0605BE;

    public static int miuix_color_yellow_solid_80 = 0x7F0605BF;

    public static int miuix_color_yellow_solid_90 = 0x7F0605C0;

    /**
     * The miuix_default_color block restarts at 0x5C9, so no field here holds 0x5C1 through 0x5C8.
     * It then runs without gaps to 0x614, seventy-six fields, every one a dark/light pair.
     */
    public static int miuix_default_color_action_icon_tint_dark = 0x7F0605C9;

    public static int miuix_default_color_action_icon_tint_light = 0x7F0605CA;

    public static int miuix_default_color_caution_container_dark = 0x7F0605CB;

    public static int miuix_default_color_caution_container_light = 0x7F0605CC;

    public static int miuix_default_color_caution_dark = 0x7F0605CD;

    public static int miuix_default_color_caution_light = 0x7F0605CE;

    public static int miuix_default_color_container_list_dark = 0x7F0605CF;

    public static int miuix_default_color_container_list_light = 0x7F0605D0;

    public static int miuix_default_color_container_list_solid_dark = 0x7F0605D1;

    public static int miuix_default_color_container_list_solid_light = 0x7F0605D2;

    public static int miuix_default_color_container_notice_bar_dark = 0x7F0605D3;

    public static int miuix_default_color_container_notice_bar_light = 0x7F0605D4;

    public static int miuix_default_color_error_container_dark = 0x7F0605D5;

    public static int miuix_default_color_error_container_light = 0x7F0605D6;

    public static int miuix_default_color_error_dark = 0x7F0605D7;

    public static int miuix_default_color_error_light = 0x7F0605D8;

    public static int miuix_default_color_mask_dark = 0x7F0605D9;

    public static int miuix_default_color_mask_light = 0x7F0605DA;

    public static int miuix_default_color_mask_menu_dark = 0x7F0605DB;

    public static int miuix_default_color_mask_menu_light = 0x7F0605DC;

    public static int miuix_default_color_on_caution_dark = 0x7F0605DD;

    public static int miuix_default_color_on_caution_light = 0x7F0605DE;

    public static int miuix_default_color_on_error_dark = 0x7F0605DF;

    public static int miuix_default_color_on_error_light = 0x7F0605E0;

    public static int miuix_default_color_on_primary_dark = 0x7F0605E1;

    public static int miuix_default_color_on_primary_light = 0x7F0605E2;

    public static int miuix_default_color_on_secondary_dark = 0x7F0605E3;

    public static int miuix_default_color_on_secondary_light = 0x7F0605E4;

    /**
     * on_surface_dark is 0x5E5 but on_surface_light is 0x5E8. The empty_state pair sorts between
     * them, so a plain pair split by a longer name is three apart, not one.
     */
    public static int miuix_default_color_on_surface_dark = 0x7F0605E5;

    public static int miuix_default_color_on_surface_empty_state_dark = 0x7F0605E6;

    public static int miuix_default_color_on_surface_empty_state_light = 0x7F0605E7;

    public static int miuix_default_color_on_surface_light = 0x7F0605E8;

    public static int miuix_default_color_on_surface_octonary_dark = 0x7F0605E9;

    public static int miuix_default_color_on_surface_octonary_light = 0x7F0605EA;

    public static int miuix_default_color_on_surface_quaternary_dark = 0x7F0605EB;

    public static int miuix_default_color_on_surface_quaternary_light = 0x7F0605EC;

    public static int miuix_default_color_on_surface_secondary_dark = 0x7F0605ED;

    public static int miuix_default_color_on_surface_secondary_light = 0x7F0605EE;

    public static int miuix_default_color_on_surface_tertiary_dark = 0x7F0605EF;

    public static int miuix_default_color_on_surface_tertiary_light = 0x7F0605F0;

    public static int miuix_default_color_on_tertiary_dark = 0x7F0605F1;

    public static int miuix_default_color_on_tertiary_light = 0x7F0605F2;

    public static int miuix_default_color_outline_dark = 0x7F0605F3;

    public static int miuix_default_color_outline_light = 0x7F0605F4;

    public static int miuix_default_color_primary_dark = 0x7F0605F5;

    public static int miuix_default_color_primary_light = 0x7F0605F6;

    public static int miuix_default_color_secondary_dark = 0x7F0605F7;

    public static int miuix_default_color_secondary_light = 0x7F0605F8;

    /**
     * surface_container_dark (0x5F9) and surface_container_light (0x5FC) are split by the high
     * pair. surface_dark (0x605) and surface_light (0x60A) are split by two pairs, five apart.
     */
    public static int miuix_default_color_surface_container_dark = 0x7F0605F9;

    public static int miuix_default_color_surface_container_high_dark = 0x7F0605FA;

    public static int miuix_default_color_surface_container_high_light = 0x7F0605FB;

    public static int miuix_default_color_surface_container_light = 0x7F0605FC;

    public static int miuix_default_color_surface_container_list_dark = 0x7F0605FD;

    public static int miuix_default_color_surface_container_list_light = 0x7F0605FE;

    public static int miuix_default_color_surface_container_list_solid_dark = 0x7F0605FF;

    public static int miuix_default_color_surface_container_list_solid_light = 0x7F060600;

    public static int miuix_default_color_surface_container_low_dark = 0x7F060601;

    public static int miuix_default_color_surface_container_low_light = 0x7F060602;

    public static int miuix_default_color_surface_container_medium_dark = 0x7F060603;

    public static int miuix_default_color_surface_container_medium_light = 0x7F060604;

    public static int miuix_default_color_surface_dark = 0x7F060605;

    public static int miuix_default_color_surface_high_dark = 0x7F060606;

    public static int miuix_default_color_surface_high_light = 0x7F060607;

    public static int miuix_default_color_surface_highest_dark = 0x7F060608;

    public static int miuix_default_color_surface_highest_light = 0x7F060609;

    public static int miuix_default_color_surface_light = 0x7F06060A;

    public static int miuix_default_color_surface_low_dark = 0x7F06060B;

    public static int miuix_default_color_surface_low_light = 0x7F06060C;

    public static int miuix_default_color_surface_medium_dark = 0x7F06060D;

    public static int miuix_default_color_surface_medium_light = 0x7F06060E;

    public static int miuix_default_color_surface_notice_bar_dark = 0x7F06060F;

    public static int miuix_default_color_surface_notice_bar_light = 0x7F060610;

    public static int miuix_default_color_surface_popwindow_dark = 0x7F060611;

    public static int miuix_default_color_surface_popwindow_light = 0x7F060612;

    /**
     * The tertiary pair (0x613/0x614) ends the default block. The folme fields continue at 0x615
     * with no gap.
     */
    public static int miuix_default_color_tertiary_dark = 0x7F060613;

    public static int miuix_default_color_tertiary_light = 0x7F060614;

    /**
     * The folme fields span 0x615 to 0x621, thirteen in all. hover_tint and touch_tint each have a
     * plain entry plus dark and light variants. touch_tint_dark (0x61A) and touch_tint_light
     * (0x61E) are four apart because the p1 to p3 variants follow each shade.
     */
    public static int miuix_folme_color_blink_tint = 0x7F060615;

    public static int miuix_folme_color_hover_tint = 0x7F060616;

    public static int miuix_folme_color_hover_tint_dark = 0x7F060617;

    public static int miuix_folme_color_hover_tint_light = 0x7F060618;

    public static int miuix_folme_color_touch_tint = 0x7F060619;

    public static int miuix_folme_color_touch_tint_dark = 0x7F06061A;

    public static int miuix_folme_color_touch_tint_dark_p1 = 0x7F06061B;

    public static int miuix_folme_color_touch_tint_dark_p2 = 0x7F06061C;

    public static int miuix_folme_color_touch_tint_dark_p3 = 0x7F06061D;

    public static int miuix_folme_color_touch_tint_light = 0x7F06061E;

    public static int miuix_folme_color_touch_tint_light_p1 = 0x7F06061F;

    public static int miuix_folme_color_touch_tint_light_p2 = 0x7F060620;

    public static int miuix_folme_color_touch_tint_light_p3 = 0x7F060621;

    /**
     * The navigator tint pair (0x622/0x623) is the last value before the jump to 0x719, a gap of
     * 0xF6, or 246, with no fields in this class.
     */
    public static int miuix_navigator_filter_sort_tab_view2_tint_dark = 0x7F060622;

    public static int miuix_navigator_filter_sort_tab_view2_tint_light = 0x7F060623;

    /**
     * The notification fields have no dark/light split. action_color_filter (0x719) sorts before
     * icon_bg_color (0x71A).
     */
    public static int notification_action_color_filter = 0x7F060719;

    public static int notification_icon_bg_color = 0x7F06071A;

    /**
     * The primary fields fill 0x729 to 0x730, eight values. primary_dark_material_* is a separate
     * name from primary_material_dark, so 0x729 and 0x72B are distinct despite the shared words.
     */
    public static int primary_dark_material_dark = 0x7F060729;

    public static int primary_dark_material_light = 0x7F06072A;

    public static int primary_material_dark = 0x7F06072B;

    public static int primary_material_light = 0x7F06072C;

    public static int primary_text_default_material_dark = 0x7F06072D;

    public static int primary_text_default_material_light = 0x7F06072E;

    public static int primary_text_disabled_material_dark = 0x7F06072F;

    public static int primary_text_disabled_material_light = 0x7F060730;

    /**
     * ripple (0x742/0x743) and secondary_text (0x74E to 0x751) each keep the dark-then-light order
     * within their pairs.
     */
    public static int ripple_material_dark = 0x7F060742;

    public static int ripple_material_light = 0x7F060743;

    public static int secondary_text_default_material_dark = 0x7F06074E;

    public static int secondary_text_default_material_light = 0x7F06074F;

    public static int secondary_text_disabled_material_dark = 0x7F060750;

    public static int secondary_text_disabled_material_light = 0x7F060751;

    /**
     * The switch_thumb fields fill 0x791 to 0x796 in the order disabled, plain, normal, each as a
     * dark/light pair.
     */
    public static int switch_thumb_disabled_material_dark = 0x7F060791;

    public static int switch_thumb_disabled_material_light = 0x7F060792;

    public static int switch_thumb_material_dark = 0x7F060793;

    public static int switch_thumb_material_light = 0x7F060794;

    public static int switch_thumb_normal_material_dark = 0x7F060795;

    public static int switch_thumb_normal_material_light = 0x7F060796;

    /**
     * tooltip_background_light at 0x7F06079F is the highest value here. The span from 0x7F060000
     * is 0x79F, or 1951, yet far fewer fields exist, so the numbers cannot double as array
     * indices.
     */
    public static int tooltip_background_dark = 0x7F06079E;

    public static int tooltip_background_light = 0x7F06079F;

    /**
     * No other constructor is declared, so the compiler adds no public default one, and nothing
     * outside the class can create an instance. The body is empty because no instance state
     * exists.
     */
    private R$color() {
    }
}
