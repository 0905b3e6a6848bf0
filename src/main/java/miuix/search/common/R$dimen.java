/*
 * Holds int identifiers for the dimen group as public static fields, one per name, and does
 * nothing else; any use happens through reads of the fields by name. Every value shares the 0x7f07
 * upper half, distinct from the attr class (0x7f04) and the bool class (0x7f05), so ids from the
 * three classes cannot coincide. Names appear in byte order and values rise alongside them, in
 * contiguous runs per prefix separated by unassigned gaps. Because the fields are not final, the
 * compiler does not inline them, and a read returns whatever value the field holds at that moment.
 */
package miuix.search.common;

public final class R$dimen {
  /**
   * The seven compat ids run unbroken from 0x7f0704f8 to 0x7f0704fe. The next group starts at
   * 0x7f07057c, so nothing in this class fills the ids between.
   */
  public static int compat_button_inset_horizontal_material = 0x7f0704f8;

  public static int compat_button_inset_vertical_material = 0x7f0704f9;

  public static int compat_button_padding_horizontal_material = 0x7f0704fa;

  public static int compat_button_padding_vertical_material = 0x7f0704fb;

  public static int compat_control_corner_material = 0x7f0704fc;

  public static int compat_notification_large_icon_max_height = 0x7f0704fd;

  public static int compat_notification_large_icon_max_width = 0x7f0704fe;

  /**
   * The three fastscroll ids are 0x7f07057c–0x7f07057e. The three item_touch_helper ids that
   * follow restart at 0x7f070626, so the two runs are not adjacent.
   */
  public static int fastscroll_default_thickness = 0x7f07057c;

  public static int fastscroll_margin = 0x7f07057d;

  public static int fastscroll_minimum_range = 0x7f07057e;

  public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f070626;

  public static int item_touch_helper_swipe_escape_max_velocity = 0x7f070627;

  public static int item_touch_helper_swipe_escape_velocity = 0x7f070628;

  /**
   * Fifteen font-size ids fill 0x7f0708ec–0x7f0708fa with no gap. subtitle comes before subtitle2
   * because a shorter name that is a prefix sorts first. The digit suffixes in footnote and title
   * match numeric order only because each is a single digit.
   */
  public static int miuix_font_size_body1 = 0x7f0708ec;

  public static int miuix_font_size_body2 = 0x7f0708ed;

  public static int miuix_font_size_button = 0x7f0708ee;

  public static int miuix_font_size_footnote1 = 0x7f0708ef;

  public static int miuix_font_size_footnote2 = 0x7f0708f0;

  public static int miuix_font_size_footnote3 = 0x7f0708f1;

  public static int miuix_font_size_headline1 = 0x7f0708f2;

  public static int miuix_font_size_headline2 = 0x7f0708f3;

  public static int miuix_font_size_subtitle = 0x7f0708f4;

  public static int miuix_font_size_subtitle2 = 0x7f0708f5;

  public static int miuix_font_size_subtitle3 = 0x7f0708f6;

  public static int miuix_font_size_title1 = 0x7f0708f7;

  public static int miuix_font_size_title2 = 0x7f0708f8;

  public static int miuix_font_size_title3 = 0x7f0708f9;

  public static int miuix_font_size_title4 = 0x7f0708fa;

  /**
   * The sbl fields form one run of twenty-seven ids, 0x7f07098f–0x7f0709a9. Their order is
   * spelling order, so upindeterminate (0x7f070993) lands after action_simple_trigger, not beside
   * action_indeterminate_distance.
   */
  public static int miuix_sbl_action_indeterminate_distance = 0x7f07098f;

  public static int miuix_sbl_action_indeterminate_distance_large_font = 0x7f070990;

  public static int miuix_sbl_action_simple_enter = 0x7f070991;

  public static int miuix_sbl_action_simple_trigger = 0x7f070992;

  public static int miuix_sbl_action_upindeterminate_distance = 0x7f070993;

  public static int miuix_sbl_indicator_locked_body_height = 0x7f070994;

  public static int miuix_sbl_indicator_locked_body_margintop = 0x7f070995;

  public static int miuix_sbl_indicator_locked_body_width = 0x7f070996;

  public static int miuix_sbl_indicator_locked_header_height = 0x7f070997;

  public static int miuix_sbl_indicator_locked_header_width = 0x7f070998;

  public static int miuix_sbl_indicator_locked_labe_margintop = 0x7f070999;

  public static int miuix_sbl_indicator_locked_labe_textsize = 0x7f07099a;

  public static int miuix_sbl_indicator_locked_layout_padding_bottom = 0x7f07099b;

  public static int miuix_sbl_tracking_progress_bg_height = 0x7f07099c;

  public static int miuix_sbl_tracking_progress_bg_marginbottom = 0x7f07099d;

  public static int miuix_sbl_tracking_progress_bg_marginleft = 0x7f07099e;

  public static int miuix_sbl_tracking_progress_bg_marginright = 0x7f07099f;

  public static int miuix_sbl_tracking_progress_bg_margintop = 0x7f0709a0;

  public static int miuix_sbl_tracking_progress_bg_radius_width = 0x7f0709a1;

