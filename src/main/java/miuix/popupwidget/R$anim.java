/*
 * Holds integer IDs for animation resources, one public static field per resource, so code can
 * pass a name such as immersion_menu_enter to Android APIs that load an animation by ID. The class
 * only holds these values: it has no methods, keeps no other state and needs no order of calls.
 */
package miuix.popupwidget;

public final class R$anim {
  /**
   * Each ID follows Android's 0xPPTTEEEE resource layout: the top byte 0x7f is the package, the
   * next byte 0x01 is the type shared by every field here, and the low 16 bits pick the entry, so
   * 0x7f01000a is entry 0x000a.
   */
  public static int abc_fade_in = 0x7f010000;
  public static int abc_fade_out = 0x7f010001;
  public static int abc_grow_fade_in_from_bottom = 0x7f010002;
  public static int abc_popup_enter = 0x7f010003;
  public static int abc_popup_exit = 0x7f010004;
  public static int abc_shrink_fade_out_from_bottom = 0x7f010005;
  public static int abc_slide_in_bottom = 0x7f010006;
  public static int abc_slide_in_top = 0x7f010007;
  public static int abc_slide_out_bottom = 0x7f010008;
  public static int abc_slide_out_top = 0x7f010009;
  public static int abc_tooltip_enter = 0x7f01000a;
  public static int abc_tooltip_exit = 0x7f01000b;
  /**
   * The fields are not final, so Java cannot inline them as compile-time constants; every use
   * reads the field's current value at runtime.
   */
  public static int accelerate_sextic = 0x7f01000d;
  public static int btn_checkbox_to_checked_box_inner_merged_animation = 0x7f010015;
  public static int btn_checkbox_to_checked_box_outer_merged_animation = 0x7f010016;
  public static int btn_checkbox_to_checked_icon_null_animation = 0x7f010017;
  public static int btn_checkbox_to_unchecked_box_inner_merged_animation = 0x7f010018;
  public static int btn_checkbox_to_unchecked_check_path_merged_animation = 0x7f010019;
  public static int btn_checkbox_to_unchecked_icon_null_animation = 0x7f01001a;
  public static int btn_radio_to_off_mtrl_dot_group_animation = 0x7f01001b;
  public static int btn_radio_to_off_mtrl_ring_outer_animation = 0x7f01001c;
  public static int btn_radio_to_off_mtrl_ring_outer_path_animation = 0x7f01001d;
  public static int btn_radio_to_on_mtrl_dot_group_animation = 0x7f01001e;
  public static int btn_radio_to_on_mtrl_ring_outer_animation = 0x7f01001f;
  public static int btn_radio_to_on_mtrl_ring_outer_path_animation = 0x7f010020;
  public static int decelerate_sextic = 0x7f010025;
  public static int drop_down_popup_enter = 0x7f01002e;
  public static int drop_down_popup_exit = 0x7f01002f;
  public static int fragment_fast_out_extra_slow_in = 0x7f010032;
  /**
   * The immersion_menu enter and exit entries pair up by suffix, with eight of each.
   */
  public static int immersion_menu_enter = 0x7f010033;
  public static int immersion_menu_enter_bottom = 0x7f010034;
  public static int immersion_menu_enter_center = 0x7f010035;
  public static int immersion_menu_enter_left_bottom = 0x7f010036;
  public static int immersion_menu_enter_left_top = 0x7f010037;
  public static int immersion_menu_enter_right_bottom = 0x7f010038;
  public static int immersion_menu_enter_right_top = 0x7f010039;
  public static int immersion_menu_enter_top = 0x7f01003a;
  public static int immersion_menu_exit = 0x7f01003b;
  public static int immersion_menu_exit_bottom = 0x7f01003c;
  public static int immersion_menu_exit_center = 0x7f01003d;
  public static int immersion_menu_exit_left_bottom = 0x7f01003e;
  public static int immersion_menu_exit_left_top = 0x7f01003f;
  public static int immersion_menu_exit_right_bottom = 0x7f010040;
  public static int immersion_menu_exit_right_top = 0x7f010041;
  public static int immersion_menu_exit_top = 0x7f010042;

  /**
   * The private constructor blocks instantiation, so the IDs are reached only through the class's
   * static fields.
   */
  private R$anim() {
  }
}
