/*
 * Ties each color name in this package to a fixed int, one public static int field per name, and
 * holds no logic beyond a private constructor. Nothing in the class reads or writes the fields
 * after their initializers, so any lookup happens in code that names a field directly. Field names
 * appear in ascending character-code order, and the hex values rise with them, jumping wherever no
 * field takes the numbers in between. Because no field is final, each is assigned when the class
 * initializes and any code may reassign it later; a reader sees whatever the field holds at the
 * moment of the read.
 */
package miuix.appcompat;

/**
 * Final, and its only constructor is private, so no outside code can create an instance or extend
 * it; the class serves only as a holder for its static int fields, each reached through its exact,
 * case-sensitive name.
 */
public final class R$color {
	/**
	 * Holds the smallest value in the class. From here through accent_material_light the values
	 * climb by exactly one per field, 0x7f060000 to 0x7f06001a, which is twenty-seven fields with
	 * no number skipped between them.
	 */
	public static int abc_background_cache_hint_selector_material_dark =
			0x7f060000;
	/**
	 * Like every field here this one is public, static and not final, so it is not a compile-time
	 * constant: other classes read the field at run time rather than having the number copied into
	 * them, and any code can overwrite it for as long as the class stays loaded.
	 */
	public static int abc_background_cache_hint_selector_material_light =
			0x7f060001;
	/**
	 * This entry and the next carry neither a dark nor a light suffix, so each stands alone with
	 * no partner field in this class.
	 */
	public static int abc_btn_colored_borderless_text_material = 0x7f060002;
	public static int abc_btn_colored_text_material = 0x7f060003;
	public static int abc_color_highlight_material = 0x7f060004;
	/**
	 * The unsuffixed status_guard name sorts before its _light form because a name always sorts
	 * before any longer name that starts with it; no _dark form of this name exists here.
	 */
	public static int abc_decor_view_status_guard = 0x7f060005;
	public static int abc_decor_view_status_guard_light = 0x7f060006;
	/**
	 * For a dark/light pair the _dark field comes first because 'd' sorts before 'l'; in this pair
	 * the values differ by exactly one, 0x7f060007 then 0x7f060008.
	 */
	public static int abc_hint_foreground_material_dark = 0x7f060007;
	public static int abc_hint_foreground_material_light = 0x7f060008;
	/**
	 * The disable_only pair sorts before the plain primary_text pair because "d" in "disable"
	 * comes before "m" in "material"; the two pairs hold 0x7f060009 through 0x7f06000c in order.
	 */
	public static int abc_primary_text_disable_only_material_dark = 0x7f060009;
	public static int abc_primary_text_disable_only_material_light = 0x7f06000a;
	public static int abc_primary_text_material_dark = 0x7f06000b;
	public static int abc_primary_text_material_light = 0x7f06000c;
	/**
	 * The bare search-url name comes first, then the normal, pressed and selected forms in
	 * alphabetical order, taking 0x7f06000d through 0x7f060010 in steps of one.
	 */
	public static int abc_search_url_text = 0x7f06000d;
	public static int abc_search_url_text_normal = 0x7f06000e;
	public static int abc_search_url_text_pressed = 0x7f06000f;
	public static int abc_search_url_text_selected = 0x7f060010;
	/**
	 * This secondary_text pair sorts after the search_url entries because "sec" follows "sea" at
	 * the third letter, 'c' after 'a'.
	 */
	public static int abc_secondary_text_material_dark = 0x7f060011;
	public static int abc_secondary_text_material_light = 0x7f060012;
	/**
	 * Six abc_tint_ fields, 0x7f060013 through 0x7f060018, none with a dark or light suffix; they
	 * close the abc_ names, which all sort before "accent" because 'b' precedes 'c'.
	 */
	public static int abc_tint_btn_checkable = 0x7f060013;
	public static int abc_tint_default = 0x7f060014;
	public static int abc_tint_edittext = 0x7f060015;
	public static int abc_tint_seek_thumb = 0x7f060016;
	public static int abc_tint_spinner = 0x7f060017;
	public static int abc_tint_switch_track = 0x7f060018;
	/**
	 * The accent pair takes 0x7f060019 and 0x7f06001a, the last two values of the unbroken run
	 * that began at 0x7f060000.
	 */
	public static int accent_material_dark = 0x7f060019;
	public static int accent_material_light = 0x7f06001a;
	/**
	 * No field holds 0x7f06001b, 0x7f06001c or 0x7f06001d: the value jumps by four from
	 * accent_material_light to this one. The ints therefore cannot be treated as a dense range
	 * where every number between two fields names a color.
	 */
	public static int androidx_core_ripple_material_light = 0x7f06001e;
	/**
	 * Sorts after the ripple entry because "s" follows "r"; its value, 0x7f06001f, is one above
	 * the ripple field's.
	 */
	public static int androidx_core_secondary_text_default_material_light =
			0x7f06001f;
	/**
	 * Jumps from 0x7f06001f to 0x7f06002e, so the fourteen values 0x7f060020 through 0x7f06002d
	 * belong to no field in this class.
	 */
	public static int background_floating_material_dark = 0x7f06002e;
	public static int background_floating_material_light = 0x7f06002f;
	/**
	 * The plain background pair follows the floating pair because "background_f" sorts before
	 * "background_m"; together the four fields hold 0x7f06002e through 0x7f060031.
	 */
	public static int background_material_dark = 0x7f060030;
	public static int background_material_light = 0x7f060031;
	/**
	 * Jumps from 0x7f060031 to 0x7f060062, leaving forty-eight values, 0x7f060032 through
	 * 0x7f060061, unassigned here.
	 */
	public static int bright_foreground_disabled_material_dark = 0x7f060062;
	public static int bright_foreground_disabled_material_light = 0x7f060063;
	public static int bright_foreground_inverse_material_dark = 0x7f060064;
	public static int bright_foreground_inverse_material_light = 0x7f060065;
	/**
	 * The plain bright_foreground pair sorts after its disabled_ and inverse_ variants since 'm'
	 * follows both 'd' and 'i'; the six bright_foreground fields fill 0x7f060062 through
	 * 0x7f060067.
	 */
	public static int bright_foreground_material_dark = 0x7f060066;
	public static int bright_foreground_material_light = 0x7f060067;
	/**
	 * Eight values, 0x7f060068 through 0x7f06006f, lie between the last bright_foreground field
	 * and this one.
	 */
	public static int button_material_dark = 0x7f060070;
	public static int button_material_light = 0x7f060071;
	/**
	 * The largest jump so far: from 0x7f060071 to 0x7f060101 leaves 143 values, 0x7f060072 through
	 * 0x7f060100, unassigned. This entry has no dark or light form.
	 */
	public static int design_error = 0x7f060101;
	/**
	 * Four dim_foreground fields follow at 0x7f060102 through 0x7f060105, the disabled pair first
	 * because 'd' sorts before 'm'.
	 */
	public static int dim_foreground_disabled_material_dark = 0x7f060102;
	public static int dim_foreground_disabled_material_light = 0x7f060103;
	public static int dim_foreground_material_dark = 0x7f060104;
	public static int dim_foreground_material_light = 0x7f060105;
	/**
	 * Fourteen values, 0x7f060106 through 0x7f060113, lie between dim_foreground_material_light
	 * and this field.
	 */
	public static int error_color_material_dark = 0x7f060114;
	public static int error_color_material_light = 0x7f060115;
	/**
	 * Only two values, 0x7f060116 and 0x7f060117, are skipped before this pair.
	 */
	public static int foreground_material_dark = 0x7f060118;
	public static int foreground_material_light = 0x7f060119;
	/**
	 * Eleven values, 0x7f06011a through 0x7f060124, are skipped before the highlighted_text pair
	 * at 0x7f060125 and 0x7f060126.
	 */
	public static int highlighted_text_material_dark = 0x7f060125;
	public static int highlighted_text_material_light = 0x7f060126;
	/**
	 * Twenty-eight values, 0x7f060127 through 0x7f060142, are skipped before the material_ palette
	 * entries, which then run without a gap from 0x7f060143 to 0x7f06014e.
	 */
	public static int material_blue_grey_800 = 0x7f060143;
	public static int material_blue_grey_900 = 0x7f060144;
	public static int material_blue_grey_950 = 0x7f060145;
	public static int material_deep_teal_200 = 0x7f060146;
	public static int material_deep_teal_500 = 0x7f060147;
	public static int material_grey_100 = 0x7f060148;
	public static int material_grey_300 = 0x7f060149;
	/**
	 * Names are compared character by character, not as numbers: grey_50 falls after grey_300 and
	 * before grey_600 because '5' lies between '3' and '6'. Its value, 0x7f06014a, follows this
	 * text order, so the numeric suffix says nothing about where a field's int falls.
	 */
	public static int material_grey_50 = 0x7f06014a;
	public static int material_grey_600 = 0x7f06014b;
	public static int material_grey_800 = 0x7f06014c;
	public static int material_grey_850 = 0x7f06014d;
	/**
	 * The last entry before the miuix_ names; it holds 0x7f06014e.
	 */
	public static int material_grey_900 = 0x7f06014e;
	/**
	 * Opens the miuix_appcompat_ names. Thirty values, 0x7f06014f through 0x7f06016c, are skipped
	 * before it, and from here the values rise by one per field for a long stretch.
	 */
	public static int miuix_appcompat_accent_color_dark =
			0x7f06016d;
	public static int miuix_appcompat_accent_color_light =
			0x7f06016e;
	/**
	 * No dark or light suffix; it sorts after both accent_color fields because "accent_t" follows
	 * "accent_c".
	 */
	public static int miuix_appcompat_accent_text =
			0x7f06016f;
	/**
	 * The oled mask pair sorts ahead of the search mask pair because "overlay" precedes "search";
	 * the four mask fields hold 0x7f060170 through 0x7f060173.
	 */
	public static int miuix_appcompat_action_bar_overlay_mask_color_oled_dark =
			0x7f060170;
	public static int miuix_appcompat_action_bar_overlay_mask_color_oled_light =
			0x7f060171;
	public static int miuix_appcompat_action_bar_search_mask_color_dark =
			0x7f060172;
	public static int miuix_appcompat_action_bar_search_mask_color_light =
			0x7f060173;
	/**
	 * Eight secondary_tab_color fields, 0x7f060174 through 0x7f06017b: the states disable, normal,
	 * pressed and selected in alphabetical order, each as a dark then light pair.
	 */
	public static int miuix_appcompat_action_bar_secondary_tab_color_disable_dark =
			0x7f060174;
	public static int miuix_appcompat_action_bar_secondary_tab_color_disable_light =
			0x7f060175;
	public static int miuix_appcompat_action_bar_secondary_tab_color_normal_dark =
			0x7f060176;
	public static int miuix_appcompat_action_bar_secondary_tab_color_normal_light =
			0x7f060177;
	public static int miuix_appcompat_action_bar_secondary_tab_color_pressed_dark =
			0x7f060178;
	public static int miuix_appcompat_action_bar_secondary_tab_color_pressed_light =
			0x7f060179;
	public static int miuix_appcompat_action_bar_secondary_tab_color_selected_dark =
			0x7f06017a;
	public static int miuix_appcompat_action_bar_secondary_tab_color_selected_light =
			0x7f06017b;
	/**
	 * The secondary_tab_text pair sorts after the secondary_tab_color entries because "text"
	 * follows "color"; it holds 0x7f06017c and 0x7f06017d.
	 */
	public static int miuix_appcompat_action_bar_secondary_tab_text_dark =
			0x7f06017c;
	public static int miuix_appcompat_action_bar_secondary_tab_text_light =
			0x7f06017d;
	/**
	 * The subtitle pair, 0x7f06017e and 0x7f06017f, sits between "secondary" and "tab" because 'u'
	 * follows 'e' and precedes 'a' in the next word only by the first differing letter: "su" after
	 * "se", before "ta".
	 */
	public static int miuix_appcompat_action_bar_subtitle_text_dark =
			0x7f06017e;
	public static int miuix_appcompat_action_bar_subtitle_text_light =
			0x7f06017f;
	/**
	 * Eight tab_collapse_text_color fields follow at 0x7f060180 through 0x7f060187, in the same
	 * disable, normal, pressed, selected order used for the secondary tab colors.
	 */
	public static int miuix_appcompat_action_bar_tab_collapse_text_color_disable_dark =
			0x7f060180;
	public static int miuix_appcompat_action_bar_tab_collapse_text_color_disable_light =
			0x7f060181;
	public static int miuix_appcompat_action_bar_tab_collapse_text_color_normal_dark =
			0x7f060182;
	public static int miuix_appcompat_action_bar_tab_collapse_text_color_normal_light =
			0x7f060183;
	public static int miuix_appcompat_action_bar_tab_collapse_text_color_pressed_dark =
			0x7f060184;
	public static int miuix_appcompat_action_bar_tab_collapse_text_color_pressed_light =
			0x7f060185;
	public static int miuix_appcompat_action_bar_tab_collapse_text_color_selected_dark =
			0x7f060186;
	public static int miuix_appcompat_action_bar_tab_collapse_text_color_selected_light =
			0x7f060187;
	/**
	 * The tab_collapse_text pair, 0x7f060188 and 0x7f060189, sorts after the _color_ entries
	 * because "_d" and "_l" follow "_c".
	 */
	public static int miuix_appcompat_action_bar_tab_collapse_text_dark =
			0x7f060188;
	public static int miuix_appcompat_action_bar_tab_collapse_text_light =
			0x7f060189;
	/**
	 * The plain tab_text_color block sorts after tab_collapse because "te" follows "co" at the
	 * first differing letter, 't' after 'c'; its eight fields hold 0x7f06018a through 0x7f060191.
	 */
	public static int miuix_appcompat_action_bar_tab_text_color_disable_dark =
			0x7f06018a;
	public static int miuix_appcompat_action_bar_tab_text_color_disable_light =
			0x7f06018b;
	public static int miuix_appcompat_action_bar_tab_text_color_normal_dark =
			0x7f06018c;
	public static int miuix_appcompat_action_bar_tab_text_color_normal_light =
			0x7f06018d;
	public static int miuix_appcompat_action_bar_tab_text_color_pressed_dark =
			0x7f06018e;
	public static int miuix_appcompat_action_bar_tab_text_color_pressed_light =
			0x7f06018f;
	public static int miuix_appcompat_action_bar_tab_text_color_selected_dark =
			0x7f060190;
	public static int miuix_appcompat_action_bar_tab_text_color_selected_light =
			0x7f060191;
	public static int miuix_appcompat_action_bar_tab_text_dark =
			0x7f060192;
	public static int miuix_appcompat_action_bar_tab_text_light =
			0x7f060193;
	/**
	 * Has no _dark counterpart anywhere in this class; the settings variant sorts before
	 * title_text because "se" precedes "te".
	 */
	public static int miuix_appcompat_action_bar_title_settings_text_color_light =
			0x7f060194;
	/**
	 * The dark and light forms of this name are not adjacent: title_text_color_dark holds
	 * 0x7f060195, the two disabled fields take 0x7f060196 and 0x7f060197, and
	 * title_text_color_light holds 0x7f060198, because "disabled" sorts between "dark" and
	 * "light".
	 */
	public static int miuix_appcompat_action_bar_title_text_color_dark =
			0x7f060195;
	public static int miuix_appcompat_action_bar_title_text_color_disabled_dark =
			0x7f060196;
	public static int miuix_appcompat_action_bar_title_text_color_disabled_light =
			0x7f060197;
	public static int miuix_appcompat_action_bar_title_text_color_light =
			0x7f060198;
	/**
	 * The shorter title_text pair follows the title_text_color entries since "_d" comes after
	 * "_c"; it holds 0x7f060199 and 0x7f06019a.
	 */
	public static int miuix_appcompat_action_bar_title_text_dark =
			0x7f060199;
	public static int miuix_appcompat_action_bar_title_text_light =
			0x7f06019a;
	/**
	 * A lone _dark field with no _light partner in this class.
	 */
	public static int miuix_appcompat_action_button_color_normal_dark =
			0x7f06019b;
	/**
	 * No dark or light suffix; "main" sorts between "color" and "text", placing it at 0x7f06019c.
	 */
	public static int miuix_appcompat_action_button_main_color =
			0x7f06019c;
	/**
	 * Eight action_button_text_color fields, 0x7f06019d through 0x7f0601a4, ordered disable,
	 * normal, pressed, selected with dark before light in each state.
	 */
	public static int miuix_appcompat_action_button_text_color_disable_dark =
			0x7f06019d;
	public static int miuix_appcompat_action_button_text_color_disable_light =
			0x7f06019e;
	public static int miuix_appcompat_action_button_text_color_normal_dark =
			0x7f06019f;
	public static int miuix_appcompat_action_button_text_color_normal_light =
			0x7f0601a0;
	public static int miuix_appcompat_action_button_text_color_pressed_dark =
			0x7f0601a1;
	public static int miuix_appcompat_action_button_text_color_pressed_light =
			0x7f0601a2;
	public static int miuix_appcompat_action_button_text_color_selected_dark =
			0x7f0601a3;
	public static int miuix_appcompat_action_button_text_color_selected_light =
			0x7f0601a4;
	public static int miuix_appcompat_action_button_text_dark =
			0x7f0601a5;
	/**
	 * Closes the action_button names at 0x7f0601a6; the action_mode names follow because "mode"
	 * sorts after "button".
	 */
	public static int miuix_appcompat_action_button_text_light =
			0x7f0601a6;
	/**
	 * The bare action_mode_button_text name sorts first, then the eight _color_ state fields at
	 * 0x7f0601a8 through 0x7f0601af, and only then the _dark and _light forms at 0x7f0601b0 and
	 * 0x7f0601b1, since "color" sorts before "dark".
	 */
	public static int miuix_appcompat_action_mode_button_text =
			0x7f0601a7;
	public static int miuix_appcompat_action_mode_button_text_color_disable_dark =
			0x7f0601a8;
	public static int miuix_appcompat_action_mode_button_text_color_disable_light =
			0x7f0601a9;
	public static int miuix_appcompat_action_mode_button_text_color_normal_dark =
			0x7f0601aa;
	public static int miuix_appcompat_action_mode_button_text_color_normal_light =
			0x7f0601ab;
	public static int miuix_appcompat_action_mode_button_text_color_pressed_dark =
			0x7f0601ac;
	public static int miuix_appcompat_action_mode_button_text_color_pressed_light =
			0x7f0601ad;
	public static int miuix_appcompat_action_mode_button_text_color_selected_dark =
			0x7f0601ae;
	public static int miuix_appcompat_action_mode_button_text_color_selected_light =
			0x7f0601af;
	public static int miuix_appcompat_action_mode_button_text_dark =
			0x7f0601b0;
	public static int miuix_appcompat_action_mode_button_text_light =
			0x7f0601b1;
	/**
	 * The title_button pair sorts before title_default because "b" precedes "d"; it holds
	 * 0x7f0601b2 and 0x7f0601b3.
	 */
	public static int miuix_appcompat_action_mode_title_button_text_dark =
			0x7f0601b2;
	public static int miuix_appcompat_action_mode_title_button_text_light =
			0x7f0601b3;
	/**
	 * This state group has only disable, normal and pressed, six fields at 0x7f0601b4 through
	 * 0x7f0601b9, with no selected state.
	 */
	public static int miuix_appcompat_action_mode_title_default_button_text_color_disable_dark =
			0x7f0601b4;
	public static int miuix_appcompat_action_mode_title_default_button_text_color_disable_light =
			0x7f0601b5;
	public static int miuix_appcompat_action_mode_title_default_button_text_color_normal_dark =
			0x7f0601b6;
	public static int miuix_appcompat_action_mode_title_default_button_text_color_normal_light =
			0x7f0601b7;
	public static int miuix_appcompat_action_mode_title_default_button_text_color_pressed_dark =
			0x7f0601b8;
	public static int miuix_appcompat_action_mode_title_default_button_text_color_pressed_light =
			0x7f0601b9;
	public static int miuix_appcompat_action_mode_title_default_button_text_dark =
			0x7f0601ba;
	public static int miuix_appcompat_action_mode_title_default_button_text_light =
			0x7f0601bb;
	/**
	 * The title_text_color pair sorts after the title_default names because "t" follows "d"; it
	 * holds 0x7f0601bc and 0x7f0601bd.
	 */
	public static int miuix_appcompat_action_mode_title_text_color_dark =
			0x7f0601bc;
	public static int miuix_appcompat_action_mode_title_text_color_light =
			0x7f0601bd;
	/**
	 * Eight action_sheet fields, 0x7f0601be through 0x7f0601c5: the error and primary kinds, each
	 * plain then disabled, because "error_color" sorts before "error_disabled" on 'c' versus 'd'.
	 */
	public static int miuix_appcompat_action_sheet_item_text_error_color_dark =
			0x7f0601be;
	public static int miuix_appcompat_action_sheet_item_text_error_color_light =
			0x7f0601bf;
	public static int miuix_appcompat_action_sheet_item_text_error_disabled_color_dark =
			0x7f0601c0;
	public static int miuix_appcompat_action_sheet_item_text_error_disabled_color_light =
			0x7f0601c1;
	public static int miuix_appcompat_action_sheet_item_text_primary_color_dark =
			0x7f0601c2;
	public static int miuix_appcompat_action_sheet_item_text_primary_color_light =
			0x7f0601c3;
	public static int miuix_appcompat_action_sheet_item_text_primary_disabled_color_dark =
			0x7f0601c4;
	public static int miuix_appcompat_action_sheet_item_text_primary_disabled_color_light =
			0x7f0601c5;
	/**
	 * The action_title pair follows action_sheet since "t" follows "s"; activated_text then
	 * follows because "activated" sorts after "action_".
	 */
	public static int miuix_appcompat_action_title_color_dark =
			0x7f0601c6;
	public static int miuix_appcompat_action_title_color_light =
			0x7f0601c7;
	public static int miuix_appcompat_activated_text_dark =
			0x7f0601c8;
	public static int miuix_appcompat_activated_text_light =
			0x7f0601c9;
	/**
	 * Starts sixteen alphabet_indexer fields, 0x7f0601ca through 0x7f0601d9. Several names here
	 * come as a bare form plus a _dark form with no _light form, as with this field and the next.
	 */
	public static int miuix_appcompat_alphabet_indexer_activated_text_color =
			0x7f0601ca;
	public static int miuix_appcompat_alphabet_indexer_activated_text_color_dark =
			0x7f0601cb;
	public static int miuix_appcompat_alphabet_indexer_bg_color_dark =
			0x7f0601cc;
	public static int miuix_appcompat_alphabet_indexer_bg_color_light =
			0x7f0601cd;
	public static int miuix_appcompat_alphabet_indexer_highlight_text_color =
			0x7f0601ce;
	public static int miuix_appcompat_alphabet_indexer_highlight_text_color_dark =
			0x7f0601cf;
	public static int miuix_appcompat_alphabet_indexer_overlay_bg_color_dark =
			0x7f0601d0;
	public static int miuix_appcompat_alphabet_indexer_overlay_bg_color_light =
			0x7f0601d1;
	/**
	 * The overlay pair sorts after the overlay_bg_color pair because "_d" follows "_b"; the
	 * overlay_text_color pair comes after both.
	 */
	public static int miuix_appcompat_alphabet_indexer_overlay_dark =
			0x7f0601d2;
	public static int miuix_appcompat_alphabet_indexer_overlay_light =
			0x7f0601d3;
	public static int miuix_appcompat_alphabet_indexer_overlay_text_color =
			0x7f0601d4;
	public static int miuix_appcompat_alphabet_indexer_overlay_text_color_dark =
			0x7f0601d5;
	/**
	 * The text_color pair, bare then _dark, precedes the text_dark and text_light pair because
	 * "_c" sorts before "_d".
	 */
	public static int miuix_appcompat_alphabet_indexer_text_color =
			0x7f0601d6;
	public static int miuix_appcompat_alphabet_indexer_text_color_dark =
			0x7f0601d7;
	public static int miuix_appcompat_alphabet_indexer_text_dark =
			0x7f0601d8;
	public static int miuix_appcompat_alphabet_indexer_text_light =
			0x7f0601d9;
	/**
	 * No dark or light form; the arrow_popup names that follow take 0x7f0601db through 0x7f0601de.
	 */
	public static int miuix_appcompat_arrow_popup_background_color =
			0x7f0601da;
	public static int miuix_appcompat_arrow_popup_triangle_color_dark =
			0x7f0601db;
	public static int miuix_appcompat_arrow_popup_triangle_color_light =
			0x7f0601dc;
	public static int miuix_appcompat_arrow_popup_window_dim_color_dark =
			0x7f0601dd;
	public static int miuix_appcompat_arrow_popup_window_dim_color_light =
			0x7f0601de;
	/**
	 * Eight arrow_right fields, 0x7f0601df through 0x7f0601e6. The unqualified fill_color pair
	 * sits between disable and normal because 'f' falls between 'd' and 'n'.
	 */
	public static int miuix_appcompat_arrow_right_disable_fill_color_dark =
			0x7f0601df;
	public static int miuix_appcompat_arrow_right_disable_fill_color_light =
			0x7f0601e0;
	public static int miuix_appcompat_arrow_right_fill_color_dark =
			0x7f0601e1;
	public static int miuix_appcompat_arrow_right_fill_color_light =
			0x7f0601e2;
	public static int miuix_appcompat_arrow_right_normal_fill_color_dark =
			0x7f0601e3;
	public static int miuix_appcompat_arrow_right_normal_fill_color_light =
			0x7f0601e4;
	public static int miuix_appcompat_arrow_right_pressed_fill_color_dark =
			0x7f0601e5;
	public static int miuix_appcompat_arrow_right_pressed_fill_color_light =
			0x7f0601e6;
	/**
	 * The plain background pair holds 0x7f0601e7 and 0x7f0601e8; badge_drawable_color and black
	 * follow as single fields with no dark or light form.
	 */
	public static int miuix_appcompat_background_dark =
			0x7f0601e7;
	public static int miuix_appcompat_background_light =
			0x7f0601e8;
	public static int miuix_appcompat_badge_drawable_color =
			0x7f0601e9;
	public static int miuix_appcompat_black =
			0x7f0601ea;
	/**
	 * The blank_page button pair precedes the plain text pair because "button" sorts before
	 * "text".
	 */
	public static int miuix_appcompat_blank_page_button_text_color_dark =
			0x7f0601eb;
	public static int miuix_appcompat_blank_page_button_text_color_light =
			0x7f0601ec;
	public static int miuix_appcompat_blank_page_text_color_dark =
			0x7f0601ed;
	public static int miuix_appcompat_blank_page_text_color_light =
			0x7f0601ee;
	/**
	 * The blur_bg_mix and bottom_menu_bg pairs hold 0x7f0601ef through 0x7f0601f2.
	 */
	public static int miuix_appcompat_blur_bg_mix_color_dark =
			0x7f0601ef;
	public static int miuix_appcompat_blur_bg_mix_color_light =
			0x7f0601f0;
	public static int miuix_appcompat_bottom_menu_bg_dark =
			0x7f0601f1;
	public static int miuix_appcompat_bottom_menu_bg_light =
			0x7f0601f2;
	/**
	 * In these four fields the state word comes after the dark or light word, unlike most names
	 * here: dark, dark_disabled, light, light_disabled at 0x7f0601f3 through 0x7f0601f6.
	 */
	public static int miuix_appcompat_bright_foreground_dark =
			0x7f0601f3;
	public static int miuix_appcompat_bright_foreground_dark_disabled =
			0x7f0601f4;
	public static int miuix_appcompat_bright_foreground_light =
			0x7f0601f5;
	public static int miuix_appcompat_bright_foreground_light_disabled =
			0x7f0601f6;
	/**
	 * The btn_bg_color names sort before every button_ name because "btn" precedes "but" ('t'
	 * before 'u'); the plain, primary and warn pairs fill 0x7f0601f7 through 0x7f0601fc.
	 */
	public static int miuix_appcompat_btn_bg_color_dark =
			0x7f0601f7;
	public static int miuix_appcompat_btn_bg_color_light =
			0x7f0601f8;
	public static int miuix_appcompat_btn_bg_primary_color_dark =
			0x7f0601f9;
	public static int miuix_appcompat_btn_bg_primary_color_light =
			0x7f0601fa;
	public static int miuix_appcompat_btn_bg_warn_color_dark =
			0x7f0601fb;
	public static int miuix_appcompat_btn_bg_warn_color_light =
			0x7f0601fc;
	/**
	 * The button_bg_color block covers normal, pressed and the three warn states, ten fields from
	 * 0x7f0601fd to 0x7f060206; 0x7f0601ff plus one is 0x7f060200, so crossing the hex hundred is
	 * an ordinary step.
	 */
	public static int miuix_appcompat_button_bg_color_normal_dark =
			0x7f0601fd;
	public static int miuix_appcompat_button_bg_color_normal_light =
			0x7f0601fe;
	public static int miuix_appcompat_button_bg_color_pressed_dark =
			0x7f0601ff;
	public static int miuix_appcompat_button_bg_color_pressed_light =
			0x7f060200;
	public static int miuix_appcompat_button_bg_color_warn_disabled_dark =
			0x7f060201;
	public static int miuix_appcompat_button_bg_color_warn_disabled_light =
			0x7f060202;
	public static int miuix_appcompat_button_bg_color_warn_normal_dark =
			0x7f060203;
	public static int miuix_appcompat_button_bg_color_warn_normal_light =
			0x7f060204;
	public static int miuix_appcompat_button_bg_color_warn_pressed_dark =
			0x7f060205;
	public static int miuix_appcompat_button_bg_color_warn_pressed_light =
			0x7f060206;
	/**
	 * Six primary background fields follow, disabled, normal and pressed, at 0x7f060207 through
	 * 0x7f06020c.
	 */
	public static int miuix_appcompat_button_bg_primary_color_disabled_dark =
			0x7f060207;
	public static int miuix_appcompat_button_bg_primary_color_disabled_light =
			0x7f060208;
	public static int miuix_appcompat_button_bg_primary_color_normal_dark =
			0x7f060209;
	public static int miuix_appcompat_button_bg_primary_color_normal_light =
			0x7f06020a;
	public static int miuix_appcompat_button_bg_primary_color_pressed_dark =
			0x7f06020b;
	public static int miuix_appcompat_button_bg_primary_color_pressed_light =
			0x7f06020c;
	/**
	 * A lone _dark field with no _light partner in this class.
	 */
	public static int miuix_appcompat_button_border_color_dark =
			0x7f06020d;
	/**
	 * The guide group has six fields: guide_dark at 0x7f06020e, the disabled pair, guide_light at
	 * 0x7f060211, then the normal pair. The bare dark and light forms are split by the disabled
	 * pair, since "disabled" sorts between them.
	 */
	public static int miuix_appcompat_button_text_color_guide_dark =
			0x7f06020e;
	public static int miuix_appcompat_button_text_color_guide_disabled_dark =
			0x7f06020f;
	public static int miuix_appcompat_button_text_color_guide_disabled_light =
			0x7f060210;
	public static int miuix_appcompat_button_text_color_guide_light =
			0x7f060211;
	public static int miuix_appcompat_button_text_color_guide_normal_dark =
			0x7f060212;
	public static int miuix_appcompat_button_text_color_guide_normal_light =
			0x7f060213;
	/**
	 * The negative pair holds 0x7f060214 and 0x7f060215.
	 */
	public static int miuix_appcompat_button_text_color_negative_dark =
			0x7f060214;
	public static int miuix_appcompat_button_text_color_negative_light =
			0x7f060215;
	/**
	 * The positive group has a disabled pair, a lone positive_light at 0x7f060218 with no
	 * positive_dark, and a normal pair, five fields in all.
	 */
	public static int miuix_appcompat_button_text_color_positive_disabled_dark =
			0x7f060216;
	public static int miuix_appcompat_button_text_color_positive_disabled_light =
			0x7f060217;
	public static int miuix_appcompat_button_text_color_positive_light =
			0x7f060218;
	public static int miuix_appcompat_button_text_color_positive_normal_dark =
			0x7f060219;
	public static int miuix_appcompat_button_text_color_positive_normal_light =
			0x7f06021a;
	/**
	 * Four warning fields, disabled then normal, at 0x7f06021b through 0x7f06021e.
	 */
	public static int miuix_appcompat_button_text_color_warning_disabled_dark =
			0x7f06021b;
	public static int miuix_appcompat_button_text_color_warning_disabled_light =
			0x7f06021c;
	public static int miuix_appcompat_button_text_color_warning_normal_dark =
			0x7f06021d;
	public static int miuix_appcompat_button_text_color_warning_normal_light =
			0x7f06021e;
	/**
	 * The button_text pair, 0x7f06021f and 0x7f060220, sorts after every button_text_color name
	 * because "_d" follows "_c".
	 */
	public static int miuix_appcompat_button_text_dark =
			0x7f06021f;
	public static int miuix_appcompat_button_text_light =
			0x7f060220;
	/**
	 * The stable color pair precedes the plain checkable text pair because "_c" sorts before "_d";
	 * the four fields hold 0x7f060221 through 0x7f060224.
	 */
	public static int miuix_appcompat_checkable_btn_text_color_stable_dark =
			0x7f060221;
	public static int miuix_appcompat_checkable_btn_text_color_stable_light =
			0x7f060222;
	public static int miuix_appcompat_checkable_btn_text_dark =
			0x7f060223;
	public static int miuix_appcompat_checkable_btn_text_light =
			0x7f060224;
	/**
	 * "checkbox" sorts after "checkable" since 'b' follows 'a'; the disable_background and stroke
	 * pairs hold 0x7f060225 through 0x7f060228.
	 */
	public static int miuix_appcompat_checkbox_btn_disable_background_color_dark =
			0x7f060225;
	public static int miuix_appcompat_checkbox_btn_disable_background_color_light =
			0x7f060226;
	public static int miuix_appcompat_checkbox_btn_stroke_color_dark =
			0x7f060227;
	public static int miuix_appcompat_checkbox_btn_stroke_color_light =
			0x7f060228;
	/**
	 * A lone _light field; the checked_text pair that follows has both forms.
	 */
	public static int miuix_appcompat_checked_disabled_text_light =
			0x7f060229;
	public static int miuix_appcompat_checked_text_dark =
			0x7f06022a;
	public static int miuix_appcompat_checked_text_light =
			0x7f06022b;
	/**
	 * The coloured_btn_fg pair holds 0x7f06022c and 0x7f06022d.
	 */
	public static int miuix_appcompat_coloured_btn_fg_color_dark =
			0x7f06022c;
	public static int miuix_appcompat_coloured_btn_fg_color_light =
			0x7f06022d;
	/**
	 * The context_menu item background takes normal and pressed pairs, then the separate_item
	 * pair, six fields from 0x7f06022e to 0x7f060233.
	 */
	public static int miuix_appcompat_context_menu_item_bg_color_normal_dark =
			0x7f06022e;
	public static int miuix_appcompat_context_menu_item_bg_color_normal_light =
			0x7f06022f;
	public static int miuix_appcompat_context_menu_item_bg_color_pressed_dark =
			0x7f060230;
	public static int miuix_appcompat_context_menu_item_bg_color_pressed_light =
			0x7f060231;
	public static int miuix_appcompat_context_menu_separate_item_bg_color_dark =
			0x7f060232;
	public static int miuix_appcompat_context_menu_separate_item_bg_color_light =
			0x7f060233;
	/**
	 * The danger_button_text pair holds 0x7f060234 and 0x7f060235.
	 */
	public static int miuix_appcompat_danger_button_text_dark =
			0x7f060234;
	public static int miuix_appcompat_danger_button_text_light =
			0x7f060235;
	/**
	 * A single entry with no dark or light form.
	 */
	public static int miuix_appcompat_date_picker_lunar_text_color =
			0x7f060236;
	/**
	 * The default_btn_fg and default_ic_visible_fillcolor pairs hold 0x7f060237 through
	 * 0x7f06023a.
	 */
	public static int miuix_appcompat_default_btn_fg_color_dark =
			0x7f060237;
	public static int miuix_appcompat_default_btn_fg_color_light =
			0x7f060238;
	public static int miuix_appcompat_default_ic_visible_fillcolor_dark =
			0x7f060239;
	public static int miuix_appcompat_default_ic_visible_fillcolor_light =
			0x7f06023a;
	/**
	 * These number_picker entries come as bare and _dark forms only, four fields from 0x7f06023b
	 * to 0x7f06023e.
	 */
	public static int miuix_appcompat_default_number_picker_highlight_color =
			0x7f06023b;
	public static int miuix_appcompat_default_number_picker_highlight_color_dark =
			0x7f06023c;
	public static int miuix_appcompat_default_number_picker_hint_color =
			0x7f06023d;
	public static int miuix_appcompat_default_number_picker_hint_color_dark =
			0x7f06023e;
	/**
	 * The dialog_bg_color pair is followed by a lone _light divider entry at 0x7f060241 with no
	 * _dark form.
	 */
	public static int miuix_appcompat_dialog_bg_color_dark =
			0x7f06023f;
	public static int miuix_appcompat_dialog_bg_color_light =
			0x7f060240;
	public static int miuix_appcompat_dialog_button_divider_line_light =
			0x7f060241;
	/**
	 * Opens the dialog_default_ names, which run from 0x7f060242 to 0x7f060274 with no value
	 * skipped.
	 */
	public static int miuix_appcompat_dialog_default_bg_color_dark =
			0x7f060242;
	public static int miuix_appcompat_dialog_default_bg_color_light =
			0x7f060243;
	/**
	 * The primary background pairs for the disabled and normal states hold 0x7f060244 through
	 * 0x7f060247; no pressed state appears here.
	 */
	public static int miuix_appcompat_dialog_default_button_bg_primary_color_disabled_dark =
			0x7f060244;
	public static int miuix_appcompat_dialog_default_button_bg_primary_color_disabled_light =
			0x7f060245;
	public static int miuix_appcompat_dialog_default_button_bg_primary_color_normal_dark =
			0x7f060246;
	public static int miuix_appcompat_dialog_default_button_bg_primary_color_normal_light =
			0x7f060247;
	public static int miuix_appcompat_dialog_default_button_disabled_text_dark =
			0x7f060248;
	public static int miuix_appcompat_dialog_default_button_disabled_text_light =
			0x7f060249;
	/**
	 * button_text_color_dark at 0x7f06024a and button_text_color_light at 0x7f06024f are five
	 * apart: the four guide fields sort between them because "guide" falls between "dark" and
	 * "light".
	 */
	public static int miuix_appcompat_dialog_default_button_text_color_dark =
			0x7f06024a;
	public static int miuix_appcompat_dialog_default_button_text_color_guide_disabled_dark =
			0x7f06024b;
	public static int miuix_appcompat_dialog_default_button_text_color_guide_disabled_light =
			0x7f06024c;
	public static int miuix_appcompat_dialog_default_button_text_color_guide_normal_dark =
			0x7f06024d;
	public static int miuix_appcompat_dialog_default_button_text_color_guide_normal_light =
			0x7f06024e;
	public static int miuix_appcompat_dialog_default_button_text_color_light =
			0x7f06024f;
	/**
	 * The checkbox_btn_on background and foreground pairs hold 0x7f060250 through 0x7f060253.
	 */
	public static int miuix_appcompat_dialog_default_checkbox_btn_on_background_color_dark =
			0x7f060250;
	public static int miuix_appcompat_dialog_default_checkbox_btn_on_background_color_light =
			0x7f060251;
	public static int miuix_appcompat_dialog_default_checkbox_btn_on_foreground_color_dark =
			0x7f060252;
	public static int miuix_appcompat_dialog_default_checkbox_btn_on_foreground_color_light =
			0x7f060253;
	/**
	 * The checkbox_text, comment_text and danger_button_text pairs follow in that order,
	 * 0x7f060254 through 0x7f060259.
	 */
	public static int miuix_appcompat_dialog_default_checkbox_text_color_dark =
			0x7f060254;
	public static int miuix_appcompat_dialog_default_checkbox_text_color_light =
			0x7f060255;
	public static int miuix_appcompat_dialog_default_comment_text_color_dark =
			0x7f060256;
	public static int miuix_appcompat_dialog_default_comment_text_color_light =
			0x7f060257;
	public static int miuix_appcompat_dialog_default_danger_button_text_color_dark =
			0x7f060258;
	public static int miuix_appcompat_dialog_default_danger_button_text_color_light =
			0x7f060259;
	/**
	 * The edit_text pairs, bg_solid then dialog_color_normal, then the hint pair, hold 0x7f06025a
	 * through 0x7f06025f.
	 */
	public static int miuix_appcompat_dialog_default_edit_text_bg_solid_dark =
			0x7f06025a;
	public static int miuix_appcompat_dialog_default_edit_text_bg_solid_light =
			0x7f06025b;
	public static int miuix_appcompat_dialog_default_edit_text_dialog_color_normal_dark =
			0x7f06025c;
	public static int miuix_appcompat_dialog_default_edit_text_dialog_color_normal_light =
			0x7f06025d;
	public static int miuix_appcompat_dialog_default_hint_edit_text_color_dark =
			0x7f06025e;
	public static int miuix_appcompat_dialog_default_hint_edit_text_color_light =
			0x7f06025f;
	/**
	 * The checked list background pair precedes three list_text_color state pairs, disabled,
	 * normal and pressed, at 0x7f060260 through 0x7f060267.
	 */
	public static int miuix_appcompat_dialog_default_list_item_bg_dialog_color_checked_dark =
			0x7f060260;
	public static int miuix_appcompat_dialog_default_list_item_bg_dialog_color_checked_light =
			0x7f060261;
	public static int miuix_appcompat_dialog_default_list_text_color_disabled_dark =
			0x7f060262;
	public static int miuix_appcompat_dialog_default_list_text_color_disabled_light =
			0x7f060263;
	public static int miuix_appcompat_dialog_default_list_text_color_normal_dark =
			0x7f060264;
	public static int miuix_appcompat_dialog_default_list_text_color_normal_light =
			0x7f060265;
	public static int miuix_appcompat_dialog_default_list_text_color_pressed_dark =
			0x7f060266;
	public static int miuix_appcompat_dialog_default_list_text_color_pressed_light =
			0x7f060267;
	/**
	 * The message and number-picker pairs hold 0x7f060268 through 0x7f06026b.
	 */
	public static int miuix_appcompat_dialog_default_message_text_color_dark =
			0x7f060268;
	public static int miuix_appcompat_dialog_default_message_text_color_light =
			0x7f060269;
	public static int miuix_appcompat_dialog_default_number_picker_highlight_region_bg_color_dark =
			0x7f06026a;
	public static int miuix_appcompat_dialog_default_number_picker_highlight_region_bg_color_light =
			0x7f06026b;
	/**
	 * Three fields share this stem: bare, _dark and _light at 0x7f06026c, 0x7f06026d and
	 * 0x7f06026e.
	 */
	public static int miuix_appcompat_dialog_default_progress_percent_color =
			0x7f06026c;
	public static int miuix_appcompat_dialog_default_progress_percent_color_dark =
			0x7f06026d;
	public static int miuix_appcompat_dialog_default_progress_percent_color_light =
			0x7f06026e;
	/**
	 * Field names are case-sensitive, so the capital C in singleChoice is part of the name that
	 * callers must write; these four fields hold 0x7f06026f through 0x7f060272.
	 */
	public static int miuix_appcompat_dialog_default_singleChoice_checkbox_btn_on_background_color_dark =
			0x7f06026f;
	public static int miuix_appcompat_dialog_default_singleChoice_checkbox_btn_on_background_color_light =
			0x7f060270;
	public static int miuix_appcompat_dialog_default_singleChoice_checked_text_dark =
			0x7f060271;
	public static int miuix_appcompat_dialog_default_singleChoice_checked_text_light =
			0x7f060272;
	/**
	 * The title_text pair closes the dialog_default_ block at 0x7f060273 and 0x7f060274.
	 */
	public static int miuix_appcompat_dialog_default_title_text_color_dark =
			0x7f060273;
	public static int miuix_appcompat_dialog_default_title_text_color_light =
			0x7f060274;
	/**
	 * Four dialog_list_text fields: dark, dark_single_choice, light, light_single_choice, at
	 * 0x7f060275 through 0x7f060278.
	 */
	public static int miuix_appcompat_dialog_list_text_dark =
			0x7f060275;
	public static int miuix_appcompat_dialog_list_text_dark_single_choice =
			0x7f060276;
	public static int miuix_appcompat_dialog_list_text_light =
			0x7f060277;
	public static int miuix_appcompat_dialog_list_text_light_single_choice =
			0x7f060278;
	/**
	 * The simple_list_title pair holds 0x7f060279 and 0x7f06027a.
	 */
	public static int miuix_appcompat_dialog_simple_list_title_color_dark =
			0x7f060279;
	public static int miuix_appcompat_dialog_simple_list_title_color_light =
			0x7f06027a;
	/**
	 * As with bright_foreground, the state word comes after the dark or light word here: dark,
	 * dark_disabled, light, light_disabled at 0x7f06027b through 0x7f06027e.
	 */
	public static int miuix_appcompat_dim_foreground_dark =
			0x7f06027b;
	public static int miuix_appcompat_dim_foreground_dark_disabled =
			0x7f06027c;
	public static int miuix_appcompat_dim_foreground_light =
			0x7f06027d;
	public static int miuix_appcompat_dim_foreground_light_disabled =
			0x7f06027e;
	/**
	 * The disabled_text and divider_line pairs hold 0x7f06027f through 0x7f060282.
	 */
	public static int miuix_appcompat_disabled_text_dark =
			0x7f06027f;
	public static int miuix_appcompat_disabled_text_light =
			0x7f060280;
	public static int miuix_appcompat_divider_line_dark =
			0x7f060281;
	public static int miuix_appcompat_divider_line_light =
			0x7f060282;
	/**
	 * "drop_down" sorts before every "dropdown" name because '_' has a lower character code than
	 * 'd'; this single field holds 0x7f060283.
	 */
	public static int miuix_appcompat_drop_down_menu_spot_shadow_color =
			0x7f060283;
	/**
	 * The popup background and foreground pairs hold 0x7f060284 through 0x7f060287.
	 */
	public static int miuix_appcompat_dropdown_popup_background_color_dark =
			0x7f060284;
	public static int miuix_appcompat_dropdown_popup_background_color_light =
			0x7f060285;
	public static int miuix_appcompat_dropdown_popup_foreground_color_dark =
			0x7f060286;
	public static int miuix_appcompat_dropdown_popup_foreground_color_light =
			0x7f060287;
	/**
	 * Ten list_item_bg fields from 0x7f060288 to 0x7f060291. The bare _dark and _light forms are
	 * split: dark at 0x7f06028a and light at 0x7f06028d, with the hovered pair between them.
	 */
	public static int miuix_appcompat_dropdown_popup_list_item_bg_checked_dark =
			0x7f060288;
	public static int miuix_appcompat_dropdown_popup_list_item_bg_checked_light =
			0x7f060289;
	public static int miuix_appcompat_dropdown_popup_list_item_bg_dark =
			0x7f06028a;
	public static int miuix_appcompat_dropdown_popup_list_item_bg_hovered_dark =
			0x7f06028b;
	public static int miuix_appcompat_dropdown_popup_list_item_bg_hovered_light =
			0x7f06028c;
	public static int miuix_appcompat_dropdown_popup_list_item_bg_light =
			0x7f06028d;
	public static int miuix_appcompat_dropdown_popup_list_item_bg_normal_dark =
			0x7f06028e;
	public static int miuix_appcompat_dropdown_popup_list_item_bg_normal_light =
			0x7f06028f;
	public static int miuix_appcompat_dropdown_popup_list_item_bg_pressed_dark =
			0x7f060290;
	public static int miuix_appcompat_dropdown_popup_list_item_bg_pressed_light =
			0x7f060291;
	/**
	 * The list_item_fg pair holds 0x7f060292 and 0x7f060293.
	 */
	public static int miuix_appcompat_dropdown_popup_list_item_fg_dark =
			0x7f060292;
	public static int miuix_appcompat_dropdown_popup_list_item_fg_light =
			0x7f060293;
	/**
	 * Eight list_text_color fields for checked, disabled, normal and pressed, 0x7f060294 through
	 * 0x7f06029b, then the list_text pair.
	 */
	public static int miuix_appcompat_dropdown_popup_list_text_color_checked_dark =
			0x7f060294;
	public static int miuix_appcompat_dropdown_popup_list_text_color_checked_light =
			0x7f060295;
	public static int miuix_appcompat_dropdown_popup_list_text_color_disabled_dark =
			0x7f060296;
	public static int miuix_appcompat_dropdown_popup_list_text_color_disabled_light =
			0x7f060297;
	public static int miuix_appcompat_dropdown_popup_list_text_color_normal_dark =
			0x7f060298;
	public static int miuix_appcompat_dropdown_popup_list_text_color_normal_light =
			0x7f060299;
	public static int miuix_appcompat_dropdown_popup_list_text_color_pressed_dark =
			0x7f06029a;
	public static int miuix_appcompat_dropdown_popup_list_text_color_pressed_light =
			0x7f06029b;
	public static int miuix_appcompat_dropdown_popup_list_text_dark =
			0x7f06029c;
	public static int miuix_appcompat_dropdown_popup_list_text_light =
			0x7f06029d;
	/**
	 * The edit_text_bg_color pair holds 0x7f06029e and 0x7f06029f.
	 */
	public static int miuix_appcompat_edit_text_bg_color_dark =
			0x7f06029e;
	public static int miuix_appcompat_edit_text_bg_color_light =
			0x7f06029f;
	/**
	 * The border_color group has three fields: dark, error and light, at 0x7f0602a0 through
	 * 0x7f0602a2, because "error" sorts between "dark" and "light".
	 */
	public static int miuix_appcompat_edit_text_border_color_dark =
			0x7f0602a0;
	public static int miuix_appcompat_edit_text_border_color_error =
			0x7f0602a1;
	public static int miuix_appcompat_edit_text_border_color_light =
			0x7f0602a2;
	/**
	 * The edit_text_color pair, then the dialog stroke, disabled and plain dialog pairs, hold
	 * 0x7f0602a3 through 0x7f0602aa.
	 */
	public static int miuix_appcompat_edit_text_color_dark =
			0x7f0602a3;
	public static int miuix_appcompat_edit_text_color_light =
			0x7f0602a4;
	public static int miuix_appcompat_edit_text_dialog_bg_stroke_dark =
			0x7f0602a5;
	public static int miuix_appcompat_edit_text_dialog_bg_stroke_light =
			0x7f0602a6;
	public static int miuix_appcompat_edit_text_dialog_color_disabled_dark =
			0x7f0602a7;
	public static int miuix_appcompat_edit_text_dialog_color_disabled_light =
			0x7f0602a8;
	public static int miuix_appcompat_edit_text_dialog_dark =
			0x7f0602a9;
	public static int miuix_appcompat_edit_text_dialog_light =
			0x7f0602aa;
	/**
	 * Ten more edit_text fields follow: pure background, search background color and solid, search
	 * color and search hint, 0x7f0602ab through 0x7f0602b4.
	 */
	public static int miuix_appcompat_edit_text_pure_bg_color_dark =
			0x7f0602ab;
	public static int miuix_appcompat_edit_text_pure_bg_color_light =
			0x7f0602ac;
	public static int miuix_appcompat_edit_text_search_bg_color_dark =
			0x7f0602ad;
	public static int miuix_appcompat_edit_text_search_bg_color_light =
			0x7f0602ae;
	public static int miuix_appcompat_edit_text_search_bg_solid_dark =
			0x7f0602af;
	public static int miuix_appcompat_edit_text_search_bg_solid_light =
			0x7f0602b0;
	public static int miuix_appcompat_edit_text_search_color_dark =
			0x7f0602b1;
	public static int miuix_appcompat_edit_text_search_color_light =
			0x7f0602b2;
	public static int miuix_appcompat_edit_text_search_hint_color_dark =
			0x7f0602b3;
	public static int miuix_appcompat_edit_text_search_hint_color_light =
			0x7f0602b4;
	/**
	 * Four fab fields: bare, _dark, _light and shadow, at 0x7f0602b5 through 0x7f0602b8.
	 */
	public static int miuix_appcompat_fab_color =
			0x7f0602b5;
	public static int miuix_appcompat_fab_color_dark =
			0x7f0602b6;
	public static int miuix_appcompat_fab_color_light =
			0x7f0602b7;
	public static int miuix_appcompat_fab_shadow_color =
			0x7f0602b8;
	/**
	 * The arrow_view2 names sort before the arrow_view names because '2' has a lower character
	 * code than '_'; these four fields hold 0x7f0602b9 through 0x7f0602bc.
	 */
	public static int miuix_appcompat_filter_sort_arrow_view2_color_activated_dark =
			0x7f0602b9;
	public static int miuix_appcompat_filter_sort_arrow_view2_color_activated_light =
			0x7f0602ba;
	public static int miuix_appcompat_filter_sort_arrow_view2_color_normal_dark =
			0x7f0602bb;
	public static int miuix_appcompat_filter_sort_arrow_view2_color_normal_light =
			0x7f0602bc;
	/**
	 * The arrow_view color group is dark, light, then the selected pair, four fields at 0x7f0602bd
	 * through 0x7f0602c0.
	 */
	public static int miuix_appcompat_filter_sort_arrow_view_color_dark =
			0x7f0602bd;
	public static int miuix_appcompat_filter_sort_arrow_view_color_light =
			0x7f0602be;
	public static int miuix_appcompat_filter_sort_arrow_view_color_selected_dark =
			0x7f0602bf;
	public static int miuix_appcompat_filter_sort_arrow_view_color_selected_light =
			0x7f0602c0;
	/**
	 * A single entry with no dark or light form.
	 */
	public static int miuix_appcompat_filter_sort_hover_bg_color =
			0x7f0602c1;
	/**
	 * The blur normal and selected pairs for tab_view2 backgrounds hold 0x7f0602c2 through
	 * 0x7f0602c5.
	 */
	public static int miuix_appcompat_filter_sort_tab_view2_bg_color_blur_normal_dark =
			0x7f0602c2;
	public static int miuix_appcompat_filter_sort_tab_view2_bg_color_blur_normal_light =
			0x7f0602c3;
	public static int miuix_appcompat_filter_sort_tab_view2_bg_color_blur_selected_dark =
			0x7f0602c4;
	public static int miuix_appcompat_filter_sort_tab_view2_bg_color_blur_selected_light =
			0x7f0602c5;
	/**
	 * Normal backgrounds come in four forms: dark, dark_secondary, light, light_secondary, at
	 * 0x7f0602c6 through 0x7f0602c9; the selected group after it has the same shape.
	 */
	public static int miuix_appcompat_filter_sort_tab_view2_bg_color_normal_dark =
			0x7f0602c6;
	public static int miuix_appcompat_filter_sort_tab_view2_bg_color_normal_dark_secondary =
			0x7f0602c7;
	public static int miuix_appcompat_filter_sort_tab_view2_bg_color_normal_light =
			0x7f0602c8;
	public static int miuix_appcompat_filter_sort_tab_view2_bg_color_normal_light_secondary =
			0x7f0602c9;
	public static int miuix_appcompat_filter_sort_tab_view2_bg_color_selected_dark =
			0x7f0602ca;
	public static int miuix_appcompat_filter_sort_tab_view2_bg_color_selected_dark_secondary =
			0x7f0602cb;
	public static int miuix_appcompat_filter_sort_tab_view2_bg_color_selected_light =
			0x7f0602cc;
	public static int miuix_appcompat_filter_sort_tab_view2_bg_color_selected_light_secondary =
			0x7f0602cd;
	/**
	 * Blur foreground fields for hovered_activated, hovered and pressed, six in all at 0x7f0602ce
	 * through 0x7f0602d3.
	 */
	public static int miuix_appcompat_filter_sort_tab_view2_fg_blur_hovered_activated_dark =
			0x7f0602ce;
	public static int miuix_appcompat_filter_sort_tab_view2_fg_blur_hovered_activated_light =
			0x7f0602cf;
	public static int miuix_appcompat_filter_sort_tab_view2_fg_blur_hovered_dark =
			0x7f0602d0;
	public static int miuix_appcompat_filter_sort_tab_view2_fg_blur_hovered_light =
			0x7f0602d1;
	public static int miuix_appcompat_filter_sort_tab_view2_fg_blur_pressed_dark =
			0x7f0602d2;
	public static int miuix_appcompat_filter_sort_tab_view2_fg_blur_pressed_light =
			0x7f0602d3;
	/**
	 * The non-blur foreground groups repeat the dark, dark_secondary, light, light_secondary shape
	 * for hovered_activated, hovered and pressed, twelve fields from 0x7f0602d4 to 0x7f0602df.
	 */
	public static int miuix_appcompat_filter_sort_tab_view2_fg_hovered_activated_dark =
			0x7f0602d4;
	public static int miuix_appcompat_filter_sort_tab_view2_fg_hovered_activated_dark_secondary =
			0x7f0602d5;
	public static int miuix_appcompat_filter_sort_tab_view2_fg_hovered_activated_light =
			0x7f0602d6;
	public static int miuix_appcompat_filter_sort_tab_view2_fg_hovered_activated_light_secondary =
			0x7f0602d7;
	public static int miuix_appcompat_filter_sort_tab_view2_fg_hovered_dark =
			0x7f0602d8;
	public static int miuix_appcompat_filter_sort_tab_view2_fg_hovered_dark_secondary =
			0x7f0602d9;
	public static int miuix_appcompat_filter_sort_tab_view2_fg_hovered_light =
			0x7f0602da;
	public static int miuix_appcompat_filter_sort_tab_view2_fg_hovered_light_secondary =
			0x7f0602db;
	public static int miuix_appcompat_filter_sort_tab_view2_fg_pressed_dark =
			0x7f0602dc;
	public static int miuix_appcompat_filter_sort_tab_view2_fg_pressed_dark_secondary =
			0x7f0602dd;
	public static int miuix_appcompat_filter_sort_tab_view2_fg_pressed_light =
			0x7f0602de;
	public static int miuix_appcompat_filter_sort_tab_view2_fg_pressed_light_secondary =
			0x7f0602df;
	/**
	 * A single entry with no dark or light form.
	 */
	public static int miuix_appcompat_filter_sort_tab_view2_fg_transparent =
			0x7f0602e0;
	/**
	 * Six tab_view2 text fields: activated pair, bare pair, normal pair, at 0x7f0602e1 through
	 * 0x7f0602e6.
	 */
	public static int miuix_appcompat_filter_sort_tab_view2_text_activated_dark =
			0x7f0602e1;
	public static int miuix_appcompat_filter_sort_tab_view2_text_activated_light =
			0x7f0602e2;
	public static int miuix_appcompat_filter_sort_tab_view2_text_dark =
			0x7f0602e3;
	public static int miuix_appcompat_filter_sort_tab_view2_text_light =
			0x7f0602e4;
	public static int miuix_appcompat_filter_sort_tab_view2_text_normal_dark =
			0x7f0602e5;
	public static int miuix_appcompat_filter_sort_tab_view2_text_normal_light =
			0x7f0602e6;
	/**
	 * tab_view (no 2) background fields for normal and pressed, then bg_color and bg pairs, eight
	 * fields from 0x7f0602e7 to 0x7f0602ee; "bg_c" sorts before "bg_d".
	 */
	public static int miuix_appcompat_filter_sort_tab_view_background_normal_dark =
			0x7f0602e7;
	public static int miuix_appcompat_filter_sort_tab_view_background_normal_light =
			0x7f0602e8;
	public static int miuix_appcompat_filter_sort_tab_view_background_pressed_dark =
			0x7f0602e9;
	public static int miuix_appcompat_filter_sort_tab_view_background_pressed_light =
			0x7f0602ea;
	public static int miuix_appcompat_filter_sort_tab_view_bg_color_dark =
			0x7f0602eb;
	public static int miuix_appcompat_filter_sort_tab_view_bg_color_light =
			0x7f0602ec;
	public static int miuix_appcompat_filter_sort_tab_view_bg_dark =
			0x7f0602ed;
	public static int miuix_appcompat_filter_sort_tab_view_bg_light =
			0x7f0602ee;
	/**
	 * Eleven tab_view text fields from 0x7f0602ef to 0x7f0602fa. The bare dark and light forms are
	 * split by the disable pair, and normal and selected each add a bare form before their own
	 * dark and light.
	 */
	public static int miuix_appcompat_filter_sort_tab_view_text_dark =
			0x7f0602ef;
	public static int miuix_appcompat_filter_sort_tab_view_text_disable_dark =
			0x7f0602f0;
	public static int miuix_appcompat_filter_sort_tab_view_text_disable_light =
			0x7f0602f1;
	public static int miuix_appcompat_filter_sort_tab_view_text_light =
			0x7f0602f2;
	public static int miuix_appcompat_filter_sort_tab_view_text_normal =
			0x7f0602f3;
	public static int miuix_appcompat_filter_sort_tab_view_text_normal_dark =
			0x7f0602f4;
	public static int miuix_appcompat_filter_sort_tab_view_text_normal_light =
			0x7f0602f5;
	public static int miuix_appcompat_filter_sort_tab_view_text_pressed_dark =
			0x7f0602f6;
	public static int miuix_appcompat_filter_sort_tab_view_text_pressed_light =
			0x7f0602f7;
	public static int miuix_appcompat_filter_sort_tab_view_text_selected =
			0x7f0602f8;
	public static int miuix_appcompat_filter_sort_tab_view_text_selected_dark =
			0x7f0602f9;
	public static int miuix_appcompat_filter_sort_tab_view_text_selected_light =
			0x7f0602fa;
	/**
	 * The filter_sort_view2 and filter_sort_view background pairs hold 0x7f0602fb through
	 * 0x7f0602fe.
	 */
	public static int miuix_appcompat_filter_sort_view2_bg_color_dark =
			0x7f0602fb;
	public static int miuix_appcompat_filter_sort_view2_bg_color_light =
			0x7f0602fc;
	public static int miuix_appcompat_filter_sort_view_bg_color_dark =
			0x7f0602fd;
	public static int miuix_appcompat_filter_sort_view_bg_color_light =
			0x7f0602fe;
	/**
	 * The floating_action_bar search mask, split background and expanded split background pairs
	 * hold 0x7f0602ff through 0x7f060304.
	 */
	public static int miuix_appcompat_floating_action_bar_search_mask_color_dark =
			0x7f0602ff;
	public static int miuix_appcompat_floating_action_bar_search_mask_color_light =
			0x7f060300;
	public static int miuix_appcompat_floating_action_bar_split_bg_color_dark =
			0x7f060301;
	public static int miuix_appcompat_floating_action_bar_split_bg_color_light =
			0x7f060302;
	public static int miuix_appcompat_floating_action_bar_split_bg_expanded_color_dark =
			0x7f060303;
	public static int miuix_appcompat_floating_action_bar_split_bg_expanded_color_light =
			0x7f060304;
	/**
	 * The action_mode, list_menu and primary pairs hold 0x7f060305 through 0x7f06030a.
	 */
	public static int miuix_appcompat_floating_action_mode_bg_color_dark =
			0x7f060305;
	public static int miuix_appcompat_floating_action_mode_bg_color_light =
			0x7f060306;
	public static int miuix_appcompat_floating_list_menu_bg_color_dark =
			0x7f060307;
	public static int miuix_appcompat_floating_list_menu_bg_color_light =
			0x7f060308;
	public static int miuix_appcompat_floating_primary_color_dark =
			0x7f060309;
	public static int miuix_appcompat_floating_primary_color_light =
			0x7f06030a;
	/**
	 * A lone _dark field with no _light partner in this class.
	 */
	public static int miuix_appcompat_floating_suspend_menu_bg_dark =
			0x7f06030b;
	/**
	 * The floating_window background and border pairs hold 0x7f06030c through 0x7f06030f.
	 */
	public static int miuix_appcompat_floating_window_bg_color_dark =
			0x7f06030c;
	public static int miuix_appcompat_floating_window_bg_color_light =
			0x7f06030d;
	public static int miuix_appcompat_floating_window_border_color_dark =
			0x7f06030e;
	public static int miuix_appcompat_floating_window_border_color_light =
			0x7f06030f;
	/**
	 * Ten guide_popup fields from 0x7f060310 to 0x7f060319: background, background_paint_color,
	 * item_text, paint and text, each as a pair.
	 */
	public static int miuix_appcompat_guide_popup_background_dark =
			0x7f060310;
	public static int miuix_appcompat_guide_popup_background_light =
			0x7f060311;
	public static int miuix_appcompat_guide_popup_background_paint_color_dark =
			0x7f060312;
	public static int miuix_appcompat_guide_popup_background_paint_color_light =
			0x7f060313;
	public static int miuix_appcompat_guide_popup_item_text_dark =
			0x7f060314;
	public static int miuix_appcompat_guide_popup_item_text_light =
			0x7f060315;
	public static int miuix_appcompat_guide_popup_paint_dark =
			0x7f060316;
	public static int miuix_appcompat_guide_popup_paint_light =
			0x7f060317;
	public static int miuix_appcompat_guide_popup_text_dark =
			0x7f060318;
	public static int miuix_appcompat_guide_popup_text_light =
			0x7f060319;
	/**
	 * The handle_and_cursor pair holds 0x7f06031a and 0x7f06031b.
	 */
	public static int miuix_appcompat_handle_and_cursor_color_dark =
			0x7f06031a;
	public static int miuix_appcompat_handle_and_cursor_color_light =
			0x7f06031b;
	/**
	 * Of these four highlight fields only normal has both forms: disabled and pressed appear only
	 * with _light.
	 */
	public static int miuix_appcompat_highlight_disabled_light =
			0x7f06031c;
	public static int miuix_appcompat_highlight_normal_dark =
			0x7f06031d;
	public static int miuix_appcompat_highlight_normal_light =
			0x7f06031e;
	public static int miuix_appcompat_highlight_pressed_light =
			0x7f06031f;
	/**
	 * The highlighted_text and hint_edit_text pairs hold 0x7f060320 through 0x7f060323.
	 */
	public static int miuix_appcompat_highlighted_text_dark =
			0x7f060320;
	public static int miuix_appcompat_highlighted_text_light =
			0x7f060321;
	public static int miuix_appcompat_hint_edit_text_color_dark =
			0x7f060322;
	public static int miuix_appcompat_hint_edit_text_color_light =
			0x7f060323;
	/**
	 * Ten hyper_progress_seekbar fields from 0x7f060324 to 0x7f06032d: background in disabled and
	 * normal states, then foreground as a plain pair and in disabled and normal states.
	 */
	public static int miuix_appcompat_hyper_progress_seekbar_background_disabled_color_dark =
			0x7f060324;
	public static int miuix_appcompat_hyper_progress_seekbar_background_disabled_color_light =
			0x7f060325;
	public static int miuix_appcompat_hyper_progress_seekbar_background_normal_color_dark =
			0x7f060326;
	public static int miuix_appcompat_hyper_progress_seekbar_background_normal_color_light =
			0x7f060327;
	public static int miuix_appcompat_hyper_progress_seekbar_foreground_color_dark =
			0x7f060328;
	public static int miuix_appcompat_hyper_progress_seekbar_foreground_color_light =
			0x7f060329;
	public static int miuix_appcompat_hyper_progress_seekbar_foreground_disabled_color_dark =
			0x7f06032a;
	public static int miuix_appcompat_hyper_progress_seekbar_foreground_disabled_color_light =
			0x7f06032b;
	public static int miuix_appcompat_hyper_progress_seekbar_foreground_normal_color_dark =
			0x7f06032c;
	public static int miuix_appcompat_hyper_progress_seekbar_foreground_normal_color_light =
			0x7f06032d;
	/**
	 * The icon_foreground pair holds 0x7f06032e and 0x7f06032f.
	 */
	public static int miuix_appcompat_icon_foreground_color_dark =
			0x7f06032e;
	public static int miuix_appcompat_icon_foreground_color_light =
			0x7f06032f;
	/**
	 * Eight immersion_text_color fields for checked, disable, normal and pressed, then the
	 * immersion_text pair, ten fields from 0x7f060330 to 0x7f060339.
	 */
	public static int miuix_appcompat_immersion_text_color_checked_dark =
			0x7f060330;
	public static int miuix_appcompat_immersion_text_color_checked_light =
			0x7f060331;
	public static int miuix_appcompat_immersion_text_color_disable_dark =
			0x7f060332;
	public static int miuix_appcompat_immersion_text_color_disable_light =
			0x7f060333;
	public static int miuix_appcompat_immersion_text_color_normal_dark =
			0x7f060334;
	public static int miuix_appcompat_immersion_text_color_normal_light =
			0x7f060335;
	public static int miuix_appcompat_immersion_text_color_pressed_dark =
			0x7f060336;
	public static int miuix_appcompat_immersion_text_color_pressed_light =
			0x7f060337;
	public static int miuix_appcompat_immersion_text_dark =
			0x7f060338;
	public static int miuix_appcompat_immersion_text_light =
			0x7f060339;
	/**
	 * The integrated_spinner text_color_dark at 0x7f06033a and text_color_light at 0x7f06033d are
	 * split by the disable pair; the normal pair follows.
	 */
	public static int miuix_appcompat_integrated_spinner_text_color_dark =
			0x7f06033a;
	public static int miuix_appcompat_integrated_spinner_text_color_disable_dark =
			0x7f06033b;
	public static int miuix_appcompat_integrated_spinner_text_color_disable_light =
			0x7f06033c;
	public static int miuix_appcompat_integrated_spinner_text_color_light =
			0x7f06033d;
	public static int miuix_appcompat_integrated_spinner_text_color_normal_dark =
			0x7f06033e;
	public static int miuix_appcompat_integrated_spinner_text_color_normal_light =
			0x7f06033f;
	/**
	 * The item_foreground and link_text pairs hold 0x7f060340 through 0x7f060343.
	 */
	public static int miuix_appcompat_item_foreground_color_dark =
			0x7f060340;
	public static int miuix_appcompat_item_foreground_color_light =
			0x7f060341;
	public static int miuix_appcompat_link_text_dark =
			0x7f060342;
	public static int miuix_appcompat_link_text_light =
			0x7f060343;
	/**
	 * Six list_item_bg_color fields: checked pair, bare pair, pressed pair, 0x7f060344 through
	 * 0x7f060349.
	 */
	public static int miuix_appcompat_list_item_bg_color_checked_dark =
			0x7f060344;
	public static int miuix_appcompat_list_item_bg_color_checked_light =
			0x7f060345;
	public static int miuix_appcompat_list_item_bg_color_dark =
			0x7f060346;
	public static int miuix_appcompat_list_item_bg_color_light =
			0x7f060347;
	public static int miuix_appcompat_list_item_bg_color_pressed_dark =
			0x7f060348;
	public static int miuix_appcompat_list_item_bg_color_pressed_light =
			0x7f060349;
	/**
	 * The dialog list background group has checked, bare and normal pairs, six fields from
	 * 0x7f06034a to 0x7f06034f; the multichoice group that follows has the same shape.
	 */
	public static int miuix_appcompat_list_item_bg_dialog_color_checked_dark =
			0x7f06034a;
	public static int miuix_appcompat_list_item_bg_dialog_color_checked_light =
			0x7f06034b;
	public static int miuix_appcompat_list_item_bg_dialog_color_dark =
			0x7f06034c;
	public static int miuix_appcompat_list_item_bg_dialog_color_light =
			0x7f06034d;
	public static int miuix_appcompat_list_item_bg_dialog_color_normal_dark =
			0x7f06034e;
	public static int miuix_appcompat_list_item_bg_dialog_color_normal_light =
			0x7f06034f;
	public static int miuix_appcompat_list_item_bg_multichoice_color_checked_dark =
			0x7f060350;
	public static int miuix_appcompat_list_item_bg_multichoice_color_checked_light =
			0x7f060351;
	public static int miuix_appcompat_list_item_bg_multichoice_color_dark =
			0x7f060352;
	public static int miuix_appcompat_list_item_bg_multichoice_color_light =
			0x7f060353;
	public static int miuix_appcompat_list_item_bg_multichoice_color_normal_dark =
			0x7f060354;
	public static int miuix_appcompat_list_item_bg_multichoice_color_normal_light =
			0x7f060355;
	/**
	 * The floating, mask_floating, multichoice press-effect and pressed_mask pairs hold 0x7f060356
	 * through 0x7f06035d.
	 */
	public static int miuix_appcompat_list_item_floating_bg_color_dark =
			0x7f060356;
	public static int miuix_appcompat_list_item_floating_bg_color_light =
			0x7f060357;
	public static int miuix_appcompat_list_item_mask_floating_bg_color_dark =
			0x7f060358;
	public static int miuix_appcompat_list_item_mask_floating_bg_color_light =
			0x7f060359;
	public static int miuix_appcompat_list_item_multichoice_press_effect_fg_color_dark =
			0x7f06035a;
	public static int miuix_appcompat_list_item_multichoice_press_effect_fg_color_light =
			0x7f06035b;
	public static int miuix_appcompat_list_item_pressed_mask_dark =
			0x7f06035c;
	public static int miuix_appcompat_list_item_pressed_mask_light =
			0x7f06035d;
	/**
	 * The list_menu_bg pair holds 0x7f06035e and 0x7f06035f.
	 */
	public static int miuix_appcompat_list_menu_bg_color_dark =
			0x7f06035e;
	public static int miuix_appcompat_list_menu_bg_color_light =
			0x7f06035f;
	/**
	 * Eight list_secondary_text_color fields for checked, disable, normal and pressed, then the
	 * bare list_secondary_text pair, 0x7f060360 through 0x7f060369.
	 */
	public static int miuix_appcompat_list_secondary_text_color_checked_dark =
			0x7f060360;
	public static int miuix_appcompat_list_secondary_text_color_checked_light =
			0x7f060361;
	public static int miuix_appcompat_list_secondary_text_color_disable_dark =
			0x7f060362;
	public static int miuix_appcompat_list_secondary_text_color_disable_light =
			0x7f060363;
	public static int miuix_appcompat_list_secondary_text_color_normal_dark =
			0x7f060364;
	public static int miuix_appcompat_list_secondary_text_color_normal_light =
			0x7f060365;
	public static int miuix_appcompat_list_secondary_text_color_pressed_dark =
			0x7f060366;
	public static int miuix_appcompat_list_secondary_text_color_pressed_light =
			0x7f060367;
	public static int miuix_appcompat_list_secondary_text_dark =
			0x7f060368;
	public static int miuix_appcompat_list_secondary_text_light =
			0x7f060369;
	/**
	 * The list_text_color group mirrors the secondary one at 0x7f06036a through 0x7f060371.
	 */
	public static int miuix_appcompat_list_text_color_checked_dark =
			0x7f06036a;
	public static int miuix_appcompat_list_text_color_checked_light =
			0x7f06036b;
	public static int miuix_appcompat_list_text_color_disable_dark =
			0x7f06036c;
	public static int miuix_appcompat_list_text_color_disable_light =
			0x7f06036d;
	public static int miuix_appcompat_list_text_color_normal_dark =
			0x7f06036e;
	public static int miuix_appcompat_list_text_color_normal_light =
			0x7f06036f;
	public static int miuix_appcompat_list_text_color_pressed_dark =
			0x7f060370;
	public static int miuix_appcompat_list_text_color_pressed_light =
			0x7f060371;
	/**
	 * Four list_text fields: dark, dark_dialog_single_choice, light, light_dialog_single_choice,
	 * at 0x7f060372 through 0x7f060375.
	 */
	public static int miuix_appcompat_list_text_dark =
			0x7f060372;
	public static int miuix_appcompat_list_text_dark_dialog_single_choice =
			0x7f060373;
	public static int miuix_appcompat_list_text_light =
			0x7f060374;
	public static int miuix_appcompat_list_text_light_dialog_single_choice =
			0x7f060375;
	/**
	 * The group_header pair holds 0x7f060376 and 0x7f060377.
	 */
	public static int miuix_appcompat_list_view_item_group_header_text_dark =
			0x7f060376;
	public static int miuix_appcompat_list_view_item_group_header_text_light =
			0x7f060377;
	/**
	 * Menu list text has disabled, normal and pressed pairs, then the bare menu_list_text pair,
	 * eight fields from 0x7f060378 to 0x7f06037f.
	 */
	public static int miuix_appcompat_menu_list_text_color_disabled_dark =
			0x7f060378;
	public static int miuix_appcompat_menu_list_text_color_disabled_light =
			0x7f060379;
	public static int miuix_appcompat_menu_list_text_color_normal_dark =
			0x7f06037a;
	public static int miuix_appcompat_menu_list_text_color_normal_light =
			0x7f06037b;
	public static int miuix_appcompat_menu_list_text_color_pressed_dark =
			0x7f06037c;
	public static int miuix_appcompat_menu_list_text_color_pressed_light =
			0x7f06037d;
	public static int miuix_appcompat_menu_list_text_dark =
			0x7f06037e;
	public static int miuix_appcompat_menu_list_text_light =
			0x7f06037f;
	/**
	 * The message_view background pairs for default, error and guide hold 0x7f060380 through
	 * 0x7f060385.
	 */
	public static int miuix_appcompat_message_view_default_bg_color_dark =
			0x7f060380;
	public static int miuix_appcompat_message_view_default_bg_color_light =
			0x7f060381;
	public static int miuix_appcompat_message_view_error_bg_color_dark =
			0x7f060382;
	public static int miuix_appcompat_message_view_error_bg_color_light =
			0x7f060383;
	public static int miuix_appcompat_message_view_guide_bg_color_dark =
			0x7f060384;
	public static int miuix_appcompat_message_view_guide_bg_color_light =
			0x7f060385;
	/**
	 * Eight text_color fields from 0x7f060386 to 0x7f06038d: bare dark at 0x7f060386 and bare
	 * light at 0x7f06038b are split by the default and error pairs, and the warning pair follows.
	 */
	public static int miuix_appcompat_message_view_text_color_dark =
			0x7f060386;
	public static int miuix_appcompat_message_view_text_color_default_dark =
			0x7f060387;
	public static int miuix_appcompat_message_view_text_color_default_light =
			0x7f060388;
	public static int miuix_appcompat_message_view_text_color_error_dark =
			0x7f060389;
	public static int miuix_appcompat_message_view_text_color_error_light =
			0x7f06038a;
	public static int miuix_appcompat_message_view_text_color_light =
			0x7f06038b;
	public static int miuix_appcompat_message_view_text_color_warning_dark =
			0x7f06038c;
	public static int miuix_appcompat_message_view_text_color_warning_light =
			0x7f06038d;
	/**
	 * The warning background pair sorts after all text_color names because "w" follows "t"; it
	 * holds 0x7f06038e and 0x7f06038f.
	 */
	public static int miuix_appcompat_message_view_warning_bg_color_dark =
			0x7f06038e;
	public static int miuix_appcompat_message_view_warning_bg_color_light =
			0x7f06038f;
	/**
	 * A single entry with no dark or light form.
	 */
	public static int miuix_appcompat_navigation_bar_color =
			0x7f060390;
	/**
	 * The normal_text pair holds 0x7f060391 and 0x7f060392.
	 */
	public static int miuix_appcompat_normal_text_dark =
			0x7f060391;
	public static int miuix_appcompat_normal_text_light =
			0x7f060392;
	/**
	 * These number_picker entries come as bare and _dark forms only, four fields from 0x7f060393
	 * to 0x7f060396.
	 */
	public static int miuix_appcompat_number_picker_highlight_region_bg_color =
			0x7f060393;
	public static int miuix_appcompat_number_picker_highlight_region_bg_color_dark =
			0x7f060394;
	public static int miuix_appcompat_number_picker_label_color =
			0x7f060395;
	public static int miuix_appcompat_number_picker_label_color_dark =
			0x7f060396;
	/**
	 * Page indicator selected and unselected pairs hold 0x7f060397 through 0x7f06039a.
	 */
	public static int miuix_appcompat_page_indicator_selected_color_dark =
			0x7f060397;
	public static int miuix_appcompat_page_indicator_selected_color_light =
			0x7f060398;
	public static int miuix_appcompat_page_indicator_unselected_color_dark =
			0x7f060399;
	public static int miuix_appcompat_page_indicator_unselected_color_light =
			0x7f06039a;
	/**
	 * Here the dark or light word is followed by _selector, so the pair differs in its
	 * second-to-last word rather than its last.
	 */
	public static int miuix_appcompat_popup_foreground_color_dark_selector =
			0x7f06039b;
	public static int miuix_appcompat_popup_foreground_color_light_selector =
			0x7f06039c;
	/**
	 * The pressed_text and primary_color pairs hold 0x7f06039d through 0x7f0603a0.
	 */
	public static int miuix_appcompat_pressed_text_dark =
			0x7f06039d;
	public static int miuix_appcompat_pressed_text_light =
			0x7f06039e;
	public static int miuix_appcompat_primary_color_dark =
			0x7f06039f;
	public static int miuix_appcompat_primary_color_light =
			0x7f0603a0;
	/**
	 * Only the dark form is bare here: progress_background_color_dark at 0x7f0603a1, while light
	 * comes as disabled_light, bare light and normal_light at 0x7f0603a2 through 0x7f0603a4.
	 */
	public static int miuix_appcompat_progress_background_color_dark =
			0x7f0603a1;
	public static int miuix_appcompat_progress_background_color_disabled_light =
			0x7f0603a2;
	public static int miuix_appcompat_progress_background_color_light =
			0x7f0603a3;
	public static int miuix_appcompat_progress_background_color_normal_light =
			0x7f0603a4;
	/**
	 * Four progress_background fields: dark, icon pair, light, at 0x7f0603a5 through 0x7f0603a8,
	 * since "icon" sorts between "dark" and "light".
	 */
	public static int miuix_appcompat_progress_background_dark =
			0x7f0603a5;
	public static int miuix_appcompat_progress_background_icon_dark =
			0x7f0603a6;
	public static int miuix_appcompat_progress_background_icon_light =
			0x7f0603a7;
	public static int miuix_appcompat_progress_background_light =
			0x7f0603a8;
	/**
	 * The disable pair and two primary groups follow; primary_color_ sorts before primary_colors
	 * because '_' has a lower code than 's', giving 0x7f0603a9 through 0x7f0603ae.
	 */
	public static int miuix_appcompat_progress_disable_color_dark =
			0x7f0603a9;
	public static int miuix_appcompat_progress_disable_color_light =
			0x7f0603aa;
	public static int miuix_appcompat_progress_primary_color_dark =
			0x7f0603ab;
	public static int miuix_appcompat_progress_primary_color_light =
			0x7f0603ac;
	public static int miuix_appcompat_progress_primary_colors_dark =
			0x7f0603ad;
	public static int miuix_appcompat_progress_primary_colors_light =
			0x7f0603ae;
	/**
	 * The progressbar names come after every progress_ name because '_' sorts before 'b'; circle,
	 * color and text pairs hold 0x7f0603af through 0x7f0603b4.
	 */
	public static int miuix_appcompat_progressbar_circle_color_dark =
			0x7f0603af;
	public static int miuix_appcompat_progressbar_circle_color_light =
			0x7f0603b0;
	public static int miuix_appcompat_progressbar_color_dark =
			0x7f0603b1;
	public static int miuix_appcompat_progressbar_color_light =
			0x7f0603b2;
	public static int miuix_appcompat_progressbar_text_color_dark =
			0x7f0603b3;
	public static int miuix_appcompat_progressbar_text_color_light =
			0x7f0603b4;
	/**
	 * The scrollbar thumb pair holds 0x7f0603b5 and 0x7f0603b6.
	 */
	public static int miuix_appcompat_scrollbar_thumb_vertical_bg_dark =
			0x7f0603b5;
	public static int miuix_appcompat_scrollbar_thumb_vertical_bg_light =
			0x7f0603b6;
	/**
	 * Six cancel-text fields: bare pair, normal pair, pressed pair, 0x7f0603b7 through 0x7f0603bc.
	 */
	public static int miuix_appcompat_search_action_mode_cancel_text_color_dark =
			0x7f0603b7;
	public static int miuix_appcompat_search_action_mode_cancel_text_color_light =
			0x7f0603b8;
	public static int miuix_appcompat_search_action_mode_cancel_text_color_normal_dark =
			0x7f0603b9;
	public static int miuix_appcompat_search_action_mode_cancel_text_color_normal_light =
			0x7f0603ba;
	public static int miuix_appcompat_search_action_mode_cancel_text_color_pressed_dark =
			0x7f0603bb;
	public static int miuix_appcompat_search_action_mode_cancel_text_color_pressed_light =
			0x7f0603bc;
	/**
	 * The search_blurview_fg and secondary_text pairs hold 0x7f0603bd through 0x7f0603c0.
	 */
	public static int miuix_appcompat_search_blurview_fg_dark =
			0x7f0603bd;
	public static int miuix_appcompat_search_blurview_fg_light =
			0x7f0603be;
	public static int miuix_appcompat_secondary_text_dark =
			0x7f0603bf;
	public static int miuix_appcompat_secondary_text_light =
			0x7f0603c0;
	/**
	 * The seekbar background group has a plain pair, then disabled and normal each as bare, _dark
	 * and _light, eight fields from 0x7f0603c1 to 0x7f0603c8.
	 */
	public static int miuix_appcompat_seekbar_background_color_dark =
			0x7f0603c1;
	public static int miuix_appcompat_seekbar_background_color_light =
			0x7f0603c2;
	public static int miuix_appcompat_seekbar_background_disabled_color =
			0x7f0603c3;
	public static int miuix_appcompat_seekbar_background_disabled_color_dark =
			0x7f0603c4;
	public static int miuix_appcompat_seekbar_background_disabled_color_light =
			0x7f0603c5;
	public static int miuix_appcompat_seekbar_background_normal_color =
			0x7f0603c6;
	public static int miuix_appcompat_seekbar_background_normal_color_dark =
			0x7f0603c7;
	public static int miuix_appcompat_seekbar_background_normal_color_light =
			0x7f0603c8;
	/**
	 * A single progress entry, then scale and thumb fields; the secondary scale and the thumb each
	 * come as bare, _dark and _light, up to 0x7f0603d0.
	 */
	public static int miuix_appcompat_seekbar_progress_color =
			0x7f0603c9;
	public static int miuix_appcompat_seekbar_scale_primary_color =
			0x7f0603ca;
	public static int miuix_appcompat_seekbar_scale_secondary_color =
			0x7f0603cb;
	public static int miuix_appcompat_seekbar_scale_secondary_color_dark =
			0x7f0603cc;
	public static int miuix_appcompat_seekbar_scale_secondary_color_light =
			0x7f0603cd;
	public static int miuix_appcompat_seekbar_thumb_color =
			0x7f0603ce;
	public static int miuix_appcompat_seekbar_thumb_color_dark =
			0x7f0603cf;
	public static int miuix_appcompat_seekbar_thumb_color_light =
			0x7f0603d0;
	/**
	 * The selected_text pair holds 0x7f0603d1 and 0x7f0603d2.
	 */
	public static int miuix_appcompat_selected_text_dark =
			0x7f0603d1;
	public static int miuix_appcompat_selected_text_light =
			0x7f0603d2;
	/**
	 * Twelve slider fields from 0x7f0603d3 to 0x7f0603de: off then on, each in disable, normal and
	 * pressed states, dark before light.
	 */
	public static int miuix_appcompat_sliding_btn_slider_off_disable_color_dark =
			0x7f0603d3;
	public static int miuix_appcompat_sliding_btn_slider_off_disable_color_light =
			0x7f0603d4;
	public static int miuix_appcompat_sliding_btn_slider_off_normal_color_dark =
			0x7f0603d5;
	public static int miuix_appcompat_sliding_btn_slider_off_normal_color_light =
			0x7f0603d6;
	public static int miuix_appcompat_sliding_btn_slider_off_pressed_color_dark =
			0x7f0603d7;
	public static int miuix_appcompat_sliding_btn_slider_off_pressed_color_light =
			0x7f0603d8;
	public static int miuix_appcompat_sliding_btn_slider_on_disable_color_dark =
			0x7f0603d9;
	public static int miuix_appcompat_sliding_btn_slider_on_disable_color_light =
			0x7f0603da;
	public static int miuix_appcompat_sliding_btn_slider_on_normal_color_dark =
			0x7f0603db;
	public static int miuix_appcompat_sliding_btn_slider_on_normal_color_light =
			0x7f0603dc;
	public static int miuix_appcompat_sliding_btn_slider_on_pressed_color_dark =
			0x7f0603dd;
	public static int miuix_appcompat_sliding_btn_slider_on_pressed_color_light =
			0x7f0603de;
	/**
	 * The sliding_button names sort after sliding_btn because 'u' follows 't'. Dark entries here
	 * use "off" and "off_disable" while light entries use "off_disabled_color" and
	 * "off_normal_color", so no off pair differs only in its last word.
	 */
	public static int miuix_appcompat_sliding_button_bar_off_dark =
			0x7f0603df;
	public static int miuix_appcompat_sliding_button_bar_off_disable_dark =
			0x7f0603e0;
	public static int miuix_appcompat_sliding_button_bar_off_disabled_color_light =
			0x7f0603e1;
	public static int miuix_appcompat_sliding_button_bar_off_normal_color_light =
			0x7f0603e2;
	public static int miuix_appcompat_sliding_button_bar_on_dark =
			0x7f0603e3;
	public static int miuix_appcompat_sliding_button_bar_on_light =
			0x7f0603e4;
	/**
	 * A single entry with no dark or light form.
	 */
	public static int miuix_appcompat_sliding_button_bg_border_color =
			0x7f0603e5;
	/**
	 * Sixteen spinner fields from 0x7f0603e6 to 0x7f0603f5 mix pairs with bare and _dark forms,
	 * such as dropdown_selector_text_color, and a three-part edit_item_label group.
	 */
	public static int miuix_appcompat_spinner_arrow_color_dark =
			0x7f0603e6;
	public static int miuix_appcompat_spinner_arrow_color_light =
			0x7f0603e7;
	public static int miuix_appcompat_spinner_dropdown_selector_text_color =
			0x7f0603e8;
	public static int miuix_appcompat_spinner_dropdown_selector_text_color_dark =
			0x7f0603e9;
	public static int miuix_appcompat_spinner_edit_item_label =
			0x7f0603ea;
	public static int miuix_appcompat_spinner_edit_item_label_normal =
			0x7f0603eb;
	public static int miuix_appcompat_spinner_edit_item_label_pressed =
			0x7f0603ec;
	public static int miuix_appcompat_spinner_fg_color_dark =
			0x7f0603ed;
	public static int miuix_appcompat_spinner_fg_color_light =
			0x7f0603ee;
	public static int miuix_appcompat_spinner_item_checked_bg_color_dark =
			0x7f0603ef;
	public static int miuix_appcompat_spinner_item_checked_bg_color_light =
			0x7f0603f0;
	public static int miuix_appcompat_spinner_item_normal_bg_color_dark =
			0x7f0603f1;
	public static int miuix_appcompat_spinner_item_normal_bg_color_light =
			0x7f0603f2;
	public static int miuix_appcompat_spinner_popup_checkable_item_bg_color_dark =
			0x7f0603f3;
	public static int miuix_appcompat_spinner_popup_checkable_item_bg_color_light =
			0x7f0603f4;
	public static int miuix_appcompat_spinner_text_color_dark =
			0x7f0603f5;
	public static int miuix_appcompat_spinner_text_color_light =
			0x7f0603f6;
	/**
	 * Nine suspend_menu fields from 0x7f0603f7 to 0x7f0603ff: the bg pair, a lone secondary_dark,
	 * the stroke pair, then mi_shadow and stroke with no dark or light form.
	 */
	public static int miuix_appcompat_suspend_menu_bg_dark =
			0x7f0603f7;
	public static int miuix_appcompat_suspend_menu_bg_light =
			0x7f0603f8;
	public static int miuix_appcompat_suspend_menu_bg_secondary_dark =
			0x7f0603f9;
	public static int miuix_appcompat_suspend_menu_bg_stroke_dark =
			0x7f0603fa;
	public static int miuix_appcompat_suspend_menu_bg_stroke_light =
			0x7f0603fb;
	public static int miuix_appcompat_suspend_menu_mi_shadow =
			0x7f0603fc;
	public static int miuix_appcompat_suspend_menu_stroke =
			0x7f0603fd;
	/**
	 * Eighteen svg_icon_color fields from 0x7f0603fe to 0x7f06040f: blue in three states, plain in
	 * three, red in two, and a final plain selected pair.
	 */
	public static int miuix_appcompat_svg_icon_color_blue_disable_dark =
			0x7f0603fe;
	public static int miuix_appcompat_svg_icon_color_blue_disable_light =
			0x7f0603ff;
	public static int miuix_appcompat_svg_icon_color_blue_normal_dark =
			0x7f060400;
	public static int miuix_appcompat_svg_icon_color_blue_normal_light =
			0x7f060401;
	public static int miuix_appcompat_svg_icon_color_blue_selected_dark =
			0x7f060402;
	public static int miuix_appcompat_svg_icon_color_blue_selected_light =
			0x7f060403;
	public static int miuix_appcompat_svg_icon_color_disable_dark =
			0x7f060404;
	public static int miuix_appcompat_svg_icon_color_disable_light =
			0x7f060405;
	public static int miuix_appcompat_svg_icon_color_normal_dark =
			0x7f060406;
	public static int miuix_appcompat_svg_icon_color_normal_light =
			0x7f060407;
	public static int miuix_appcompat_svg_icon_color_pressed_dark =
			0x7f060408;
	public static int miuix_appcompat_svg_icon_color_pressed_light =
			0x7f060409;
	public static int miuix_appcompat_svg_icon_color_red_disable_dark =
			0x7f06040a;
	public static int miuix_appcompat_svg_icon_color_red_disable_light =
			0x7f06040b;
	public static int miuix_appcompat_svg_icon_color_red_normal_dark =
			0x7f06040c;
	public static int miuix_appcompat_svg_icon_color_red_normal_light =
			0x7f06040d;
	public static int miuix_appcompat_svg_icon_color_selected_dark =
			0x7f06040e;
	public static int miuix_appcompat_svg_icon_color_selected_light =
			0x7f06040f;
	/**
	 * The text_color_primary and tint_color pairs hold 0x7f060410 through 0x7f060413.
	 */
	public static int miuix_appcompat_text_color_primary_dark =
			0x7f060410;
	public static int miuix_appcompat_text_color_primary_light =
			0x7f060411;
	public static int miuix_appcompat_tint_color_dark =
			0x7f060412;
	public static int miuix_appcompat_tint_color_light =
			0x7f060413;
	/**
	 * The last two miuix_appcompat_ fields, with no dark or light form, at 0x7f060414 and
	 * 0x7f060415.
	 */
	public static int miuix_appcompat_transparent =
			0x7f060414;
	public static int miuix_appcompat_white =
			0x7f060415;
	/**
	 * Opens the miuix_color_ names; four values, 0x7f060416 through 0x7f060419, are skipped first.
	 * These sort after miuix_appcompat_ because 'c' follows 'a'.
	 */
	public static int miuix_color_apricotorange_dark_level1 =
			0x7f06041a;
	public static int miuix_color_apricotorange_dark_level2 =
			0x7f06041b;
	public static int miuix_color_apricotorange_light_level1 =
			0x7f06041c;
	public static int miuix_color_apricotorange_light_level2 =
			0x7f06041d;
	/**
	 * The black levels follow text order: level1 at 0x7f06041e, level10 at 0x7f06041f, then
	 * level1_1 at 0x7f060420, because '0' sorts before '_' and both follow the end of the shorter
	 * name.
	 */
	public static int miuix_color_black_level1 =
			0x7f06041e;
	public static int miuix_color_black_level10 =
			0x7f06041f;
	public static int miuix_color_black_level1_1 =
			0x7f060420;
	public static int miuix_color_black_level2 =
			0x7f060421;
	public static int miuix_color_black_level3 =
			0x7f060422;
	public static int miuix_color_black_level3_1 =
			0x7f060423;
	public static int miuix_color_black_level4 =
			0x7f060424;
	public static int miuix_color_black_level4_1 =
			0x7f060425;
	public static int miuix_color_black_level5 =
			0x7f060426;
	public static int miuix_color_black_level6 =
			0x7f060427;
	public static int miuix_color_black_level6_1 =
			0x7f060428;
	public static int miuix_color_black_level6_2 =
			0x7f060429;
	public static int miuix_color_black_level7 =
			0x7f06042a;
	public static int miuix_color_black_level8 =
			0x7f06042b;
	public static int miuix_color_black_level9 =
			0x7f06042c;
	/**
	 * Thirteen black_solid fields from 0x7f06042d to 0x7f060439; 100 comes right after 10 for the
	 * same text-order reason, and the 45, 65 and 75 steps have no counterpart in the other hues'
	 * solid scales.
	 */
	public static int miuix_color_black_solid_10 =
			0x7f06042d;
	public static int miuix_color_black_solid_100 =
			0x7f06042e;
	public static int miuix_color_black_solid_20 =
			0x7f06042f;
	public static int miuix_color_black_solid_30 =
			0x7f060430;
	public static int miuix_color_black_solid_40 =
			0x7f060431;
	public static int miuix_color_black_solid_45 =
			0x7f060432;
	public static int miuix_color_black_solid_50 =
			0x7f060433;
	public static int miuix_color_black_solid_60 =
			0x7f060434;
	public static int miuix_color_black_solid_65 =
			0x7f060435;
	public static int miuix_color_black_solid_70 =
			0x7f060436;
	public static int miuix_color_black_solid_75 =
			0x7f060437;
	public static int miuix_color_black_solid_80 =
			0x7f060438;
	public static int miuix_color_black_solid_90 =
			0x7f060439;
	/**
	 * Each blue mode has fourteen fields: three levels, four primary and four secondary states,
	 * three solid levels; dark fills 0x7f06043a through 0x7f060447, light 0x7f060448 through
	 * 0x7f060455.
	 */
	public static int miuix_color_blue_dark_level1 =
			0x7f06043a;
	public static int miuix_color_blue_dark_level2 =
			0x7f06043b;
	public static int miuix_color_blue_dark_level3 =
			0x7f06043c;
	public static int miuix_color_blue_dark_primary_default =
			0x7f06043d;
	public static int miuix_color_blue_dark_primary_disable =
			0x7f06043e;
	public static int miuix_color_blue_dark_primary_hover =
			0x7f06043f;
	public static int miuix_color_blue_dark_primary_pressed =
			0x7f060440;
	public static int miuix_color_blue_dark_secondary_default =
			0x7f060441;
	public static int miuix_color_blue_dark_secondary_disable =
			0x7f060442;
	public static int miuix_color_blue_dark_secondary_hover =
			0x7f060443;
	public static int miuix_color_blue_dark_secondary_pressed =
			0x7f060444;
	public static int miuix_color_blue_dark_solid_level1 =
			0x7f060445;
	public static int miuix_color_blue_dark_solid_level2 =
			0x7f060446;
	public static int miuix_color_blue_dark_solid_level3 =
			0x7f060447;
	public static int miuix_color_blue_light_level1 =
			0x7f060448;
	public static int miuix_color_blue_light_level2 =
			0x7f060449;
	public static int miuix_color_blue_light_level3 =
			0x7f06044a;
	public static int miuix_color_blue_light_primary_default =
			0x7f06044b;
	public static int miuix_color_blue_light_primary_disable =
			0x7f06044c;
	public static int miuix_color_blue_light_primary_hover =
			0x7f06044d;
	public static int miuix_color_blue_light_primary_pressed =
			0x7f06044e;
	public static int miuix_color_blue_light_secondary_default =
			0x7f06044f;
	public static int miuix_color_blue_light_secondary_disable =
			0x7f060450;
	public static int miuix_color_blue_light_secondary_hover =
			0x7f060451;
	public static int miuix_color_blue_light_secondary_pressed =
			0x7f060452;
	public static int miuix_color_blue_light_solid_level1 =
			0x7f060453;
	public static int miuix_color_blue_light_solid_level2 =
			0x7f060454;
	public static int miuix_color_blue_light_solid_level3 =
			0x7f060455;
	/**
	 * Ten blue_solid fields, 0x7f060456 through 0x7f06045f, ordered 10, 100, 20 to 90 by text.
	 */
	public static int miuix_color_blue_solid_10 =
			0x7f060456;
	public static int miuix_color_blue_solid_100 =
			0x7f060457;
	public static int miuix_color_blue_solid_20 =
			0x7f060458;
	public static int miuix_color_blue_solid_30 =
			0x7f060459;
	public static int miuix_color_blue_solid_40 =
			0x7f06045a;
	public static int miuix_color_blue_solid_50 =
			0x7f06045b;
	public static int miuix_color_blue_solid_60 =
			0x7f06045c;
	public static int miuix_color_blue_solid_70 =
			0x7f06045d;
	public static int miuix_color_blue_solid_80 =
			0x7f06045e;
	public static int miuix_color_blue_solid_90 =
			0x7f06045f;
	/**
	 * The chartreuse and cyan hues each have only a level1 pair.
	 */
	public static int miuix_color_chartreuse_dark_level1 =
			0x7f060460;
	public static int miuix_color_chartreuse_light_level1 =
			0x7f060461;
	public static int miuix_color_cyan_dark_level1 =
			0x7f060462;
	public static int miuix_color_cyan_light_level1 =
			0x7f060463;
	/**
	 * The dark mask fields sort between cyan and deep because "da" falls between "cy" and "de".
	 */
	public static int miuix_color_dark_hovered_mask =
			0x7f060464;
	public static int miuix_color_dark_pressed_mask =
			0x7f060465;
	/**
	 * deep_orange repeats the fourteen-field shape per mode: dark at 0x7f060466 through
	 * 0x7f060473, light at 0x7f060474 through 0x7f060481.
	 */
	public static int miuix_color_deep_orange_dark_level1 =
			0x7f060466;
	public static int miuix_color_deep_orange_dark_level2 =
			0x7f060467;
	public static int miuix_color_deep_orange_dark_level3 =
			0x7f060468;
	public static int miuix_color_deep_orange_dark_primary_default =
			0x7f060469;
	public static int miuix_color_deep_orange_dark_primary_disable =
			0x7f06046a;
	public static int miuix_color_deep_orange_dark_primary_hover =
			0x7f06046b;
	public static int miuix_color_deep_orange_dark_primary_pressed =
			0x7f06046c;
	public static int miuix_color_deep_orange_dark_secondary_default =
			0x7f06046d;
	public static int miuix_color_deep_orange_dark_secondary_disable =
			0x7f06046e;
	public static int miuix_color_deep_orange_dark_secondary_hover =
			0x7f06046f;
	public static int miuix_color_deep_orange_dark_secondary_pressed =
			0x7f060470;
	public static int miuix_color_deep_orange_dark_solid_level1 =
			0x7f060471;
	public static int miuix_color_deep_orange_dark_solid_level2 =
			0x7f060472;
	public static int miuix_color_deep_orange_dark_solid_level3 =
			0x7f060473;
	public static int miuix_color_deep_orange_light_level1 =
			0x7f060474;
	public static int miuix_color_deep_orange_light_level2 =
			0x7f060475;
	public static int miuix_color_deep_orange_light_level3 =
			0x7f060476;
	public static int miuix_color_deep_orange_light_primary_default =
			0x7f060477;
	public static int miuix_color_deep_orange_light_primary_disable =
			0x7f060478;
	public static int miuix_color_deep_orange_light_primary_hover =
			0x7f060479;
	public static int miuix_color_deep_orange_light_primary_pressed =
			0x7f06047a;
	public static int miuix_color_deep_orange_light_secondary_default =
			0x7f06047b;
	public static int miuix_color_deep_orange_light_secondary_disable =
			0x7f06047c;
	public static int miuix_color_deep_orange_light_secondary_hover =
			0x7f06047d;
	public static int miuix_color_deep_orange_light_secondary_pressed =
			0x7f06047e;
	public static int miuix_color_deep_orange_light_solid_level1 =
			0x7f06047f;
	public static int miuix_color_deep_orange_light_solid_level2 =
			0x7f060480;
	public static int miuix_color_deep_orange_light_solid_level3 =
			0x7f060481;
	/**
	 * deep_red follows the same shape: dark at 0x7f060482 through 0x7f06048f, light at 0x7f060490
	 * through 0x7f06049d.
	 */
	public static int miuix_color_deep_red_dark_level1 =
			0x7f060482;
	public static int miuix_color_deep_red_dark_level2 =
			0x7f060483;
	public static int miuix_color_deep_red_dark_level3 =
			0x7f060484;
	public static int miuix_color_deep_red_dark_primary_default =
			0x7f060485;
	public static int miuix_color_deep_red_dark_primary_disable =
			0x7f060486;
	public static int miuix_color_deep_red_dark_primary_hover =
			0x7f060487;
	public static int miuix_color_deep_red_dark_primary_pressed =
			0x7f060488;
	public static int miuix_color_deep_red_dark_secondary_default =
			0x7f060489;
	public static int miuix_color_deep_red_dark_secondary_disable =
			0x7f06048a;
	public static int miuix_color_deep_red_dark_secondary_hover =
			0x7f06048b;
	public static int miuix_color_deep_red_dark_secondary_pressed =
			0x7f06048c;
	public static int miuix_color_deep_red_dark_solid_level1 =
			0x7f06048d;
	public static int miuix_color_deep_red_dark_solid_level2 =
			0x7f06048e;
	public static int miuix_color_deep_red_dark_solid_level3 =
			0x7f06048f;
	public static int miuix_color_deep_red_light_level1 =
			0x7f060490;
	public static int miuix_color_deep_red_light_level2 =
			0x7f060491;
	public static int miuix_color_deep_red_light_level3 =
			0x7f060492;
	public static int miuix_color_deep_red_light_primary_default =
			0x7f060493;
	public static int miuix_color_deep_red_light_primary_disable =
			0x7f060494;
	public static int miuix_color_deep_red_light_primary_hover =
			0x7f060495;
	public static int miuix_color_deep_red_light_primary_pressed =
			0x7f060496;
	public static int miuix_color_deep_red_light_secondary_default =
			0x7f060497;
	public static int miuix_color_deep_red_light_secondary_disable =
			0x7f060498;
	public static int miuix_color_deep_red_light_secondary_hover =
			0x7f060499;
	public static int miuix_color_deep_red_light_secondary_pressed =
			0x7f06049a;
	public static int miuix_color_deep_red_light_solid_level1 =
			0x7f06049b;
	public static int miuix_color_deep_red_light_solid_level2 =
			0x7f06049c;
	public static int miuix_color_deep_red_light_solid_level3 =
			0x7f06049d;
	/**
	 * The solid scale is spelled "deeporange" with no underscore, unlike the level names above,
	 * and it sorts after deep_red because '_' precedes 'o'; a name assembled from hue and suffix
	 * must use the matching spelling.
	 */
	public static int miuix_color_deeporange_solid_10 =
			0x7f06049e;
	public static int miuix_color_deeporange_solid_100 =
			0x7f06049f;
	public static int miuix_color_deeporange_solid_20 =
			0x7f0604a0;
	public static int miuix_color_deeporange_solid_30 =
			0x7f0604a1;
	public static int miuix_color_deeporange_solid_40 =
			0x7f0604a2;
	public static int miuix_color_deeporange_solid_50 =
			0x7f0604a3;
	public static int miuix_color_deeporange_solid_60 =
			0x7f0604a4;
	public static int miuix_color_deeporange_solid_70 =
			0x7f0604a5;
	public static int miuix_color_deeporange_solid_80 =
			0x7f0604a6;
	public static int miuix_color_deeporange_solid_90 =
			0x7f0604a7;
	/**
	 * The fg_common_state pair holds 0x7f0604a8 and 0x7f0604a9.
	 */
	public static int miuix_color_fg_common_state_dark =
			0x7f0604a8;
	public static int miuix_color_fg_common_state_light =
			0x7f0604a9;
	/**
	 * green: dark 0x7f0604aa through 0x7f0604b7, light 0x7f0604b8 through 0x7f0604c5, solid scale
	 * 0x7f0604c6 through 0x7f0604cf.
	 */
	public static int miuix_color_green_dark_level1 =
			0x7f0604aa;
	public static int miuix_color_green_dark_level2 =
			0x7f0604ab;
	public static int miuix_color_green_dark_level3 =
			0x7f0604ac;
	public static int miuix_color_green_dark_primary_default =
			0x7f0604ad;
	public static int miuix_color_green_dark_primary_disable =
			0x7f0604ae;
	public static int miuix_color_green_dark_primary_hover =
			0x7f0604af;
	public static int miuix_color_green_dark_primary_pressed =
			0x7f0604b0;
	public static int miuix_color_green_dark_secondary_default =
			0x7f0604b1;
	public static int miuix_color_green_dark_secondary_disable =
			0x7f0604b2;
	public static int miuix_color_green_dark_secondary_hover =
			0x7f0604b3;
	public static int miuix_color_green_dark_secondary_pressed =
			0x7f0604b4;
	public static int miuix_color_green_dark_solid_level1 =
			0x7f0604b5;
	public static int miuix_color_green_dark_solid_level2 =
			0x7f0604b6;
	public static int miuix_color_green_dark_solid_level3 =
			0x7f0604b7;
	public static int miuix_color_green_light_level1 =
			0x7f0604b8;
	public static int miuix_color_green_light_level2 =
			0x7f0604b9;
	public static int miuix_color_green_light_level3 =
			0x7f0604ba;
	public static int miuix_color_green_light_primary_default =
			0x7f0604bb;
	public static int miuix_color_green_light_primary_disable =
			0x7f0604bc;
	public static int miuix_color_green_light_primary_hover =
			0x7f0604bd;
	public static int miuix_color_green_light_primary_pressed =
			0x7f0604be;
	public static int miuix_color_green_light_secondary_default =
			0x7f0604bf;
	public static int miuix_color_green_light_secondary_disable =
			0x7f0604c0;
	public static int miuix_color_green_light_secondary_hover =
			0x7f0604c1;
	public static int miuix_color_green_light_secondary_pressed =
			0x7f0604c2;
	public static int miuix_color_green_light_solid_level1 =
			0x7f0604c3;
	public static int miuix_color_green_light_solid_level2 =
			0x7f0604c4;
	public static int miuix_color_green_light_solid_level3 =
			0x7f0604c5;
	public static int miuix_color_green_solid_10 =
			0x7f0604c6;
	public static int miuix_color_green_solid_100 =
			0x7f0604c7;
	public static int miuix_color_green_solid_20 =
			0x7f0604c8;
	public static int miuix_color_green_solid_30 =
			0x7f0604c9;
	public static int miuix_color_green_solid_40 =
			0x7f0604ca;
	public static int miuix_color_green_solid_50 =
			0x7f0604cb;
	public static int miuix_color_green_solid_60 =
			0x7f0604cc;
	public static int miuix_color_green_solid_70 =
			0x7f0604cd;
	public static int miuix_color_green_solid_80 =
			0x7f0604ce;
	public static int miuix_color_green_solid_90 =
			0x7f0604cf;
	/**
	 * grey: dark 0x7f0604d0 through 0x7f0604dd, light 0x7f0604de through 0x7f0604eb, solid scale
	 * 0x7f0604ec through 0x7f0604f5.
	 */
	public static int miuix_color_grey_dark_level1 =
			0x7f0604d0;
	public static int miuix_color_grey_dark_level2 =
			0x7f0604d1;
	public static int miuix_color_grey_dark_level3 =
			0x7f0604d2;
	public static int miuix_color_grey_dark_primary_default =
			0x7f0604d3;
	public static int miuix_color_grey_dark_primary_disable =
			0x7f0604d4;
	public static int miuix_color_grey_dark_primary_hover =
			0x7f0604d5;
	public static int miuix_color_grey_dark_primary_pressed =
			0x7f0604d6;
	public static int miuix_color_grey_dark_secondary_default =
			0x7f0604d7;
	public static int miuix_color_grey_dark_secondary_disable =
			0x7f0604d8;
	public static int miuix_color_grey_dark_secondary_hover =
			0x7f0604d9;
	public static int miuix_color_grey_dark_secondary_pressed =
			0x7f0604da;
	public static int miuix_color_grey_dark_solid_level1 =
			0x7f0604db;
	public static int miuix_color_grey_dark_solid_level2 =
			0x7f0604dc;
	public static int miuix_color_grey_dark_solid_level3 =
			0x7f0604dd;
	public static int miuix_color_grey_light_level1 =
			0x7f0604de;
	public static int miuix_color_grey_light_level2 =
			0x7f0604df;
	public static int miuix_color_grey_light_level3 =
			0x7f0604e0;
	public static int miuix_color_grey_light_primary_default =
			0x7f0604e1;
	public static int miuix_color_grey_light_primary_disable =
			0x7f0604e2;
	public static int miuix_color_grey_light_primary_hover =
			0x7f0604e3;
	public static int miuix_color_grey_light_primary_pressed =
			0x7f0604e4;
	public static int miuix_color_grey_light_secondary_default =
			0x7f0604e5;
	public static int miuix_color_grey_light_secondary_disable =
			0x7f0604e6;
	public static int miuix_color_grey_light_secondary_hover =
			0x7f0604e7;
	public static int miuix_color_grey_light_secondary_pressed =
			0x7f0604e8;
	public static int miuix_color_grey_light_solid_level1 =
			0x7f0604e9;
	public static int miuix_color_grey_light_solid_level2 =
			0x7f0604ea;
	public static int miuix_color_grey_light_solid_level3 =
			0x7f0604eb;
	public static int miuix_color_grey_solid_10 =
			0x7f0604ec;
	public static int miuix_color_grey_solid_100 =
			0x7f0604ed;
	public static int miuix_color_grey_solid_20 =
			0x7f0604ee;
	public static int miuix_color_grey_solid_30 =
			0x7f0604ef;
	public static int miuix_color_grey_solid_40 =
			0x7f0604f0;
	public static int miuix_color_grey_solid_50 =
			0x7f0604f1;
	public static int miuix_color_grey_solid_60 =
			0x7f0604f2;
	public static int miuix_color_grey_solid_70 =
			0x7f0604f3;
	public static int miuix_color_grey_solid_80 =
			0x7f0604f4;
	public static int miuix_color_grey_solid_90 =
			0x7f0604f5;
	/**
	 * The light mask fields sort between lemonyellow and magenta because "li" falls between "le"
	 * and "ma".
	 */
	public static int miuix_color_lemonyellow_dark_level1 =
			0x7f0604f6;
	public static int miuix_color_lemonyellow_light_level1 =
			0x7f0604f7;
	public static int miuix_color_light_hovered_mask =
			0x7f0604f8;
	public static int miuix_color_light_pressed_mask =
			0x7f0604f9;
	public static int miuix_color_magenta_dark_level1 =
			0x7f0604fa;
	public static int miuix_color_magenta_light_level1 =
			0x7f0604fb;
	/**
	 * orange: dark runs 0x7f0604fc through 0x7f060509; primary_disable at 0x7f060500 is one above
	 * primary_default at 0x7f0604ff.
	 */
	public static int miuix_color_orange_dark_level1 =
			0x7f0604fc;
	public static int miuix_color_orange_dark_level2 =
			0x7f0604fd;
	public static int miuix_color_orange_dark_level3 =
			0x7f0604fe;
	public static int miuix_color_orange_dark_primary_default =
			0x7f0604ff;
	public static int miuix_color_orange_dark_primary_disable =
			0x7f060500;
	public static int miuix_color_orange_dark_primary_hover =
			0x7f060501;
	public static int miuix_color_orange_dark_primary_pressed =
			0x7f060502;
	public static int miuix_color_orange_dark_secondary_default =
			0x7f060503;
	public static int miuix_color_orange_dark_secondary_disable =
			0x7f060504;
	public static int miuix_color_orange_dark_secondary_hover =
			0x7f060505;
	public static int miuix_color_orange_dark_secondary_pressed =
			0x7f060506;
	public static int miuix_color_orange_dark_solid_level1 =
			0x7f060507;
	public static int miuix_color_orange_dark_solid_level2 =
			0x7f060508;
	public static int miuix_color_orange_dark_solid_level3 =
			0x7f060509;
	/**
	 * orange light fields take 0x7f06050a through 0x7f060517, and the orange solid scale takes
	 * 0x7f060518 through 0x7f060521.
	 */
	public static int miuix_color_orange_light_level1 =
			0x7f06050a;
	public static int miuix_color_orange_light_level2 =
			0x7f06050b;
	public static int miuix_color_orange_light_level3 =
			0x7f06050c;
	public static int miuix_color_orange_light_primary_default =
			0x7f06050d;
	public static int miuix_color_orange_light_primary_disable =
			0x7f06050e;
	public static int miuix_color_orange_light_primary_hover =
			0x7f06050f;
	public static int miuix_color_orange_light_primary_pressed =
			0x7f060510;
	public static int miuix_color_orange_light_secondary_default =
			0x7f060511;
	public static int miuix_color_orange_light_secondary_disable =
			0x7f060512;
	public static int miuix_color_orange_light_secondary_hover =
			0x7f060513;
	public static int miuix_color_orange_light_secondary_pressed =
			0x7f060514;
	public static int miuix_color_orange_light_solid_level1 =
			0x7f060515;
	public static int miuix_color_orange_light_solid_level2 =
			0x7f060516;
	public static int miuix_color_orange_light_solid_level3 =
			0x7f060517;
	public static int miuix_color_orange_solid_10 =
			0x7f060518;
	public static int miuix_color_orange_solid_100 =
			0x7f060519;
	public static int miuix_color_orange_solid_20 =
			0x7f06051a;
	public static int miuix_color_orange_solid_30 =
			0x7f06051b;
	public static int miuix_color_orange_solid_40 =
			0x7f06051c;
	public static int miuix_color_orange_solid_50 =
			0x7f06051d;
	public static int miuix_color_orange_solid_60 =
			0x7f06051e;
	public static int miuix_color_orange_solid_70 =
			0x7f06051f;
	public static int miuix_color_orange_solid_80 =
			0x7f060520;
	public static int miuix_color_orange_solid_90 =
			0x7f060521;
	/**
	 * pure_black and pure_white sort before purple because "pure" precedes "purp" at the fourth
	 * letter.
	 */
	public static int miuix_color_pure_black =
			0x7f060522;
	public static int miuix_color_pure_white =
			0x7f060523;
	/**
	 * purple: dark 0x7f060524 through 0x7f060531, light 0x7f060532 through 0x7f06053f, solid scale
	 * 0x7f060540 through 0x7f060549.
	 */
	public static int miuix_color_purple_dark_level1 =
			0x7f060524;
	public static int miuix_color_purple_dark_level2 =
			0x7f060525;
	public static int miuix_color_purple_dark_level3 =
			0x7f060526;
	public static int miuix_color_purple_dark_primary_default =
			0x7f060527;
	public static int miuix_color_purple_dark_primary_disable =
			0x7f060528;
	public static int miuix_color_purple_dark_primary_hover =
			0x7f060529;
	public static int miuix_color_purple_dark_primary_pressed =
			0x7f06052a;
	public static int miuix_color_purple_dark_secondary_default =
			0x7f06052b;
	public static int miuix_color_purple_dark_secondary_disable =
			0x7f06052c;
	public static int miuix_color_purple_dark_secondary_hover =
			0x7f06052d;
	public static int miuix_color_purple_dark_secondary_pressed =
			0x7f06052e;
	public static int miuix_color_purple_dark_solid_level1 =
			0x7f06052f;
	public static int miuix_color_purple_dark_solid_level2 =
			0x7f060530;
	public static int miuix_color_purple_dark_solid_level3 =
			0x7f060531;
	public static int miuix_color_purple_light_level1 =
			0x7f060532;
	public static int miuix_color_purple_light_level2 =
			0x7f060533;
	public static int miuix_color_purple_light_level3 =
			0x7f060534;
	public static int miuix_color_purple_light_primary_default =
			0x7f060535;
	public static int miuix_color_purple_light_primary_disable =
			0x7f060536;
	public static int miuix_color_purple_light_primary_hover =
			0x7f060537;
	public static int miuix_color_purple_light_primary_pressed =
			0x7f060538;
	public static int miuix_color_purple_light_secondary_default =
			0x7f060539;
	public static int miuix_color_purple_light_secondary_disable =
			0x7f06053a;
	public static int miuix_color_purple_light_secondary_hover =
			0x7f06053b;
	public static int miuix_color_purple_light_secondary_pressed =
			0x7f06053c;
	public static int miuix_color_purple_light_solid_level1 =
			0x7f06053d;
	public static int miuix_color_purple_light_solid_level2 =
			0x7f06053e;
	public static int miuix_color_purple_light_solid_level3 =
			0x7f06053f;
	public static int miuix_color_purple_solid_10 =
			0x7f060540;
	public static int miuix_color_purple_solid_100 =
			0x7f060541;
	public static int miuix_color_purple_solid_20 =
			0x7f060542;
	public static int miuix_color_purple_solid_30 =
			0x7f060543;
	public static int miuix_color_purple_solid_40 =
			0x7f060544;
	public static int miuix_color_purple_solid_50 =
			0x7f060545;
	public static int miuix_color_purple_solid_60 =
			0x7f060546;
	public static int miuix_color_purple_solid_70 =
			0x7f060547;
	public static int miuix_color_purple_solid_80 =
			0x7f060548;
	public static int miuix_color_purple_solid_90 =
			0x7f060549;
	/**
	 * red: dark 0x7f06054a through 0x7f060557, light 0x7f060558 through 0x7f060565, solid scale
	 * 0x7f060566 through 0x7f06056f.
	 */
	public static int miuix_color_red_dark_level1 =
			0x7f06054a;
	public static int miuix_color_red_dark_level2 =
			0x7f06054b;
	public static int miuix_color_red_dark_level3 =
			0x7f06054c;
	public static int miuix_color_red_dark_primary_default =
			0x7f06054d;
	public static int miuix_color_red_dark_primary_disable =
			0x7f06054e;
	public static int miuix_color_red_dark_primary_hover =
			0x7f06054f;
	public static int miuix_color_red_dark_primary_pressed =
			0x7f060550;
	public static int miuix_color_red_dark_secondary_default =
			0x7f060551;
	public static int miuix_color_red_dark_secondary_disable =
			0x7f060552;
	public static int miuix_color_red_dark_secondary_hover =
			0x7f060553;
	public static int miuix_color_red_dark_secondary_pressed =
			0x7f060554;
	public static int miuix_color_red_dark_solid_level1 =
			0x7f060555;
	public static int miuix_color_red_dark_solid_level2 =
			0x7f060556;
	public static int miuix_color_red_dark_solid_level3 =
			0x7f060557;
	public static int miuix_color_red_light_level1 =
			0x7f060558;
	public static int miuix_color_red_light_level2 =
			0x7f060559;
	public static int miuix_color_red_light_level3 =
			0x7f06055a;
	public static int miuix_color_red_light_primary_default =
			0x7f06055b;
	public static int miuix_color_red_light_primary_disable =
			0x7f06055c;
	public static int miuix_color_red_light_primary_hover =
			0x7f06055d;
	public static int miuix_color_red_light_primary_pressed =
			0x7f06055e;
	public static int miuix_color_red_light_secondary_default =
			0x7f06055f;
	public static int miuix_color_red_light_secondary_disable =
			0x7f060560;
	public static int miuix_color_red_light_secondary_hover =
			0x7f060561;
	public static int miuix_color_red_light_secondary_pressed =
			0x7f060562;
	public static int miuix_color_red_light_solid_level1 =
			0x7f060563;
	public static int miuix_color_red_light_solid_level2 =
			0x7f060564;
	public static int miuix_color_red_light_solid_level3 =
			0x7f060565;
	public static int miuix_color_red_solid_10 =
			0x7f060566;
	public static int miuix_color_red_solid_100 =
			0x7f060567;
	public static int miuix_color_red_solid_20 =
			0x7f060568;
	public static int miuix_color_red_solid_30 =
			0x7f060569;
	public static int miuix_color_red_solid_40 =
			0x7f06056a;
	public static int miuix_color_red_solid_50 =
			0x7f06056b;
	public static int miuix_color_red_solid_60 =
			0x7f06056c;
	public static int miuix_color_red_solid_70 =
			0x7f06056d;
	public static int miuix_color_red_solid_80 =
			0x7f06056e;
	public static int miuix_color_red_solid_90 =
			0x7f06056f;
	/**
	 * skyblue has only a level1 pair.
	 */
	public static int miuix_color_skyblue_dark_level1 =
			0x7f060570;
	public static int miuix_color_skyblue_light_level1 =
			0x7f060571;
	/**
	 * teal has only a solid scale, 0x7f060572 through 0x7f06057b, with no dark or light level
	 * fields.
	 */
	public static int miuix_color_teal_solid_10 =
			0x7f060572;
	public static int miuix_color_teal_solid_100 =
			0x7f060573;
	public static int miuix_color_teal_solid_20 =
			0x7f060574;
	public static int miuix_color_teal_solid_30 =
			0x7f060575;
	public static int miuix_color_teal_solid_40 =
			0x7f060576;
	public static int miuix_color_teal_solid_50 =
			0x7f060577;
	public static int miuix_color_teal_solid_60 =
			0x7f060578;
	public static int miuix_color_teal_solid_70 =
			0x7f060579;
	public static int miuix_color_teal_solid_80 =
			0x7f06057a;
	public static int miuix_color_teal_solid_90 =
			0x7f06057b;
	/**
	 * A single transparent entry, followed by turquoise and violet, each with only a level1 pair.
	 */
	public static int miuix_color_transparent =
			0x7f06057c;
	public static int miuix_color_turquoise_dark_level1 =
			0x7f06057d;
	public static int miuix_color_turquoise_light_level1 =
			0x7f06057e;
	public static int miuix_color_violet_dark_level1 =
			0x7f06057f;
	public static int miuix_color_violet_light_level1 =
			0x7f060580;
	/**
	 * The white levels include 3_1, 3_2, 3_3 and 9_1, while black includes 1_1, 3_1, 4_1, 6_1 and
	 * 6_2, so the two level sets do not match one for one; white runs 0x7f060581 through
	 * 0x7f06058f.
	 */
	public static int miuix_color_white_level1 =
			0x7f060581;
	public static int miuix_color_white_level10 =
			0x7f060582;
	public static int miuix_color_white_level1_1 =
			0x7f060583;
	public static int miuix_color_white_level2 =
			0x7f060584;
	public static int miuix_color_white_level3 =
			0x7f060585;
	public static int miuix_color_white_level3_1 =
			0x7f060586;
	public static int miuix_color_white_level3_2 =
			0x7f060587;
	public static int miuix_color_white_level3_3 =
			0x7f060588;
	public static int miuix_color_white_level4 =
			0x7f060589;
	public static int miuix_color_white_level5 =
			0x7f06058a;
	public static int miuix_color_white_level6 =
			0x7f06058b;
	public static int miuix_color_white_level7 =
			0x7f06058c;
	public static int miuix_color_white_level8 =
			0x7f06058d;
	public static int miuix_color_white_level9 =
			0x7f06058e;
	public static int miuix_color_white_level9_1 =
			0x7f06058f;
	/**
	 * Eleven white_solid fields from 0x7f060590 to 0x7f06059a; 25 appears here but no 45, 65 or 75
	 * step as in black.
	 */
	public static int miuix_color_white_solid_10 =
			0x7f060590;
	public static int miuix_color_white_solid_100 =
			0x7f060591;
	public static int miuix_color_white_solid_20 =
			0x7f060592;
	public static int miuix_color_white_solid_25 =
			0x7f060593;
	public static int miuix_color_white_solid_30 =
			0x7f060594;
	public static int miuix_color_white_solid_40 =
			0x7f060595;
	public static int miuix_color_white_solid_50 =
			0x7f060596;
	public static int miuix_color_white_solid_60 =
			0x7f060597;
	public static int miuix_color_white_solid_70 =
			0x7f060598;
	public static int miuix_color_white_solid_80 =
			0x7f060599;
	public static int miuix_color_white_solid_90 =
			0x7f06059a;
	/**
	 * yellow: dark 0x7f06059b through 0x7f0605a8, light 0x7f0605a9 through 0x7f0605b6.
	 */
	public static int miuix_color_yellow_dark_level1 =
			0x7f06059b;
	public static int miuix_color_yellow_dark_level2 =
			0x7f06059c;
	public static int miuix_color_yellow_dark_level3 =
			0x7f06059d;
	public static int miuix_color_yellow_dark_primary_default =
			0x7f06059e;
	public static int miuix_color_yellow_dark_primary_disable =
			0x7f06059f;
	public static int miuix_color_yellow_dark_primary_hover =
			0x7f0605a0;
	public static int miuix_color_yellow_dark_primary_pressed =
			0x7f0605a1;
	public static int miuix_color_yellow_dark_secondary_default =
			0x7f0605a2;
	public static int miuix_color_yellow_dark_secondary_disable =
			0x7f0605a3;
	public static int miuix_color_yellow_dark_secondary_hover =
			0x7f0605a4;
	public static int miuix_color_yellow_dark_secondary_pressed =
			0x7f0605a5;
	public static int miuix_color_yellow_dark_solid_level1 =
			0x7f0605a6;
	public static int miuix_color_yellow_dark_solid_level2 =
			0x7f0605a7;
	public static int miuix_color_yellow_dark_solid_level3 =
			0x7f0605a8;
	public static int miuix_color_yellow_light_level1 =
			0x7f0605a9;
	public static int miuix_color_yellow_light_level2 =
			0x7f0605aa;
	public static int miuix_color_yellow_light_level3 =
			0x7f0605ab;
	public static int miuix_color_yellow_light_primary_default =
			0x7f0605ac;
	public static int miuix_color_yellow_light_primary_disable =
			0x7f0605ad;
	public static int miuix_color_yellow_light_primary_hover =
			0x7f0605ae;
	public static int miuix_color_yellow_light_primary_pressed =
			0x7f0605af;
	public static int miuix_color_yellow_light_secondary_default =
			0x7f0605b0;
	public static int miuix_color_yellow_light_secondary_disable =
			0x7f0605b1;
	public static int miuix_color_yellow_light_secondary_hover =
			0x7f0605b2;
	public static int miuix_color_yellow_light_secondary_pressed =
			0x7f0605b3;
	public static int miuix_color_yellow_light_solid_level1 =
			0x7f0605b4;
	public static int miuix_color_yellow_light_solid_level2 =
			0x7f0605b5;
	public static int miuix_color_yellow_light_solid_level3 =
			0x7f0605b6;
	/**
	 * The yellow solid scale ends the miuix_color_ names at 0x7f0605c0.
	 */
	public static int miuix_color_yellow_solid_10 =
			0x7f0605b7;
	public static int miuix_color_yellow_solid_100 =
			0x7f0605b8;
	public static int miuix_color_yellow_solid_20 =
			0x7f0605b9;
	public static int miuix_color_yellow_solid_30 =
			0x7f0605ba;
	public static int miuix_color_yellow_solid_40 =
			0x7f0605bb;
	public static int miuix_color_yellow_solid_50 =
			0x7f0605bc;
	public static int miuix_color_yellow_solid_60 =
			0x7f0605bd;
	public static int miuix_color_yellow_solid_70 =
			0x7f0605be;
	public static int miuix_color_yellow_solid_80 =
			0x7f0605bf;
	public static int miuix_color_yellow_solid_90 =
			0x7f0605c0;
	/**
	 * Opens the miuix_default_color_ names; eight values, 0x7f0605c1 through 0x7f0605c8, are
	 * skipped first.
	 */
	public static int miuix_default_color_action_icon_tint_dark =
			0x7f0605c9;
	public static int miuix_default_color_action_icon_tint_light =
			0x7f0605ca;
	public static int miuix_default_color_caution_container_dark =
			0x7f0605cb;
	public static int miuix_default_color_caution_container_light =
			0x7f0605cc;
	public static int miuix_default_color_caution_dark =
			0x7f0605cd;
	public static int miuix_default_color_caution_light =
			0x7f0605ce;
	/**
	 * The container_list pair precedes container_list_solid because the shorter name sorts first;
	 * notice_bar follows since 'n' follows 'l'.
	 */
	public static int miuix_default_color_container_list_dark =
			0x7f0605cf;
	public static int miuix_default_color_container_list_light =
			0x7f0605d0;
	public static int miuix_default_color_container_list_solid_dark =
			0x7f0605d1;
	public static int miuix_default_color_container_list_solid_light =
			0x7f0605d2;
	public static int miuix_default_color_container_notice_bar_dark =
			0x7f0605d3;
	public static int miuix_default_color_container_notice_bar_light =
			0x7f0605d4;
	/**
	 * The error_container pair precedes the bare error pair because "_c" sorts before "_d".
	 */
	public static int miuix_default_color_error_container_dark =
			0x7f0605d5;
	public static int miuix_default_color_error_container_light =
			0x7f0605d6;
	public static int miuix_default_color_error_dark =
			0x7f0605d7;
	public static int miuix_default_color_error_light =
			0x7f0605d8;
	/**
	 * mask and mask_menu pairs hold 0x7f0605d9 through 0x7f0605dc.
	 */
	public static int miuix_default_color_mask_dark =
			0x7f0605d9;
	public static int miuix_default_color_mask_light =
			0x7f0605da;
	public static int miuix_default_color_mask_menu_dark =
			0x7f0605db;
	public static int miuix_default_color_mask_menu_light =
			0x7f0605dc;
	/**
	 * The on_ role pairs run caution, error, primary, secondary, surface, tertiary in letter
	 * order.
	 */
	public static int miuix_default_color_on_caution_dark =
			0x7f0605dd;
	public static int miuix_default_color_on_caution_light =
			0x7f0605de;
	public static int miuix_default_color_on_error_dark =
			0x7f0605df;
	public static int miuix_default_color_on_error_light =
			0x7f0605e0;
	public static int miuix_default_color_on_primary_dark =
			0x7f0605e1;
	public static int miuix_default_color_on_primary_light =
			0x7f0605e2;
	public static int miuix_default_color_on_secondary_dark =
			0x7f0605e3;
	public static int miuix_default_color_on_secondary_light =
			0x7f0605e4;
	/**
	 * on_surface_dark at 0x7f0605e5 and on_surface_light at 0x7f0605e8 are split by the
	 * empty_state pair, which sorts between "dark" and "light".
	 */
	public static int miuix_default_color_on_surface_dark =
			0x7f0605e5;
	public static int miuix_default_color_on_surface_empty_state_dark =
			0x7f0605e6;
	public static int miuix_default_color_on_surface_empty_state_light =
			0x7f0605e7;
	public static int miuix_default_color_on_surface_light =
			0x7f0605e8;
	/**
	 * The rank words sort by letters, not by rank: octonary comes before quaternary, secondary and
	 * tertiary, so the ints do not follow the ranking.
	 */
	public static int miuix_default_color_on_surface_octonary_dark =
			0x7f0605e9;
	public static int miuix_default_color_on_surface_octonary_light =
			0x7f0605ea;
	public static int miuix_default_color_on_surface_quaternary_dark =
			0x7f0605eb;
	public static int miuix_default_color_on_surface_quaternary_light =
			0x7f0605ec;
	public static int miuix_default_color_on_surface_secondary_dark =
			0x7f0605ed;
	public static int miuix_default_color_on_surface_secondary_light =
			0x7f0605ee;
	public static int miuix_default_color_on_surface_tertiary_dark =
			0x7f0605ef;
	public static int miuix_default_color_on_surface_tertiary_light =
			0x7f0605f0;
	public static int miuix_default_color_on_tertiary_dark =
			0x7f0605f1;
	public static int miuix_default_color_on_tertiary_light =
			0x7f0605f2;
	public static int miuix_default_color_outline_dark =
			0x7f0605f3;
	public static int miuix_default_color_outline_light =
			0x7f0605f4;
	public static int miuix_default_color_primary_dark =
			0x7f0605f5;
	public static int miuix_default_color_primary_light =
			0x7f0605f6;
	public static int miuix_default_color_secondary_dark =
			0x7f0605f7;
	public static int miuix_default_color_secondary_light =
			0x7f0605f8;
	/**
	 * surface_container_dark at 0x7f0605f9 and surface_container_light at 0x7f0605fc are split by
	 * the high pair; list, list_solid, low and medium pairs follow through 0x7f060604.
	 */
	public static int miuix_default_color_surface_container_dark =
			0x7f0605f9;
	public static int miuix_default_color_surface_container_high_dark =
			0x7f0605fa;
	public static int miuix_default_color_surface_container_high_light =
			0x7f0605fb;
	public static int miuix_default_color_surface_container_light =
			0x7f0605fc;
	public static int miuix_default_color_surface_container_list_dark =
			0x7f0605fd;
	public static int miuix_default_color_surface_container_list_light =
			0x7f0605fe;
	public static int miuix_default_color_surface_container_list_solid_dark =
			0x7f0605ff;
	public static int miuix_default_color_surface_container_list_solid_light =
			0x7f060600;
	public static int miuix_default_color_surface_container_low_dark =
			0x7f060601;
	public static int miuix_default_color_surface_container_low_light =
			0x7f060602;
	public static int miuix_default_color_surface_container_medium_dark =
			0x7f060603;
	public static int miuix_default_color_surface_container_medium_light =
			0x7f060604;
	/**
	 * surface_dark at 0x7f060605 and surface_light at 0x7f06060a are split by the high and highest
	 * pairs; low, medium, notice_bar and popwindow pairs follow through 0x7f060612.
	 */
	public static int miuix_default_color_surface_dark =
			0x7f060605;
	public static int miuix_default_color_surface_high_dark =
			0x7f060606;
	public static int miuix_default_color_surface_high_light =
			0x7f060607;
	public static int miuix_default_color_surface_highest_dark =
			0x7f060608;
	public static int miuix_default_color_surface_highest_light =
			0x7f060609;
	public static int miuix_default_color_surface_light =
			0x7f06060a;
	public static int miuix_default_color_surface_low_dark =
			0x7f06060b;
	public static int miuix_default_color_surface_low_light =
			0x7f06060c;
	public static int miuix_default_color_surface_medium_dark =
			0x7f06060d;
	public static int miuix_default_color_surface_medium_light =
			0x7f06060e;
	public static int miuix_default_color_surface_notice_bar_dark =
			0x7f06060f;
	public static int miuix_default_color_surface_notice_bar_light =
			0x7f060610;
	public static int miuix_default_color_surface_popwindow_dark =
			0x7f060611;
	public static int miuix_default_color_surface_popwindow_light =
			0x7f060612;
	/**
	 * The tertiary pair ends the miuix_default_color_ names at 0x7f060614.
	 */
	public static int miuix_default_color_tertiary_dark =
			0x7f060613;
	public static int miuix_default_color_tertiary_light =
			0x7f060614;
	/**
	 * Thirteen folme fields from 0x7f060615 to 0x7f060621: blink, hover in three forms, touch in
	 * bare form, and dark and light each with p1, p2 and p3 variants.
	 */
	public static int miuix_folme_color_blink_tint =
			0x7f060615;
	public static int miuix_folme_color_hover_tint =
			0x7f060616;
	public static int miuix_folme_color_hover_tint_dark =
			0x7f060617;
	public static int miuix_folme_color_hover_tint_light =
			0x7f060618;
	public static int miuix_folme_color_touch_tint =
			0x7f060619;
	public static int miuix_folme_color_touch_tint_dark =
			0x7f06061a;
	public static int miuix_folme_color_touch_tint_dark_p1 =
			0x7f06061b;
	public static int miuix_folme_color_touch_tint_dark_p2 =
			0x7f06061c;
	public static int miuix_folme_color_touch_tint_dark_p3 =
			0x7f06061d;
	public static int miuix_folme_color_touch_tint_light =
			0x7f06061e;
	public static int miuix_folme_color_touch_tint_light_p1 =
			0x7f06061f;
	public static int miuix_folme_color_touch_tint_light_p2 =
			0x7f060620;
	public static int miuix_folme_color_touch_tint_light_p3 =
			0x7f060621;
	/**
	 * The navigator tint pair holds 0x7f060622 and 0x7f060623.
	 */
	public static int miuix_navigator_filter_sort_tab_view2_tint_dark =
			0x7f060622;
	public static int miuix_navigator_filter_sort_tab_view2_tint_light =
			0x7f060623;
	/**
	 * The two picker entries, 0x7f060624 and 0x7f060625, have no dark or light form.
	 */
	public static int miuix_picker_datetime_text_color =
			0x7f060624;
	public static int miuix_picker_view_color =
			0x7f060625;
	/**
	 * One hundred values, 0x7f060626 through 0x7f060689, are skipped before the eight sbl fields
	 * at 0x7f06068a through 0x7f060691.
	 */
	public static int miuix_sbl_black =
			0x7f06068a;
	public static int miuix_sbl_loading_light =
			0x7f06068b;
	public static int miuix_sbl_locked_blue =
			0x7f06068c;
	public static int miuix_sbl_locked_gray =
			0x7f06068d;
	public static int miuix_sbl_locked_text_blue =
			0x7f06068e;
	public static int miuix_sbl_locked_text_gray =
			0x7f06068f;
	public static int miuix_sbl_transparent =
			0x7f060690;
	public static int miuix_sbl_white =
			0x7f060691;
	public static int miuix_state_Image_color_dark =
			0x7f06069f;
	public static int miuix_state_Image_color_light =
			0x7f0606a0;
	/**
	 * 120 values, 0x7f0606a1 through 0x7f060718, are skipped before this field.
	 */
	public static int notification_action_color_filter =
			0x7f060719;
	public static int notification_icon_bg_color =
			0x7f06071a;
	/**
	 * Fourteen values, 0x7f06071b through 0x7f060728, are skipped before the primary_ pairs.
	 */
	public static int primary_dark_material_dark =
			0x7f060729;
	public static int primary_dark_material_light =
			0x7f06072a;
	public static int primary_material_dark =
			0x7f06072b;
	public static int primary_material_light =
			0x7f06072c;
	/**
	 * The default and disabled primary_text pairs hold 0x7f06072d through 0x7f060730.
	 */
	public static int primary_text_default_material_dark =
			0x7f06072d;
	public static int primary_text_default_material_light =
			0x7f06072e;
	public static int primary_text_disabled_material_dark =
			0x7f06072f;
	public static int primary_text_disabled_material_light =
			0x7f060730;
	/**
	 * Seventeen values, 0x7f060731 through 0x7f060741, are skipped before the ripple pair.
	 */
	public static int ripple_material_dark =
			0x7f060742;
	public static int ripple_material_light =
			0x7f060743;
	/**
	 * Ten values, 0x7f060744 through 0x7f06074d, are skipped before the secondary_text pairs.
	 */
	public static int secondary_text_default_material_dark =
			0x7f06074e;
	public static int secondary_text_default_material_light =
			0x7f06074f;
	public static int secondary_text_disabled_material_dark =
			0x7f060750;
	public static int secondary_text_disabled_material_light =
			0x7f060751;
	/**
	 * Sixty-three values, 0x7f060752 through 0x7f060790, are skipped before six switch_thumb
	 * fields at 0x7f060791 through 0x7f060796.
	 */
	public static int switch_thumb_disabled_material_dark =
			0x7f060791;
	public static int switch_thumb_disabled_material_light =
			0x7f060792;
	public static int switch_thumb_material_dark =
			0x7f060793;
	public static int switch_thumb_material_light =
			0x7f060794;
	public static int switch_thumb_normal_material_dark =
			0x7f060795;
	public static int switch_thumb_normal_material_light =
			0x7f060796;
	/**
	 * Four values, 0x7f060797 through 0x7f06079a, are skipped before this pair.
	 */
	public static int text_input_layout_error_dark =
			0x7f06079b;
	public static int text_input_layout_error_light =
			0x7f06079c;
	/**
	 * Only 0x7f06079d is skipped between the text_input_layout pair and this tooltip pair.
	 */
	public static int tooltip_background_dark =
			0x7f06079e;
	public static int tooltip_background_light =
			0x7f06079f;
	/**
	 * Twenty-five values, 0x7f0607a0 through 0x7f0607b8, are skipped; this name then comes as bare
	 * and _dark forms only.
	 */
	public static int word_photo_color =
			0x7f0607b9;
	/**
	 * Holds the largest value in the class, 0x7f0607ba.
	 */
	public static int word_photo_color_dark =
			0x7f0607ba;

	/**
	 * Private and empty, so the class cannot be instantiated from outside; all access goes through
	 * the static fields.
	 */
	private R$color() {
	}
}