  public static int miuix_sbl_tracking_progress_bg_stroke_width = 0x7f0709a2;

  public static int miuix_sbl_tracking_progress_bg_width = 0x7f0709a3;

  public static int miuix_sbl_tracking_progress_labe_marginbottom = 0x7f0709a4;

  public static int miuix_sbl_tracking_progress_labe_margintop = 0x7f0709a5;

  public static int miuix_sbl_tracking_progress_labe_textsize = 0x7f0709a6;

  /**
   * tracking_uo sorts before tracking_up because o precedes p, which puts this field at 0x7f0709a7
   * and the two up fields at 0x7f0709a8 and 0x7f0709a9.
   */
  public static int miuix_sbl_tracking_uo_progress_labe_margintleft = 0x7f0709a7;

  public static int miuix_sbl_tracking_up_progress_bg_marginbottom = 0x7f0709a8;

  public static int miuix_sbl_tracking_up_progress_bg_margintop = 0x7f0709a9;

  /**
   * The search group holds forty-one contiguous ids, 0x7f0709aa–0x7f0709d2, each directly after
   * the last sbl id.
   */
  public static int miuix_search_back_button_margin_end = 0x7f0709aa;

  public static int miuix_search_back_button_margin_start = 0x7f0709ab;

  public static int miuix_search_cancel_button_margin_end = 0x7f0709ac;

  public static int miuix_search_cancel_button_margin_start = 0x7f0709ad;

  public static int miuix_search_cancel_button_padding_horizontal = 0x7f0709ae;

  public static int miuix_search_cancel_button_size = 0x7f0709af;

  public static int miuix_search_cancel_padding_bottom = 0x7f0709b0;

  public static int miuix_search_cancel_padding_top = 0x7f0709b1;

  public static int miuix_search_compose_divider_height = 0x7f0709b2;

  public static int miuix_search_compose_divider_width = 0x7f0709b3;

  public static int miuix_search_container_input_icon_layout = 0x7f0709b4;

  public static int miuix_search_container_margin_start = 0x7f0709b5;

  public static int miuix_search_edit_text_padding_vertical = 0x7f0709b6;

  public static int miuix_search_edit_text_size = 0x7f0709b7;

  /**
   * flex_list sorts before flexbox because underscore (0x5F) is below b (0x62), giving 0x7f0709b8
   * and then 0x7f0709b9.
   */
  public static int miuix_search_flex_list_padding_horizontal = 0x7f0709b8;

  public static int miuix_search_flexbox_height = 0x7f0709b9;

  public static int miuix_search_flexbox_item_marginEnd = 0x7f0709ba;

  public static int miuix_search_flexbox_margin_vertical = 0x7f0709bb;

  public static int miuix_search_flexbox_padding_horizontal = 0x7f0709bc;

  public static int miuix_search_flexbox_radius = 0x7f0709bd;

  public static int miuix_search_flexbox_text_size = 0x7f0709be;

  public static int miuix_search_history_item_padding = 0x7f0709bf;

  public static int miuix_search_history_item_text_size = 0x7f0709c0;

  public static int miuix_search_input_bg_height = 0x7f0709c1;

  public static int miuix_search_input_bg_padding_horizontal_end = 0x7f0709c2;

  public static int miuix_search_input_bg_padding_horizontal_start = 0x7f0709c3;

  public static int miuix_search_input_bg_radius = 0x7f0709c4;

  public static int miuix_search_input_margin_start = 0x7f0709c5;

  public static int miuix_search_input_search_btn_bg_height = 0x7f0709c6;

  public static int miuix_search_input_search_btn_bg_width = 0x7f0709c7;

  public static int miuix_search_list_item_min_height = 0x7f0709c8;

  public static int miuix_search_list_item_padding_horizontal = 0x7f0709c9;

  public static int miuix_search_list_padding_horizontal = 0x7f0709ca;

  public static int miuix_search_recommendation_group_title_padding_vertical = 0x7f0709cb;

  public static int miuix_search_recommendation_group_title_text_size = 0x7f0709cc;

  public static int miuix_search_recommendation_item_del_height = 0x7f0709cd;

  public static int miuix_search_recommendation_item_del_margin = 0x7f0709ce;

  public static int miuix_search_recommendation_item_del_padding = 0x7f0709cf;

  public static int miuix_search_recommendation_item_del_width = 0x7f0709d0;

  public static int miuix_search_simple_layout_padding_bottom = 0x7f0709d1;

  public static int miuix_search_view_padding_horizontal = 0x7f0709d2;

  /**
   * After the search run ends at 0x7f0709d2, no field here holds 0x7f0709d3–0x7f0709d6. The theme
   * group then fills forty-five ids, from 0x7f0709d7 to 0x7f070a03.
   */
  public static int miuix_theme_action_button_height = 0x7f0709d7;

  public static int miuix_theme_action_button_width = 0x7f0709d8;

  public static int miuix_theme_container_margin_base_horizontal = 0x7f0709d9;

  public static int miuix_theme_container_margin_bottom = 0x7f0709da;

