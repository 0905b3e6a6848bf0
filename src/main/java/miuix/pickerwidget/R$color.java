/*
 * Maps color resource names to the integer ids that Android resource lookups take, with one public
 * static int field per name. A caller reads a field by class name and passes the value to a call
 * such as Resources.getColor or ContextCompat.getColor, and that call resolves the id against the
 * loaded resource table. The class has no methods beyond a private constructor and keeps no state
 * other than these fields, so no call order is needed. Every value shares the 0x7f06 prefix, and
 * values rise down the listing in the same order as the field names sort.
 */
package miuix.pickerwidget;

/**
 * Declared final and given only a private constructor, so it is neither subclassed nor
 * instantiated, and every use goes through the static fields, as in
 * R$color.miuix_color_pure_black. The dollar sign is an ordinary identifier character in Java, so
 * the name is written exactly as spelled here.
 */
public final class R$color {
  /**
   * Each value follows the Android resource id layout 0xPPTTEEEE: the high byte is the package id,
   * the next byte is the type id, and the low 16 bits are the entry index. 0x7f060000 splits into
   * package 0x7f, type 0x06 and entry 0x0000. As a Java int it is 2131099648, which is positive
   * because the top byte 0x7f is below 0x80, so a check such as id > 0 holds for every field here.
   */
  public static int abc_background_cache_hint_selector_material_dark = 0x7f060000;
  /**
   * The dark and light variants sit on neighbouring ids, 0x7f060000 and 0x7f060001, only because
   * their names sort next to each other. Code that needs the other variant should name its field
   * rather than add or subtract 1, because the sort order fixes that gap, not any pairing rule,
   * and further down the gap between a pair is larger than one.
   */
  public static int abc_background_cache_hint_selector_material_light = 0x7f060001;
  public static int abc_btn_colored_borderless_text_material = 0x7f060002;
  public static int abc_btn_colored_text_material = 0x7f060003;
  public static int abc_color_highlight_material = 0x7f060004;
  /**
   * The fields are static but not final, so they are not compile-time constants. The compiler does
   * not copy their values into callers; each use reads the field at run time, and none of them can
   * serve as a switch case label. An assignment from any code changes what every later read of
   * that field sees.
   */
  public static int abc_decor_view_status_guard = 0x7f060005;
  public static int abc_decor_view_status_guard_light = 0x7f060006;
  public static int abc_hint_foreground_material_dark = 0x7f060007;
  public static int abc_hint_foreground_material_light = 0x7f060008;
  /**
   * Resources.getColor and ContextCompat.getColor throw Resources.NotFoundException for an id that
   * the loaded table lacks. A field value therefore only works with the resources it was built
   * against, and a hard-coded copy of the number elsewhere can break without warning.
   */
  public static int abc_primary_text_disable_only_material_dark = 0x7f060009;
  public static int abc_primary_text_disable_only_material_light = 0x7f06000a;
  public static int abc_primary_text_material_dark = 0x7f06000b;
  public static int abc_primary_text_material_light = 0x7f06000c;
  /**
   * A name that is a prefix of longer names sorts ahead of them. abc_search_url_text takes
   * 0x7f06000d, and the _normal, _pressed and _selected names after it take 0x7f06000e through
   * 0x7f060010, in the alphabetical order of their suffixes.
   */
  public static int abc_search_url_text = 0x7f06000d;
  public static int abc_search_url_text_normal = 0x7f06000e;
  public static int abc_search_url_text_pressed = 0x7f06000f;
  public static int abc_search_url_text_selected = 0x7f060010;
  public static int abc_secondary_text_material_dark = 0x7f060011;
  public static int abc_secondary_text_material_light = 0x7f060012;
  /**
   * These tint names run through five consecutive ids, from 0x7f060013 to 0x7f060018. Their entry
   * indices are 19 to 24 in decimal, and none of them is 0, the id that Android lookups treat as
   * meaning no resource.
   */
  public static int abc_tint_btn_checkable = 0x7f060013;
  public static int abc_tint_default = 0x7f060014;
  public static int abc_tint_edittext = 0x7f060015;
  public static int abc_tint_seek_thumb = 0x7f060016;
  public static int abc_tint_spinner = 0x7f060017;
  public static int abc_tint_switch_track = 0x7f060018;
  /**
   * This pair ends the first unbroken run. The run starts at 0x7f060000 and stops here at
   * 0x7f06001a, which makes 27 fields from the top of the class, each one higher than the last by
   * exactly one.
   */
  public static int accent_material_dark = 0x7f060019;
  public static int accent_material_light = 0x7f06001a;
  /**
   * The values jump here from 0x7f06001a to 0x7f06001e, so the three indices 0x1b to 0x1d have no
   * field in this class. The row position in this listing therefore does not equal the entry
   * index, and a lookup must use the field itself, not a count of rows.
   */
  public static int androidx_core_ripple_material_light = 0x7f06001e;
  public static int androidx_core_secondary_text_default_material_light = 0x7f06001f;
  /**
   * Another jump, from 0x7f06001f to 0x7f06002e, skips fourteen indices. The four background names
   * that follow are again consecutive, 0x7f06002e to 0x7f060031, so each dark/light pair here
   * differs by one.
   */
  public static int background_floating_material_dark = 0x7f06002e;
  public static int background_floating_material_light = 0x7f06002f;
  public static int background_material_dark = 0x7f060030;
  public static int background_material_light = 0x7f060031;
  /**
   * The run restarts at 0x7f060062 after 0x7f060031. The six bright_foreground names that follow
   * take 0x62 through 0x67 in name order: disabled before inverse, and inverse before the plain
   * name, because 'd' and 'i' sort ahead of '_m'.
   */
  public static int bright_foreground_disabled_material_dark = 0x7f060062;
  public static int bright_foreground_disabled_material_light = 0x7f060063;
  public static int bright_foreground_inverse_material_dark = 0x7f060064;
  public static int bright_foreground_inverse_material_light = 0x7f060065;
  public static int bright_foreground_material_dark = 0x7f060066;
  public static int bright_foreground_material_light = 0x7f060067;
  public static int button_material_dark = 0x7f060070;
  public static int button_material_light = 0x7f060071;
  /**
   * The entry index now needs more than one byte: 0x7f060102 carries entry 0x0102, which is 258 in
   * decimal. The type byte stays 0x06, so adding to the low 16 bits moves only the entry and
   * leaves the package and type intact.
   */
  public static int dim_foreground_disabled_material_dark = 0x7f060102;
  public static int dim_foreground_disabled_material_light = 0x7f060103;
  public static int dim_foreground_material_dark = 0x7f060104;
  public static int dim_foreground_material_light = 0x7f060105;
  public static int error_color_material_dark = 0x7f060114;
  public static int error_color_material_light = 0x7f060115;
  /**
   * foreground_material_dark and foreground_material_light sit at 0x7f060118 and 0x7f060119, right
   * after error_color at 0x114 and 0x115. The three-index gap between them is another place where
   * counting rows would give a wrong id.
   */
  public static int foreground_material_dark = 0x7f060118;
  public static int foreground_material_light = 0x7f060119;
  public static int highlighted_text_material_dark = 0x7f060125;
  public static int highlighted_text_material_light = 0x7f060126;
  /**
   * The material_ names sort by their text, so the numeric parts order as strings. blue_grey_800,
   * 900 and 950 come before deep_teal, and deep_teal comes before grey, giving 0x7f060143 through
   * 0x7f060147.
   */
  public static int material_blue_grey_800 = 0x7f060143;
  public static int material_blue_grey_900 = 0x7f060144;
  public static int material_blue_grey_950 = 0x7f060145;
  public static int material_deep_teal_200 = 0x7f060146;
  public static int material_deep_teal_500 = 0x7f060147;
  public static int material_grey_100 = 0x7f060148;
  public static int material_grey_300 = 0x7f060149;
  /**
   * String order puts material_grey_50 at 0x7f06014a, after grey_300 at 0x7f060149 and before
   * grey_600 at 0x7f06014b, because '5' sorts after '3' and before '6'. Code that walks these ids
   * in numeric shade order must list the fields explicitly rather than step through a range.
   */
  public static int material_grey_50 = 0x7f06014a;
  public static int material_grey_600 = 0x7f06014b;
  public static int material_grey_800 = 0x7f06014c;
  public static int material_grey_850 = 0x7f06014d;
  public static int material_grey_900 = 0x7f06014e;
  /**
   * The jump from 0x7f06014e to 0x7f060236 moves the entry index from 334 to 566. This lunar text
   * color stands alone, and the next field resumes at 0x7f06023b.
   */
  public static int miuix_appcompat_date_picker_lunar_text_color = 0x7f060236;
  /**
   * Here the dark variant follows a base name that has no light suffix. highlight_color is
   * 0x7f06023b and highlight_color_dark is 0x7f06023c, because the plain name is a prefix of the
   * longer one and so sorts first. The hint_color pair below follows the same pattern at 0x23d and
   * 0x23e.
   */
  public static int miuix_appcompat_default_number_picker_highlight_color = 0x7f06023b;
  public static int miuix_appcompat_default_number_picker_highlight_color_dark = 0x7f06023c;
  public static int miuix_appcompat_default_number_picker_hint_color = 0x7f06023d;
  public static int miuix_appcompat_default_number_picker_hint_color_dark = 0x7f06023e;
  /**
   * After a jump from 0x7f06023e to 0x7f060393, the four number_picker names pair base and _dark
   * in the same way: highlight_region_bg_color at 0x393 and 0x394, label_color at 0x395 and 0x396.
   */
  public static int miuix_appcompat_number_picker_highlight_region_bg_color = 0x7f060393;
  public static int miuix_appcompat_number_picker_highlight_region_bg_color_dark = 0x7f060394;
  public static int miuix_appcompat_number_picker_label_color = 0x7f060395;
  public static int miuix_appcompat_number_picker_label_color_dark = 0x7f060396;
  /**
   * A long unbroken run starts here at 0x7f06041a and ends at miuix_color_yellow_solid_90,
   * 0x7f0605c0. The difference 0x5c0 - 0x41a = 0x1a6 = 422 means 423 fields with no index skipped,
   * each one above the previous by one.
   */
  public static int miuix_color_apricotorange_dark_level1 = 0x7f06041a;
  public static int miuix_color_apricotorange_dark_level2 = 0x7f06041b;
  public static int miuix_color_apricotorange_light_level1 = 0x7f06041c;
  public static int miuix_color_apricotorange_light_level2 = 0x7f06041d;
  public static int miuix_color_black_level1 = 0x7f06041e;
  /**
   * level10 falls between level1 and level1_1 because '0' (0x30) sorts before '_' (0x5f). That
   * gives level1 0x7f06041e, level10 0x7f06041f and level1_1 0x7f060420, so the ids do not follow
   * the numeric level.
   */
  public static int miuix_color_black_level10 = 0x7f06041f;
  public static int miuix_color_black_level1_1 = 0x7f060420;
  public static int miuix_color_black_level2 = 0x7f060421;
  public static int miuix_color_black_level3 = 0x7f060422;
  public static int miuix_color_black_level3_1 = 0x7f060423;
  public static int miuix_color_black_level4 = 0x7f060424;
  public static int miuix_color_black_level4_1 = 0x7f060425;
  public static int miuix_color_black_level5 = 0x7f060426;
  public static int miuix_color_black_level6 = 0x7f060427;
  public static int miuix_color_black_level6_1 = 0x7f060428;
  public static int miuix_color_black_level6_2 = 0x7f060429;
  public static int miuix_color_black_level7 = 0x7f06042a;
  public static int miuix_color_black_level8 = 0x7f06042b;
  public static int miuix_color_black_level9 = 0x7f06042c;
  /**
   * The solid_ suffixes also sort as text: solid_10 is 0x7f06042d, solid_100 is 0x7f06042e, and
   * solid_20 is 0x7f06042f. The black set holds 13 names, including 45, 65 and 75, and that set
   * differs from the white set further down, so a step present for one color cannot be assumed for
   * another.
   */
  public static int miuix_color_black_solid_10 = 0x7f06042d;
  public static int miuix_color_black_solid_100 = 0x7f06042e;
  public static int miuix_color_black_solid_20 = 0x7f06042f;
  public static int miuix_color_black_solid_30 = 0x7f060430;
  public static int miuix_color_black_solid_40 = 0x7f060431;
  public static int miuix_color_black_solid_45 = 0x7f060432;
  public static int miuix_color_black_solid_50 = 0x7f060433;
  public static int miuix_color_black_solid_60 = 0x7f060434;
  public static int miuix_color_black_solid_65 = 0x7f060435;
  public static int miuix_color_black_solid_70 = 0x7f060436;
  public static int miuix_color_black_solid_75 = 0x7f060437;
  public static int miuix_color_black_solid_80 = 0x7f060438;
  public static int miuix_color_black_solid_90 = 0x7f060439;
  /**
   * Each of the nine colors blue, deep_orange, deep_red, green, grey, orange, purple, red and
   * yellow has the same 28-name block: dark and light, each with level1 to level3, four primary
   * and four secondary states, and solid_level1 to solid_level3. For blue the block spans
   * 0x7f06043a to 0x7f060455, which is 0x1b + 1 = 28 ids.
   */
  public static int miuix_color_blue_dark_level1 = 0x7f06043a;
  public static int miuix_color_blue_dark_level2 = 0x7f06043b;
  public static int miuix_color_blue_dark_level3 = 0x7f06043c;
  /**
   * The four state suffixes sort as default, disable, hover, pressed, since 'e' comes before 'i'
   * in the second letter. Within each primary or secondary group they therefore take four
   * consecutive ids in that fixed order, here 0x7f06043d to 0x7f060440.
   */
  public static int miuix_color_blue_dark_primary_default = 0x7f06043d;
  public static int miuix_color_blue_dark_primary_disable = 0x7f06043e;
  public static int miuix_color_blue_dark_primary_hover = 0x7f06043f;
  public static int miuix_color_blue_dark_primary_pressed = 0x7f060440;
  public static int miuix_color_blue_dark_secondary_default = 0x7f060441;
  public static int miuix_color_blue_dark_secondary_disable = 0x7f060442;
  public static int miuix_color_blue_dark_secondary_hover = 0x7f060443;
  public static int miuix_color_blue_dark_secondary_pressed = 0x7f060444;
  /**
   * solid_level names sort after secondary ones, so they close each dark half and each light half
   * of a color block. For blue dark they are 0x7f060445 to 0x7f060447, and blue light starts right
   * after at 0x7f060448.
   */
  public static int miuix_color_blue_dark_solid_level1 = 0x7f060445;
  public static int miuix_color_blue_dark_solid_level2 = 0x7f060446;
  public static int miuix_color_blue_dark_solid_level3 = 0x7f060447;
  /**
   * The light half of a block begins 14 ids after the dark half, since each half holds 3 + 4 + 4 +
   * 3 = 14 names. Blue dark level1 is 0x7f06043a and blue light level1 is 0x7f060448, and 0x448 -
   * 0x43a = 14.
   */
  public static int miuix_color_blue_light_level1 = 0x7f060448;
  public static int miuix_color_blue_light_level2 = 0x7f060449;
  public static int miuix_color_blue_light_level3 = 0x7f06044a;
  public static int miuix_color_blue_light_primary_default = 0x7f06044b;
  public static int miuix_color_blue_light_primary_disable = 0x7f06044c;
  public static int miuix_color_blue_light_primary_hover = 0x7f06044d;
  public static int miuix_color_blue_light_primary_pressed = 0x7f06044e;
  public static int miuix_color_blue_light_secondary_default = 0x7f06044f;
  public static int miuix_color_blue_light_secondary_disable = 0x7f060450;
  public static int miuix_color_blue_light_secondary_hover = 0x7f060451;
  public static int miuix_color_blue_light_secondary_pressed = 0x7f060452;
  public static int miuix_color_blue_light_solid_level1 = 0x7f060453;
  public static int miuix_color_blue_light_solid_level2 = 0x7f060454;
  public static int miuix_color_blue_light_solid_level3 = 0x7f060455;
  /**
   * The ten blue solid_ names come right after the 28-name block, sorted as text: 10, 100, 20 and
   * so on up to 90, giving 0x7f060456 to 0x7f06045f.
   */
  public static int miuix_color_blue_solid_10 = 0x7f060456;
  public static int miuix_color_blue_solid_100 = 0x7f060457;
  public static int miuix_color_blue_solid_20 = 0x7f060458;
  public static int miuix_color_blue_solid_30 = 0x7f060459;
  public static int miuix_color_blue_solid_40 = 0x7f06045a;
  public static int miuix_color_blue_solid_50 = 0x7f06045b;
  public static int miuix_color_blue_solid_60 = 0x7f06045c;
  public static int miuix_color_blue_solid_70 = 0x7f06045d;
  public static int miuix_color_blue_solid_80 = 0x7f06045e;
  public static int miuix_color_blue_solid_90 = 0x7f06045f;
  /**
   * Some colors have only a dark and a light level1 name. Chartreuse takes just 0x7f060460 and
   * 0x7f060461, and cyan follows at 0x462 and 0x463, so not every color offers every level or
   * state.
   */
  public static int miuix_color_chartreuse_dark_level1 = 0x7f060460;
  public static int miuix_color_chartreuse_light_level1 = 0x7f060461;
  public static int miuix_color_cyan_dark_level1 = 0x7f060462;
  public static int miuix_color_cyan_light_level1 = 0x7f060463;
  /**
   * The dark mask names sit between cyan and deep_orange because "dark" sorts after "cyan" and
   * before "deep". That puts hovered at 0x7f060464 and pressed at 0x7f060465, inside the color run
   * rather than with the light masks.
   */
  public static int miuix_color_dark_hovered_mask = 0x7f060464;
  public static int miuix_color_dark_pressed_mask = 0x7f060465;
  /**
   * deep_orange starts its 28-name block at 0x7f060466. Because '_' (0x5f) sorts before 'r',
   * deep_orange_ comes before deep_red_, which starts at 0x7f060482, exactly 28 ids later.
   */
  public static int miuix_color_deep_orange_dark_level1 = 0x7f060466;
  public static int miuix_color_deep_orange_dark_level2 = 0x7f060467;
  public static int miuix_color_deep_orange_dark_level3 = 0x7f060468;
  public static int miuix_color_deep_orange_dark_primary_default = 0x7f060469;
  public static int miuix_color_deep_orange_dark_primary_disable = 0x7f06046a;
  public static int miuix_color_deep_orange_dark_primary_hover = 0x7f06046b;
  public static int miuix_color_deep_orange_dark_primary_pressed = 0x7f06046c;
  public static int miuix_color_deep_orange_dark_secondary_default = 0x7f06046d;
  public static int miuix_color_deep_orange_dark_secondary_disable = 0x7f06046e;
  public static int miuix_color_deep_orange_dark_secondary_hover = 0x7f06046f;
  public static int miuix_color_deep_orange_dark_secondary_pressed = 0x7f060470;
  public static int miuix_color_deep_orange_dark_solid_level1 = 0x7f060471;
  public static int miuix_color_deep_orange_dark_solid_level2 = 0x7f060472;
  public static int miuix_color_deep_orange_dark_solid_level3 = 0x7f060473;
  public static int miuix_color_deep_orange_light_level1 = 0x7f060474;
  public static int miuix_color_deep_orange_light_level2 = 0x7f060475;
  public static int miuix_color_deep_orange_light_level3 = 0x7f060476;
  public static int miuix_color_deep_orange_light_primary_default = 0x7f060477;
  public static int miuix_color_deep_orange_light_primary_disable = 0x7f060478;
  public static int miuix_color_deep_orange_light_primary_hover = 0x7f060479;
  public static int miuix_color_deep_orange_light_primary_pressed = 0x7f06047a;
  public static int miuix_color_deep_orange_light_secondary_default = 0x7f06047b;
  public static int miuix_color_deep_orange_light_secondary_disable = 0x7f06047c;
  public static int miuix_color_deep_orange_light_secondary_hover = 0x7f06047d;
  public static int miuix_color_deep_orange_light_secondary_pressed = 0x7f06047e;
  public static int miuix_color_deep_orange_light_solid_level1 = 0x7f06047f;
  public static int miuix_color_deep_orange_light_solid_level2 = 0x7f060480;
  public static int miuix_color_deep_orange_light_solid_level3 = 0x7f060481;
  public static int miuix_color_deep_red_dark_level1 = 0x7f060482;
  public static int miuix_color_deep_red_dark_level2 = 0x7f060483;
  public static int miuix_color_deep_red_dark_level3 = 0x7f060484;
  public static int miuix_color_deep_red_dark_primary_default = 0x7f060485;
  public static int miuix_color_deep_red_dark_primary_disable = 0x7f060486;
  public static int miuix_color_deep_red_dark_primary_hover = 0x7f060487;
  public static int miuix_color_deep_red_dark_primary_pressed = 0x7f060488;
  public static int miuix_color_deep_red_dark_secondary_default = 0x7f060489;
  public static int miuix_color_deep_red_dark_secondary_disable = 0x7f06048a;
  public static int miuix_color_deep_red_dark_secondary_hover = 0x7f06048b;
  public static int miuix_color_deep_red_dark_secondary_pressed = 0x7f06048c;
  public static int miuix_color_deep_red_dark_solid_level1 = 0x7f06048d;
  public static int miuix_color_deep_red_dark_solid_level2 = 0x7f06048e;
  public static int miuix_color_deep_red_dark_solid_level3 = 0x7f06048f;
  public static int miuix_color_deep_red_light_level1 = 0x7f060490;
  public static int miuix_color_deep_red_light_level2 = 0x7f060491;
  public static int miuix_color_deep_red_light_level3 = 0x7f060492;
  public static int miuix_color_deep_red_light_primary_default = 0x7f060493;
  public static int miuix_color_deep_red_light_primary_disable = 0x7f060494;
  public static int miuix_color_deep_red_light_primary_hover = 0x7f060495;
  public static int miuix_color_deep_red_light_primary_pressed = 0x7f060496;
  public static int miuix_color_deep_red_light_secondary_default = 0x7f060497;
  public static int miuix_color_deep_red_light_secondary_disable = 0x7f060498;
  public static int miuix_color_deep_red_light_secondary_hover = 0x7f060499;
  public static int miuix_color_deep_red_light_secondary_pressed = 0x7f06049a;
  public static int miuix_color_deep_red_light_solid_level1 = 0x7f06049b;
  public static int miuix_color_deep_red_light_solid_level2 = 0x7f06049c;
  public static int miuix_color_deep_red_light_solid_level3 = 0x7f06049d;
  /**
   * The deeporange spelling, with no underscore, sorts after both deep_ blocks because 'o' (0x6f)
   * comes after '_' (0x5f). Its ten solid_ names therefore sit at 0x7f06049e to 0x7f0604a7, apart
   * from the deep_orange block above.
   */
  public static int miuix_color_deeporange_solid_10 = 0x7f06049e;
  public static int miuix_color_deeporange_solid_100 = 0x7f06049f;
  public static int miuix_color_deeporange_solid_20 = 0x7f0604a0;
  public static int miuix_color_deeporange_solid_30 = 0x7f0604a1;
  public static int miuix_color_deeporange_solid_40 = 0x7f0604a2;
  public static int miuix_color_deeporange_solid_50 = 0x7f0604a3;
  public static int miuix_color_deeporange_solid_60 = 0x7f0604a4;
  public static int miuix_color_deeporange_solid_70 = 0x7f0604a5;
  public static int miuix_color_deeporange_solid_80 = 0x7f0604a6;
  public static int miuix_color_deeporange_solid_90 = 0x7f0604a7;
  /**
   * The fg_common_state dark and light names take 0x7f0604a8 and 0x7f0604a9 between the deeporange
   * and green names, as "fg" sorts between "deeporange" and "green".
   */
  public static int miuix_color_fg_common_state_dark = 0x7f0604a8;
  public static int miuix_color_fg_common_state_light = 0x7f0604a9;
  public static int miuix_color_green_dark_level1 = 0x7f0604aa;
  public static int miuix_color_green_dark_level2 = 0x7f0604ab;
  public static int miuix_color_green_dark_level3 = 0x7f0604ac;
  public static int miuix_color_green_dark_primary_default = 0x7f0604ad;
  public static int miuix_color_green_dark_primary_disable = 0x7f0604ae;
  public static int miuix_color_green_dark_primary_hover = 0x7f0604af;
  public static int miuix_color_green_dark_primary_pressed = 0x7f0604b0;
  public static int miuix_color_green_dark_secondary_default = 0x7f0604b1;
  public static int miuix_color_green_dark_secondary_disable = 0x7f0604b2;
  public static int miuix_color_green_dark_secondary_hover = 0x7f0604b3;
  public static int miuix_color_green_dark_secondary_pressed = 0x7f0604b4;
  public static int miuix_color_green_dark_solid_level1 = 0x7f0604b5;
  public static int miuix_color_green_dark_solid_level2 = 0x7f0604b6;
  public static int miuix_color_green_dark_solid_level3 = 0x7f0604b7;
  public static int miuix_color_green_light_level1 = 0x7f0604b8;
  public static int miuix_color_green_light_level2 = 0x7f0604b9;
  public static int miuix_color_green_light_level3 = 0x7f0604ba;
  public static int miuix_color_green_light_primary_default = 0x7f0604bb;
  public static int miuix_color_green_light_primary_disable = 0x7f0604bc;
  public static int miuix_color_green_light_primary_hover = 0x7f0604bd;
  public static int miuix_color_green_light_primary_pressed = 0x7f0604be;
  public static int miuix_color_green_light_secondary_default = 0x7f0604bf;
  public static int miuix_color_green_light_secondary_disable = 0x7f0604c0;
  public static int miuix_color_green_light_secondary_hover = 0x7f0604c1;
  public static int miuix_color_green_light_secondary_pressed = 0x7f0604c2;
  public static int miuix_color_green_light_solid_level1 = 0x7f0604c3;
  public static int miuix_color_green_light_solid_level2 = 0x7f0604c4;
  public static int miuix_color_green_light_solid_level3 = 0x7f0604c5;
  public static int miuix_color_green_solid_10 = 0x7f0604c6;
  public static int miuix_color_green_solid_100 = 0x7f0604c7;
  public static int miuix_color_green_solid_20 = 0x7f0604c8;
  public static int miuix_color_green_solid_30 = 0x7f0604c9;
  public static int miuix_color_green_solid_40 = 0x7f0604ca;
  public static int miuix_color_green_solid_50 = 0x7f0604cb;
  public static int miuix_color_green_solid_60 = 0x7f0604cc;
  public static int miuix_color_green_solid_70 = 0x7f0604cd;
  public static int miuix_color_green_solid_80 = 0x7f0604ce;
  public static int miuix_color_green_solid_90 = 0x7f0604cf;
  /**
   * The grey block uses the same 28-name layout, from 0x7f0604d0 to 0x7f0604eb. Its ten solid_
   * names follow at 0x7f0604ec to 0x7f0604f5.
   */
  public static int miuix_color_grey_dark_level1 = 0x7f0604d0;
  public static int miuix_color_grey_dark_level2 = 0x7f0604d1;
  public static int miuix_color_grey_dark_level3 = 0x7f0604d2;
  public static int miuix_color_grey_dark_primary_default = 0x7f0604d3;
  public static int miuix_color_grey_dark_primary_disable = 0x7f0604d4;
  public static int miuix_color_grey_dark_primary_hover = 0x7f0604d5;
  public static int miuix_color_grey_dark_primary_pressed = 0x7f0604d6;
  public static int miuix_color_grey_dark_secondary_default = 0x7f0604d7;
  public static int miuix_color_grey_dark_secondary_disable = 0x7f0604d8;
  public static int miuix_color_grey_dark_secondary_hover = 0x7f0604d9;
  public static int miuix_color_grey_dark_secondary_pressed = 0x7f0604da;
  public static int miuix_color_grey_dark_solid_level1 = 0x7f0604db;
  public static int miuix_color_grey_dark_solid_level2 = 0x7f0604dc;
  public static int miuix_color_grey_dark_solid_level3 = 0x7f0604dd;
  public static int miuix_color_grey_light_level1 = 0x7f0604de;
  public static int miuix_color_grey_light_level2 = 0x7f0604df;
  public static int miuix_color_grey_light_level3 = 0x7f0604e0;
  public static int miuix_color_grey_light_primary_default = 0x7f0604e1;
  public static int miuix_color_grey_light_primary_disable = 0x7f0604e2;
  public static int miuix_color_grey_light_primary_hover = 0x7f0604e3;
  public static int miuix_color_grey_light_primary_pressed = 0x7f0604e4;
  public static int miuix_color_grey_light_secondary_default = 0x7f0604e5;
  public static int miuix_color_grey_light_secondary_disable = 0x7f0604e6;
  public static int miuix_color_grey_light_secondary_hover = 0x7f0604e7;
  public static int miuix_color_grey_light_secondary_pressed = 0x7f0604e8;
  public static int miuix_color_grey_light_solid_level1 = 0x7f0604e9;
  public static int miuix_color_grey_light_solid_level2 = 0x7f0604ea;
  public static int miuix_color_grey_light_solid_level3 = 0x7f0604eb;
  public static int miuix_color_grey_solid_10 = 0x7f0604ec;
  public static int miuix_color_grey_solid_100 = 0x7f0604ed;
  public static int miuix_color_grey_solid_20 = 0x7f0604ee;
  public static int miuix_color_grey_solid_30 = 0x7f0604ef;
  public static int miuix_color_grey_solid_40 = 0x7f0604f0;
  public static int miuix_color_grey_solid_50 = 0x7f0604f1;
  public static int miuix_color_grey_solid_60 = 0x7f0604f2;
  public static int miuix_color_grey_solid_70 = 0x7f0604f3;
  public static int miuix_color_grey_solid_80 = 0x7f0604f4;
  public static int miuix_color_grey_solid_90 = 0x7f0604f5;
  public static int miuix_color_lemonyellow_dark_level1 = 0x7f0604f6;
  public static int miuix_color_lemonyellow_light_level1 = 0x7f0604f7;
  /**
   * The light mask pair sits at 0x7f0604f8 and 0x7f0604f9, far from the dark mask pair at 0x464
   * and 0x465, because "light" sorts after "lemonyellow". A matching dark or light id cannot be
   * reached by a fixed offset.
   */
  public static int miuix_color_light_hovered_mask = 0x7f0604f8;
  public static int miuix_color_light_pressed_mask = 0x7f0604f9;
  public static int miuix_color_magenta_dark_level1 = 0x7f0604fa;
  public static int miuix_color_magenta_light_level1 = 0x7f0604fb;
  public static int miuix_color_orange_dark_level1 = 0x7f0604fc;
  public static int miuix_color_orange_dark_level2 = 0x7f0604fd;
  public static int miuix_color_orange_dark_level3 = 0x7f0604fe;
  public static int miuix_color_orange_dark_primary_default = 0x7f0604ff;
  public static int miuix_color_orange_dark_primary_disable = 0x7f060500;
  public static int miuix_color_orange_dark_primary_hover = 0x7f060501;
  public static int miuix_color_orange_dark_primary_pressed = 0x7f060502;
  public static int miuix_color_orange_dark_secondary_default = 0x7f060503;
  public static int miuix_color_orange_dark_secondary_disable = 0x7f060504;
  public static int miuix_color_orange_dark_secondary_hover = 0x7f060505;
  public static int miuix_color_orange_dark_secondary_pressed = 0x7f060506;
  public static int miuix_color_orange_dark_solid_level1 = 0x7f060507;
  public static int miuix_color_orange_dark_solid_level2 = 0x7f060508;
  public static int miuix_color_orange_dark_solid_level3 = 0x7f060509;
  public static int miuix_color_orange_light_level1 = 0x7f06050a;
  public static int miuix_color_orange_light_level2 = 0x7f06050b;
  public static int miuix_color_orange_light_level3 = 0x7f06050c;
  public static int miuix_color_orange_light_primary_default = 0x7f06050d;
  public static int miuix_color_orange_light_primary_disable = 0x7f06050e;
  public static int miuix_color_orange_light_primary_hover = 0x7f06050f;
  public static int miuix_color_orange_light_primary_pressed = 0x7f060510;
  public static int miuix_color_orange_light_secondary_default = 0x7f060511;
  public static int miuix_color_orange_light_secondary_disable = 0x7f060512;
  public static int miuix_color_orange_light_secondary_hover = 0x7f060513;
  public static int miuix_color_orange_light_secondary_pressed = 0x7f060514;
  public static int miuix_color_orange_light_solid_level1 = 0x7f060515;
  public static int miuix_color_orange_light_solid_level2 = 0x7f060516;
  public static int miuix_color_orange_light_solid_level3 = 0x7f060517;
  public static int miuix_color_orange_solid_10 = 0x7f060518;
  public static int miuix_color_orange_solid_100 = 0x7f060519;
  public static int miuix_color_orange_solid_20 = 0x7f06051a;
  public static int miuix_color_orange_solid_30 = 0x7f06051b;
  public static int miuix_color_orange_solid_40 = 0x7f06051c;
  public static int miuix_color_orange_solid_50 = 0x7f06051d;
  public static int miuix_color_orange_solid_60 = 0x7f06051e;
  public static int miuix_color_orange_solid_70 = 0x7f06051f;
  public static int miuix_color_orange_solid_80 = 0x7f060520;
  public static int miuix_color_orange_solid_90 = 0x7f060521;
  /**
   * The pure_black and pure_white names are adjacent, 0x7f060522 and 0x7f060523, and they are
   * placed between the orange solid_ names and purple by sort order alone.
   */
  public static int miuix_color_pure_black = 0x7f060522;
  public static int miuix_color_pure_white = 0x7f060523;
  public static int miuix_color_purple_dark_level1 = 0x7f060524;
  public static int miuix_color_purple_dark_level2 = 0x7f060525;
  public static int miuix_color_purple_dark_level3 = 0x7f060526;
  public static int miuix_color_purple_dark_primary_default = 0x7f060527;
  public static int miuix_color_purple_dark_primary_disable = 0x7f060528;
  public static int miuix_color_purple_dark_primary_hover = 0x7f060529;
  public static int miuix_color_purple_dark_primary_pressed = 0x7f06052a;
  public static int miuix_color_purple_dark_secondary_default = 0x7f06052b;
  public static int miuix_color_purple_dark_secondary_disable = 0x7f06052c;
  public static int miuix_color_purple_dark_secondary_hover = 0x7f06052d;
  public static int miuix_color_purple_dark_secondary_pressed = 0x7f06052e;
  public static int miuix_color_purple_dark_solid_level1 = 0x7f06052f;
  public static int miuix_color_purple_dark_solid_level2 = 0x7f060530;
  public static int miuix_color_purple_dark_solid_level3 = 0x7f060531;
  public static int miuix_color_purple_light_level1 = 0x7f060532;
  public static int miuix_color_purple_light_level2 = 0x7f060533;
  public static int miuix_color_purple_light_level3 = 0x7f060534;
  public static int miuix_color_purple_light_primary_default = 0x7f060535;
  public static int miuix_color_purple_light_primary_disable = 0x7f060536;
  public static int miuix_color_purple_light_primary_hover = 0x7f060537;
  public static int miuix_color_purple_light_primary_pressed = 0x7f060538;
  public static int miuix_color_purple_light_secondary_default = 0x7f060539;
  public static int miuix_color_purple_light_secondary_disable = 0x7f06053a;
  public static int miuix_color_purple_light_secondary_hover = 0x7f06053b;
  public static int miuix_color_purple_light_secondary_pressed = 0x7f06053c;
  public static int miuix_color_purple_light_solid_level1 = 0x7f06053d;
  public static int miuix_color_purple_light_solid_level2 = 0x7f06053e;
  public static int miuix_color_purple_light_solid_level3 = 0x7f06053f;
  public static int miuix_color_purple_solid_10 = 0x7f060540;
  public static int miuix_color_purple_solid_100 = 0x7f060541;
  public static int miuix_color_purple_solid_20 = 0x7f060542;
  public static int miuix_color_purple_solid_30 = 0x7f060543;
  public static int miuix_color_purple_solid_40 = 0x7f060544;
  public static int miuix_color_purple_solid_50 = 0x7f060545;
  public static int miuix_color_purple_solid_60 = 0x7f060546;
  public static int miuix_color_purple_solid_70 = 0x7f060547;
  public static int miuix_color_purple_solid_80 = 0x7f060548;
  public static int miuix_color_purple_solid_90 = 0x7f060549;
  /**
   * The red block starts at 0x7f06054a and runs 28 ids to 0x7f060565. The red solid_ names follow
   * at 0x7f060566 to 0x7f06056f, so the layout is the same as for the other colors that have full
   * blocks.
   */
  public static int miuix_color_red_dark_level1 = 0x7f06054a;
  public static int miuix_color_red_dark_level2 = 0x7f06054b;
  public static int miuix_color_red_dark_level3 = 0x7f06054c;
  public static int miuix_color_red_dark_primary_default = 0x7f06054d;
  public static int miuix_color_red_dark_primary_disable = 0x7f06054e;
  public static int miuix_color_red_dark_primary_hover = 0x7f06054f;
  public static int miuix_color_red_dark_primary_pressed = 0x7f060550;
  public static int miuix_color_red_dark_secondary_default = 0x7f060551;
  public static int miuix_color_red_dark_secondary_disable = 0x7f060552;
  public static int miuix_color_red_dark_secondary_hover = 0x7f060553;
  public static int miuix_color_red_dark_secondary_pressed = 0x7f060554;
  public static int miuix_color_red_dark_solid_level1 = 0x7f060555;
  public static int miuix_color_red_dark_solid_level2 = 0x7f060556;
  public static int miuix_color_red_dark_solid_level3 = 0x7f060557;
  public static int miuix_color_red_light_level1 = 0x7f060558;
  public static int miuix_color_red_light_level2 = 0x7f060559;
  public static int miuix_color_red_light_level3 = 0x7f06055a;
  public static int miuix_color_red_light_primary_default = 0x7f06055b;
  public static int miuix_color_red_light_primary_disable = 0x7f06055c;
  public static int miuix_color_red_light_primary_hover = 0x7f06055d;
  public static int miuix_color_red_light_primary_pressed = 0x7f06055e;
  public static int miuix_color_red_light_secondary_default = 0x7f06055f;
  public static int miuix_color_red_light_secondary_disable = 0x7f060560;
  public static int miuix_color_red_light_secondary_hover = 0x7f060561;
  public static int miuix_color_red_light_secondary_pressed = 0x7f060562;
  public static int miuix_color_red_light_solid_level1 = 0x7f060563;
  public static int miuix_color_red_light_solid_level2 = 0x7f060564;
  public static int miuix_color_red_light_solid_level3 = 0x7f060565;
  public static int miuix_color_red_solid_10 = 0x7f060566;
  public static int miuix_color_red_solid_100 = 0x7f060567;
  public static int miuix_color_red_solid_20 = 0x7f060568;
  public static int miuix_color_red_solid_30 = 0x7f060569;
  public static int miuix_color_red_solid_40 = 0x7f06056a;
  public static int miuix_color_red_solid_50 = 0x7f06056b;
  public static int miuix_color_red_solid_60 = 0x7f06056c;
  public static int miuix_color_red_solid_70 = 0x7f06056d;
  public static int miuix_color_red_solid_80 = 0x7f06056e;
  public static int miuix_color_red_solid_90 = 0x7f06056f;
  public static int miuix_color_skyblue_dark_level1 = 0x7f060570;
  public static int miuix_color_skyblue_light_level1 = 0x7f060571;
  /**
   * Teal has only the ten solid_ names and no dark or light levels or states, from 0x7f060572 to
   * 0x7f06057b. Code that builds a name from a color plus a state suffix would find no field for
   * teal.
   */
  public static int miuix_color_teal_solid_10 = 0x7f060572;
  public static int miuix_color_teal_solid_100 = 0x7f060573;
  public static int miuix_color_teal_solid_20 = 0x7f060574;
  public static int miuix_color_teal_solid_30 = 0x7f060575;
  public static int miuix_color_teal_solid_40 = 0x7f060576;
  public static int miuix_color_teal_solid_50 = 0x7f060577;
  public static int miuix_color_teal_solid_60 = 0x7f060578;
  public static int miuix_color_teal_solid_70 = 0x7f060579;
  public static int miuix_color_teal_solid_80 = 0x7f06057a;
  public static int miuix_color_teal_solid_90 = 0x7f06057b;
  /**
   * miuix_color_transparent is 0x7f06057c. The single-word name places it between the teal and
   * turquoise names.
   */
  public static int miuix_color_transparent = 0x7f06057c;
  public static int miuix_color_turquoise_dark_level1 = 0x7f06057d;
  public static int miuix_color_turquoise_light_level1 = 0x7f06057e;
  public static int miuix_color_violet_dark_level1 = 0x7f06057f;
  public static int miuix_color_violet_light_level1 = 0x7f060580;
  /**
   * The white levels include names the black levels lack, level3_2, level3_3 and level9_1, so the
   * two sets do not line up one to one. Text order puts level10 at 0x7f060582, between level1 at
   * 0x581 and level1_1 at 0x583.
   */
  public static int miuix_color_white_level1 = 0x7f060581;
  public static int miuix_color_white_level10 = 0x7f060582;
  public static int miuix_color_white_level1_1 = 0x7f060583;
  public static int miuix_color_white_level2 = 0x7f060584;
  public static int miuix_color_white_level3 = 0x7f060585;
  public static int miuix_color_white_level3_1 = 0x7f060586;
  public static int miuix_color_white_level3_2 = 0x7f060587;
  public static int miuix_color_white_level3_3 = 0x7f060588;
  public static int miuix_color_white_level4 = 0x7f060589;
  public static int miuix_color_white_level5 = 0x7f06058a;
  public static int miuix_color_white_level6 = 0x7f06058b;
  public static int miuix_color_white_level7 = 0x7f06058c;
  public static int miuix_color_white_level8 = 0x7f06058d;
  public static int miuix_color_white_level9 = 0x7f06058e;
  public static int miuix_color_white_level9_1 = 0x7f06058f;
  public static int miuix_color_white_solid_10 = 0x7f060590;
  public static int miuix_color_white_solid_100 = 0x7f060591;
  public static int miuix_color_white_solid_20 = 0x7f060592;
  /**
   * The white solid_ set holds 11 names with 25 but without 45, 65 or 75. It runs from 0x7f060590
   * to 0x7f06059a, so white and black solid ids at the same suffix are not a fixed distance apart.
   */
  public static int miuix_color_white_solid_25 = 0x7f060593;
  public static int miuix_color_white_solid_30 = 0x7f060594;
  public static int miuix_color_white_solid_40 = 0x7f060595;
  public static int miuix_color_white_solid_50 = 0x7f060596;
  public static int miuix_color_white_solid_60 = 0x7f060597;
  public static int miuix_color_white_solid_70 = 0x7f060598;
  public static int miuix_color_white_solid_80 = 0x7f060599;
  public static int miuix_color_white_solid_90 = 0x7f06059a;
  /**
   * Yellow's 28-name block runs 0x7f06059b to 0x7f0605b6, and its solid_ names end the long run at
   * 0x7f0605c0.
   */
  public static int miuix_color_yellow_dark_level1 = 0x7f06059b;
  public static int miuix_color_yellow_dark_level2 = 0x7f06059c;
  public static int miuix_color_yellow_dark_level3 = 0x7f06059d;
  public static int miuix_color_yellow_dark_primary_default = 0x7f06059e;
  public static int miuix_color_yellow_dark_primary_disable = 0x7f06059f;
  public static int miuix_color_yellow_dark_primary_hover = 0x7f0605a0;
  public static int miuix_color_yellow_dark_primary_pressed = 0x7f0605a1;
  public static int miuix_color_yellow_dark_secondary_default = 0x7f0605a2;
  public static int miuix_color_yellow_dark_secondary_disable = 0x7f0605a3;
  public static int miuix_color_yellow_dark_secondary_hover = 0x7f0605a4;
  public static int miuix_color_yellow_dark_secondary_pressed = 0x7f0605a5;
  public static int miuix_color_yellow_dark_solid_level1 = 0x7f0605a6;
  public static int miuix_color_yellow_dark_solid_level2 = 0x7f0605a7;
  public static int miuix_color_yellow_dark_solid_level3 = 0x7f0605a8;
  public static int miuix_color_yellow_light_level1 = 0x7f0605a9;
  public static int miuix_color_yellow_light_level2 = 0x7f0605aa;
  public static int miuix_color_yellow_light_level3 = 0x7f0605ab;
  public static int miuix_color_yellow_light_primary_default = 0x7f0605ac;
  public static int miuix_color_yellow_light_primary_disable = 0x7f0605ad;
  public static int miuix_color_yellow_light_primary_hover = 0x7f0605ae;
  public static int miuix_color_yellow_light_primary_pressed = 0x7f0605af;
  public static int miuix_color_yellow_light_secondary_default = 0x7f0605b0;
  public static int miuix_color_yellow_light_secondary_disable = 0x7f0605b1;
  public static int miuix_color_yellow_light_secondary_hover = 0x7f0605b2;
  public static int miuix_color_yellow_light_secondary_pressed = 0x7f0605b3;
  public static int miuix_color_yellow_light_solid_level1 = 0x7f0605b4;
  public static int miuix_color_yellow_light_solid_level2 = 0x7f0605b5;
  public static int miuix_color_yellow_light_solid_level3 = 0x7f0605b6;
  public static int miuix_color_yellow_solid_10 = 0x7f0605b7;
  public static int miuix_color_yellow_solid_100 = 0x7f0605b8;
  public static int miuix_color_yellow_solid_20 = 0x7f0605b9;
  public static int miuix_color_yellow_solid_30 = 0x7f0605ba;
  public static int miuix_color_yellow_solid_40 = 0x7f0605bb;
  public static int miuix_color_yellow_solid_50 = 0x7f0605bc;
  public static int miuix_color_yellow_solid_60 = 0x7f0605bd;
  public static int miuix_color_yellow_solid_70 = 0x7f0605be;
  public static int miuix_color_yellow_solid_80 = 0x7f0605bf;
  public static int miuix_color_yellow_solid_90 = 0x7f0605c0;
  /**
   * The values jump from 0x7f0605c0 to 0x7f0605c9, and the miuix_default_color names begin here.
   * They run without a gap to 0x7f060614, so 0x614 - 0x5c9 + 1 = 76 fields.
   */
  public static int miuix_default_color_action_icon_tint_dark = 0x7f0605c9;
  public static int miuix_default_color_action_icon_tint_light = 0x7f0605ca;
  public static int miuix_default_color_caution_container_dark = 0x7f0605cb;
  public static int miuix_default_color_caution_container_light = 0x7f0605cc;
  public static int miuix_default_color_caution_dark = 0x7f0605cd;
  public static int miuix_default_color_caution_light = 0x7f0605ce;
  public static int miuix_default_color_container_list_dark = 0x7f0605cf;
  public static int miuix_default_color_container_list_light = 0x7f0605d0;
  public static int miuix_default_color_container_list_solid_dark = 0x7f0605d1;
  public static int miuix_default_color_container_list_solid_light = 0x7f0605d2;
  public static int miuix_default_color_container_notice_bar_dark = 0x7f0605d3;
  public static int miuix_default_color_container_notice_bar_light = 0x7f0605d4;
  public static int miuix_default_color_error_container_dark = 0x7f0605d5;
  public static int miuix_default_color_error_container_light = 0x7f0605d6;
  public static int miuix_default_color_error_dark = 0x7f0605d7;
  public static int miuix_default_color_error_light = 0x7f0605d8;
  public static int miuix_default_color_mask_dark = 0x7f0605d9;
  public static int miuix_default_color_mask_light = 0x7f0605da;
  public static int miuix_default_color_mask_menu_dark = 0x7f0605db;
  public static int miuix_default_color_mask_menu_light = 0x7f0605dc;
  public static int miuix_default_color_on_caution_dark = 0x7f0605dd;
  public static int miuix_default_color_on_caution_light = 0x7f0605de;
  public static int miuix_default_color_on_error_dark = 0x7f0605df;
  public static int miuix_default_color_on_error_light = 0x7f0605e0;
  public static int miuix_default_color_on_primary_dark = 0x7f0605e1;
  public static int miuix_default_color_on_primary_light = 0x7f0605e2;
  public static int miuix_default_color_on_secondary_dark = 0x7f0605e3;
  public static int miuix_default_color_on_secondary_light = 0x7f0605e4;
  /**
   * Names that extend a shorter name break up its dark/light pair. on_surface_dark is 0x7f0605e5,
   * but on_surface_light is 0x7f0605e8, because the two empty_state names sort between them.
   * Finding the light id by adding 1 here gives the wrong color.
   */
  public static int miuix_default_color_on_surface_dark = 0x7f0605e5;
  public static int miuix_default_color_on_surface_empty_state_dark = 0x7f0605e6;
  public static int miuix_default_color_on_surface_empty_state_light = 0x7f0605e7;
  public static int miuix_default_color_on_surface_light = 0x7f0605e8;
  public static int miuix_default_color_on_surface_octonary_dark = 0x7f0605e9;
  public static int miuix_default_color_on_surface_octonary_light = 0x7f0605ea;
  public static int miuix_default_color_on_surface_quaternary_dark = 0x7f0605eb;
  public static int miuix_default_color_on_surface_quaternary_light = 0x7f0605ec;
  public static int miuix_default_color_on_surface_secondary_dark = 0x7f0605ed;
  public static int miuix_default_color_on_surface_secondary_light = 0x7f0605ee;
  public static int miuix_default_color_on_surface_tertiary_dark = 0x7f0605ef;
  public static int miuix_default_color_on_surface_tertiary_light = 0x7f0605f0;
  public static int miuix_default_color_on_tertiary_dark = 0x7f0605f1;
  public static int miuix_default_color_on_tertiary_light = 0x7f0605f2;
  public static int miuix_default_color_outline_dark = 0x7f0605f3;
  public static int miuix_default_color_outline_light = 0x7f0605f4;
  public static int miuix_default_color_primary_dark = 0x7f0605f5;
  public static int miuix_default_color_primary_light = 0x7f0605f6;
  public static int miuix_default_color_secondary_dark = 0x7f0605f7;
  public static int miuix_default_color_secondary_light = 0x7f0605f8;
  /**
   * surface_container_dark is 0x7f0605f9 and surface_container_light is 0x7f0605fc, three apart,
   * because both high names sit between them. The low, medium and list names below split their
   * base name the same way.
   */
  public static int miuix_default_color_surface_container_dark = 0x7f0605f9;
  public static int miuix_default_color_surface_container_high_dark = 0x7f0605fa;
  public static int miuix_default_color_surface_container_high_light = 0x7f0605fb;
  public static int miuix_default_color_surface_container_light = 0x7f0605fc;
  public static int miuix_default_color_surface_container_list_dark = 0x7f0605fd;
  public static int miuix_default_color_surface_container_list_light = 0x7f0605fe;
  public static int miuix_default_color_surface_container_list_solid_dark = 0x7f0605ff;
  public static int miuix_default_color_surface_container_list_solid_light = 0x7f060600;
  public static int miuix_default_color_surface_container_low_dark = 0x7f060601;
  public static int miuix_default_color_surface_container_low_light = 0x7f060602;
  public static int miuix_default_color_surface_container_medium_dark = 0x7f060603;
  public static int miuix_default_color_surface_container_medium_light = 0x7f060604;
  /**
   * surface_dark at 0x7f060605 and surface_light at 0x7f06060a are five apart, since the high and
   * highest pairs plus the remaining suffixes fall between them in text order.
   */
  public static int miuix_default_color_surface_dark = 0x7f060605;
  public static int miuix_default_color_surface_high_dark = 0x7f060606;
  public static int miuix_default_color_surface_high_light = 0x7f060607;
  public static int miuix_default_color_surface_highest_dark = 0x7f060608;
  public static int miuix_default_color_surface_highest_light = 0x7f060609;
  public static int miuix_default_color_surface_light = 0x7f06060a;
  public static int miuix_default_color_surface_low_dark = 0x7f06060b;
  public static int miuix_default_color_surface_low_light = 0x7f06060c;
  public static int miuix_default_color_surface_medium_dark = 0x7f06060d;
  public static int miuix_default_color_surface_medium_light = 0x7f06060e;
  public static int miuix_default_color_surface_notice_bar_dark = 0x7f06060f;
  public static int miuix_default_color_surface_notice_bar_light = 0x7f060610;
  public static int miuix_default_color_surface_popwindow_dark = 0x7f060611;
  public static int miuix_default_color_surface_popwindow_light = 0x7f060612;
  public static int miuix_default_color_tertiary_dark = 0x7f060613;
  public static int miuix_default_color_tertiary_light = 0x7f060614;
  /**
   * The folme names continue the default run without a gap, 0x7f060615 to 0x7f060621. The plain
   * blink, hover and touch names sort before their _dark and _light forms.
   */
  public static int miuix_folme_color_blink_tint = 0x7f060615;
  public static int miuix_folme_color_hover_tint = 0x7f060616;
  public static int miuix_folme_color_hover_tint_dark = 0x7f060617;
  public static int miuix_folme_color_hover_tint_light = 0x7f060618;
  public static int miuix_folme_color_touch_tint = 0x7f060619;
  public static int miuix_folme_color_touch_tint_dark = 0x7f06061a;
  /**
   * The p1 to p3 names extend touch_tint_dark, so they follow it at 0x7f06061b to 0x7f06061d, and
   * touch_tint_light at 0x7f06061e starts its own p1 to p3 run.
   */
  public static int miuix_folme_color_touch_tint_dark_p1 = 0x7f06061b;
  public static int miuix_folme_color_touch_tint_dark_p2 = 0x7f06061c;
  public static int miuix_folme_color_touch_tint_dark_p3 = 0x7f06061d;
  public static int miuix_folme_color_touch_tint_light = 0x7f06061e;
  public static int miuix_folme_color_touch_tint_light_p1 = 0x7f06061f;
  public static int miuix_folme_color_touch_tint_light_p2 = 0x7f060620;
  public static int miuix_folme_color_touch_tint_light_p3 = 0x7f060621;
  /**
   * A large jump from 0x7f060621 to 0x7f060719, which skips 247 indices, starts the final group of
   * names. These come in dark/light pairs and short runs that are consecutive.
   */
  public static int notification_action_color_filter = 0x7f060719;
  public static int notification_icon_bg_color = 0x7f06071a;
  /**
   * The primary_ names run from 0x7f060729 to 0x7f060730. primary_dark_material pairs sort before
   * primary_material, because 'd' comes before 'm'.
   */
  public static int primary_dark_material_dark = 0x7f060729;
  public static int primary_dark_material_light = 0x7f06072a;
  public static int primary_material_dark = 0x7f06072b;
  public static int primary_material_light = 0x7f06072c;
  public static int primary_text_default_material_dark = 0x7f06072d;
  public static int primary_text_default_material_light = 0x7f06072e;
  public static int primary_text_disabled_material_dark = 0x7f06072f;
  public static int primary_text_disabled_material_light = 0x7f060730;
  /**
   * The ripple pair at 0x7f060742 and 0x7f060743 and the secondary_text names at 0x7f06074e to
   * 0x7f060751 are separated by gaps of their own, so every id here is distinct but not dense.
   */
  public static int ripple_material_dark = 0x7f060742;
  public static int ripple_material_light = 0x7f060743;
  public static int secondary_text_default_material_dark = 0x7f06074e;
  public static int secondary_text_default_material_light = 0x7f06074f;
  public static int secondary_text_disabled_material_dark = 0x7f060750;
  public static int secondary_text_disabled_material_light = 0x7f060751;
  /**
   * The six switch_thumb names run from 0x7f060791 to 0x7f060796: disabled before the plain name,
   * and the plain name before normal, by text order.
   */
  public static int switch_thumb_disabled_material_dark = 0x7f060791;
  public static int switch_thumb_disabled_material_light = 0x7f060792;
  public static int switch_thumb_material_dark = 0x7f060793;
  public static int switch_thumb_material_light = 0x7f060794;
  public static int switch_thumb_normal_material_dark = 0x7f060795;
  public static int switch_thumb_normal_material_light = 0x7f060796;
  public static int tooltip_background_dark = 0x7f06079e;
  /**
   * This is the last field and the highest value in the class, 0x7f06079f, which is 2131099648 +
   * 1951 = 2131101599 in decimal. Every id here lies between 0x7f060000 and this value.
   */
  public static int tooltip_background_light = 0x7f06079f;

  /**
   * The only constructor is private with an empty body, and nothing in the class calls it, so no
   * instance is created and all reads go through the class name.
   */
  private R$color() {}
}