  /**
   * extra_large, extra_middle and extra_small rank in id only by spelling. Ids carry no
   * information about the sizes themselves, so their order must not be read as smallest to
   * largest.
   */
  public static int miuix_theme_container_margin_extra_large_horizontal = 0x7f0709db;

  public static int miuix_theme_container_margin_extra_middle_horizontal = 0x7f0709dc;

  public static int miuix_theme_container_margin_extra_small_horizontal = 0x7f0709dd;

  public static int miuix_theme_container_margin_top = 0x7f0709de;

  public static int miuix_theme_content_margin_end = 0x7f0709df;

  public static int miuix_theme_content_margin_horizontal_common = 0x7f0709e0;

  public static int miuix_theme_content_margin_start = 0x7f0709e1;

  public static int miuix_theme_content_padding_bottom_common = 0x7f0709e2;

  public static int miuix_theme_content_padding_end = 0x7f0709e3;

  public static int miuix_theme_content_padding_horizontal_common = 0x7f0709e4;

  public static int miuix_theme_content_padding_start = 0x7f0709e5;

  public static int miuix_theme_content_padding_top_common = 0x7f0709e6;

  public static int miuix_theme_content_total_margin_horizontal = 0x7f0709e7;

  public static int miuix_theme_content_total_padding_horizontal = 0x7f0709e8;

  /**
   * The six icon alpha fields pair each state with dark then light, 0x7f0709e9 through 0x7f0709ee,
   * because dark sorts before light.
   */
  public static int miuix_theme_icon_disabled_alpha_dark = 0x7f0709e9;

  public static int miuix_theme_icon_disabled_alpha_light = 0x7f0709ea;

  public static int miuix_theme_icon_normal_alpha_dark = 0x7f0709eb;

  public static int miuix_theme_icon_normal_alpha_light = 0x7f0709ec;

  public static int miuix_theme_icon_pressed_alpha_dark = 0x7f0709ed;

  public static int miuix_theme_icon_pressed_alpha_light = 0x7f0709ee;

  public static int miuix_theme_icon_size = 0x7f0709ef;

  public static int miuix_theme_item_spacing_horizontal = 0x7f0709f0;

  public static int miuix_theme_item_spacing_vertical = 0x7f0709f1;

  public static int miuix_theme_margin_base = 0x7f0709f2;

  public static int miuix_theme_margin_bottom_common = 0x7f0709f3;

  public static int miuix_theme_margin_horizontal_common = 0x7f0709f4;

  public static int miuix_theme_margin_top_common = 0x7f0709f5;

  public static int miuix_theme_padding_base = 0x7f0709f6;

  public static int miuix_theme_padding_bottom_common = 0x7f0709f7;

  public static int miuix_theme_padding_horizontal_common = 0x7f0709f8;

  public static int miuix_theme_padding_top_common = 0x7f0709f9;

  /**
   * The eight radius ids follow spelling, not size: big, circle, common, demi_big, medium, micro,
   * small, tiny. The run crosses a carry: micro is 0x7f0709ff and small is 0x7f070a00, so the low
   * byte wraps to 0x00 while the byte above steps from 0x09 to 0x0a, and only the full int
   * identifies a field.
   */
  public static int miuix_theme_radius_big = 0x7f0709fa;

  public static int miuix_theme_radius_circle = 0x7f0709fb;

  public static int miuix_theme_radius_common = 0x7f0709fc;

  public static int miuix_theme_radius_demi_big = 0x7f0709fd;

  public static int miuix_theme_radius_medium = 0x7f0709fe;

  public static int miuix_theme_radius_micro = 0x7f0709ff;

  public static int miuix_theme_radius_small = 0x7f070a00;

  public static int miuix_theme_radius_tiny = 0x7f070a01;

  public static int miuix_theme_title_button_height = 0x7f070a02;

  public static int miuix_theme_title_button_width = 0x7f070a03;

  /**
   * The fifteen notification ids fill 0x7f070c15–0x7f070c23 without a gap and are the highest
   * values in the class. The unassigned stretch after 0x7f070a03 separates them from the theme
   * run.
   */
  public static int notification_action_icon_size = 0x7f070c15;

  public static int notification_action_text_size = 0x7f070c16;

  public static int notification_big_circle_margin = 0x7f070c17;

  public static int notification_content_margin_start = 0x7f070c18;

  public static int notification_large_icon_height = 0x7f070c19;

  public static int notification_large_icon_width = 0x7f070c1a;

  public static int notification_main_column_padding_top = 0x7f070c1b;

  public static int notification_media_narrow_margin = 0x7f070c1c;

  public static int notification_right_icon_size = 0x7f070c1d;

  public static int notification_right_side_padding_top = 0x7f070c1e;

  public static int notification_small_icon_background_padding = 0x7f070c1f;

  public static int notification_small_icon_size_as_large = 0x7f070c20;

  public static int notification_subtext_size = 0x7f070c21;

  public static int notification_top_pad = 0x7f070c22;

  public static int notification_top_pad_large_text = 0x7f070c23;

  /**
   * A private constructor on a final class blocks instances and subclasses, leaving the class as a
   * holder for its static ids.
   */
  private R$dimen() {}
}
