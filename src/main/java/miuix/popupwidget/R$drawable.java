/*
 * Maps drawable resource names to int identifiers, one public static int field per name, in a
 * final class with a private constructor so it is never instantiated or subclassed. Callers read a
 * field by name and pass the int wherever a drawable id is expected; no method here does any
 * lookup or computation. In the listed order, the fields are sorted by name, and their values rise
 * with that order. Many names come in dark and light pairs, and the choice between the pair
 * members is left to the reading code.
 */
package miuix.popupwidget;

/**
 * Every field shares the same upper hex digits 0x7f08, and only the low part differs between
 * entries. The fields are not declared final, so none of them is a compile-time constant under
 * Java rules. A field cannot serve as a switch case label or as an annotation value, its value is
 * read at run time rather than inlined into callers, and any code that can see the class can
 * assign it.
 */
public final class R$drawable {
    /**
     * The abc_ entries run without gaps from 0x7f080038 here to 0x7f080086 at abc_vector_test,
     * which is 79 entries. That last value is 0x7f080038 plus 78 (0x4e). This contiguity holds
     * only inside this block, so code should name each field rather than add offsets to a
     * neighbour.
     */
    public static int abc_ab_share_pack_mtrl_alpha = 0x7f080038;
    public static int abc_action_bar_item_background_material = 0x7f080039;
    public static int abc_btn_borderless_material = 0x7f08003a;
    public static int abc_btn_check_material = 0x7f08003b;
    public static int abc_btn_check_material_anim = 0x7f08003c;
    public static int abc_btn_check_to_on_mtrl_000 = 0x7f08003d;
    public static int abc_btn_check_to_on_mtrl_015 = 0x7f08003e;
    public static int abc_btn_colored_material = 0x7f08003f;
    public static int abc_btn_default_mtrl_shape = 0x7f080040;
    public static int abc_btn_radio_material = 0x7f080041;
    public static int abc_btn_radio_material_anim = 0x7f080042;
    public static int abc_btn_radio_to_on_mtrl_000 = 0x7f080043;
    public static int abc_btn_radio_to_on_mtrl_015 = 0x7f080044;
    public static int abc_btn_switch_to_on_mtrl_00001 = 0x7f080045;
    public static int abc_btn_switch_to_on_mtrl_00012 = 0x7f080046;
    public static int abc_cab_background_internal_bg = 0x7f080047;
    public static int abc_cab_background_top_material = 0x7f080048;
    public static int abc_cab_background_top_mtrl_alpha = 0x7f080049;
    public static int abc_control_background_material = 0x7f08004a;
    public static int abc_dialog_material_background = 0x7f08004b;
    public static int abc_edit_text_material = 0x7f08004c;
    public static int abc_ic_ab_back_material = 0x7f08004d;
    public static int abc_ic_arrow_drop_right_black_24dp = 0x7f08004e;
    public static int abc_ic_clear_material = 0x7f08004f;
    public static int abc_ic_commit_search_api_mtrl_alpha = 0x7f080050;
    public static int abc_ic_go_search_api_material = 0x7f080051;
    public static int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080052;
    public static int abc_ic_menu_cut_mtrl_alpha = 0x7f080053;
    public static int abc_ic_menu_overflow_material = 0x7f080054;
    public static int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080055;
    public static int abc_ic_menu_selectall_mtrl_alpha = 0x7f080056;
    public static int abc_ic_menu_share_mtrl_alpha = 0x7f080057;
    public static int abc_ic_search_api_material = 0x7f080058;
    public static int abc_ic_voice_search_api_material = 0x7f080059;
    public static int abc_item_background_holo_dark = 0x7f08005a;
    public static int abc_item_background_holo_light = 0x7f08005b;
    public static int abc_list_divider_material = 0x7f08005c;
    public static int abc_list_divider_mtrl_alpha = 0x7f08005d;
    public static int abc_list_focused_holo = 0x7f08005e;
    public static int abc_list_longpressed_holo = 0x7f08005f;
    public static int abc_list_pressed_holo_dark = 0x7f080060;
    public static int abc_list_pressed_holo_light = 0x7f080061;
    public static int abc_list_selector_background_transition_holo_dark = 0x7f080062;
    public static int abc_list_selector_background_transition_holo_light = 0x7f080063;
    public static int abc_list_selector_disabled_holo_dark = 0x7f080064;
    public static int abc_list_selector_disabled_holo_light = 0x7f080065;
    public static int abc_list_selector_holo_dark = 0x7f080066;
    public static int abc_list_selector_holo_light = 0x7f080067;
    public static int abc_menu_hardkey_panel_mtrl_mult = 0x7f080068;
    public static int abc_popup_background_mtrl_mult = 0x7f080069;
    public static int abc_ratingbar_indicator_material = 0x7f08006a;
    public static int abc_ratingbar_material = 0x7f08006b;
    public static int abc_ratingbar_small_material = 0x7f08006c;
    public static int abc_scrubber_control_off_mtrl_alpha = 0x7f08006d;
    public static int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f08006e;
    public static int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f08006f;
    public static int abc_scrubber_primary_mtrl_alpha = 0x7f080070;
    public static int abc_scrubber_track_mtrl_alpha = 0x7f080071;
    public static int abc_seekbar_thumb_material = 0x7f080072;
    public static int abc_seekbar_tick_mark_material = 0x7f080073;
    public static int abc_seekbar_track_material = 0x7f080074;
    public static int abc_spinner_mtrl_am_alpha = 0x7f080075;
    public static int abc_spinner_textfield_background_material = 0x7f080076;
    public static int abc_star_black_48dp = 0x7f080077;
    public static int abc_star_half_black_48dp = 0x7f080078;
    public static int abc_switch_thumb_material = 0x7f080079;
    public static int abc_switch_track_mtrl_alpha = 0x7f08007a;
    public static int abc_tab_indicator_material = 0x7f08007b;
    public static int abc_tab_indicator_mtrl_alpha = 0x7f08007c;
    public static int abc_text_cursor_material = 0x7f08007d;
    public static int abc_text_select_handle_left_mtrl = 0x7f08007e;
    public static int abc_text_select_handle_middle_mtrl = 0x7f08007f;
    public static int abc_text_select_handle_right_mtrl = 0x7f080080;
    public static int abc_textfield_activated_mtrl_alpha = 0x7f080081;
    public static int abc_textfield_default_mtrl_alpha = 0x7f080082;
    public static int abc_textfield_search_activated_mtrl_alpha = 0x7f080083;
    public static int abc_textfield_search_default_mtrl_alpha = 0x7f080084;
    public static int abc_textfield_search_material = 0x7f080085;
    public static int abc_vector_test = 0x7f080086;
    /**
     * The btn_ block does not continue from the abc_ block: the previous value is 0x7f080086 and
     * this one is 0x7f0800ab. Inside the block, 0x7f0800af is also skipped between
     * btn_checkbox_unchecked_to_checked_mtrl_animation (0x7f0800ae) and btn_radio_off_mtrl
     * (0x7f0800b0). Any loop that steps by one from the first id would therefore land on a value
     * no field here holds.
     */
    public static int btn_checkbox_checked_mtrl = 0x7f0800ab;
    public static int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f0800ac;
    public static int btn_checkbox_unchecked_mtrl = 0x7f0800ad;
    public static int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f0800ae;
    public static int btn_radio_off_mtrl = 0x7f0800b0;
    public static int btn_radio_off_to_on_mtrl_animation = 0x7f0800b1;
    public static int btn_radio_on_mtrl = 0x7f0800b2;
    public static int btn_radio_on_to_off_mtrl_animation = 0x7f0800b3;
    /**
     * The miuix_action_icon_ entries come in dark then light order for each name stem, and the
     * values run contiguously from 0x7f080194 to 0x7f0801f7, which is 100 fields. In this block a
     * light value is its dark value plus one, for example back_dark 0x7f080196 and back_light
     * 0x7f080197. That pattern does not hold elsewhere in the class.
     */
    public static int miuix_action_icon_add_secret_dark = 0x7f080194;
    public static int miuix_action_icon_add_secret_light = 0x7f080195;
    public static int miuix_action_icon_back_dark = 0x7f080196;
    public static int miuix_action_icon_back_light = 0x7f080197;
    public static int miuix_action_icon_blocklist_dark = 0x7f080198;
    public static int miuix_action_icon_blocklist_light = 0x7f080199;
    public static int miuix_action_icon_cancel_dark = 0x7f08019a;
    public static int miuix_action_icon_cancel_light = 0x7f08019b;
    public static int miuix_action_icon_confirm_dark = 0x7f08019c;
    public static int miuix_action_icon_confirm_light = 0x7f08019d;
    public static int miuix_action_icon_copy_dark = 0x7f08019e;
    public static int miuix_action_icon_copy_light = 0x7f08019f;
    public static int miuix_action_icon_cut_dark = 0x7f0801a0;
    public static int miuix_action_icon_cut_light = 0x7f0801a1;
    public static int miuix_action_icon_delete_dark = 0x7f0801a2;
    public static int miuix_action_icon_delete_light = 0x7f0801a3;
    public static int miuix_action_icon_deselect_all_dark = 0x7f0801a4;
    public static int miuix_action_icon_deselect_all_light = 0x7f0801a5;
    public static int miuix_action_icon_discard_dark = 0x7f0801a6;
    public static int miuix_action_icon_discard_light = 0x7f0801a7;
    public static int miuix_action_icon_edit_dark = 0x7f0801a8;
    public static int miuix_action_icon_edit_light = 0x7f0801a9;
    public static int miuix_action_icon_edit_message_dark = 0x7f0801aa;
    public static int miuix_action_icon_edit_message_light = 0x7f0801ab;
    /**
     * Alphabetical order splits the favorite variants. Plain favorite_dark sits at 0x7f0801ac, but
     * favorite_light sits at 0x7f0801af, after the two disable entries. Within this stem, dark
     * plus one therefore gives favorite_disable_dark, not the light icon.
     */
    public static int miuix_action_icon_favorite_dark = 0x7f0801ac;
    public static int miuix_action_icon_favorite_disable_dark = 0x7f0801ad;
    public static int miuix_action_icon_favorite_disable_light = 0x7f0801ae;
    public static int miuix_action_icon_favorite_light = 0x7f0801af;
    public static int miuix_action_icon_favorite_normal_dark = 0x7f0801b0;
    public static int miuix_action_icon_favorite_normal_light = 0x7f0801b1;
    public static int miuix_action_icon_immersion_close_dark = 0x7f0801b2;
    public static int miuix_action_icon_immersion_close_light = 0x7f0801b3;
    public static int miuix_action_icon_immersion_confirm_dark = 0x7f0801b4;
    public static int miuix_action_icon_immersion_confirm_light = 0x7f0801b5;
    public static int miuix_action_icon_immersion_delete_dark = 0x7f0801b6;
    public static int miuix_action_icon_immersion_delete_light = 0x7f0801b7;
    public static int miuix_action_icon_immersion_done_dark = 0x7f0801b8;
    public static int miuix_action_icon_immersion_done_light = 0x7f0801b9;
    public static int miuix_action_icon_immersion_more_dark = 0x7f0801ba;
    public static int miuix_action_icon_immersion_more_light = 0x7f0801bb;
    public static int miuix_action_icon_info_dark = 0x7f0801bc;
    public static int miuix_action_icon_info_light = 0x7f0801bd;
    public static int miuix_action_icon_more_dark = 0x7f0801be;
    public static int miuix_action_icon_more_light = 0x7f0801bf;
    public static int miuix_action_icon_move_dark = 0x7f0801c0;
    public static int miuix_action_icon_move_light = 0x7f0801c1;
    public static int miuix_action_icon_navigator_switch_dark = 0x7f0801c2;
    public static int miuix_action_icon_navigator_switch_light = 0x7f0801c3;
    public static int miuix_action_icon_new_dark = 0x7f0801c4;
    public static int miuix_action_icon_new_light = 0x7f0801c5;
    public static int miuix_action_icon_order_dark = 0x7f0801c6;
    public static int miuix_action_icon_order_light = 0x7f0801c7;
    public static int miuix_action_icon_paste_dark = 0x7f0801c8;
    public static int miuix_action_icon_paste_light = 0x7f0801c9;
    public static int miuix_action_icon_pause_dark = 0x7f0801ca;
    public static int miuix_action_icon_pause_light = 0x7f0801cb;
    public static int miuix_action_icon_personal_dark = 0x7f0801cc;
    public static int miuix_action_icon_personal_light = 0x7f0801cd;
    public static int miuix_action_icon_play_dark = 0x7f0801ce;
    public static int miuix_action_icon_play_light = 0x7f0801cf;
    public static int miuix_action_icon_redo_dark = 0x7f0801d0;
    public static int miuix_action_icon_redo_light = 0x7f0801d1;
    public static int miuix_action_icon_refresh_dark = 0x7f0801d2;
    public static int miuix_action_icon_refresh_light = 0x7f0801d3;
    public static int miuix_action_icon_remove_blocklist_dark = 0x7f0801d4;
    public static int miuix_action_icon_remove_blocklist_light = 0x7f0801d5;
    public static int miuix_action_icon_remove_secret_dark = 0x7f0801d6;
    public static int miuix_action_icon_remove_secret_light = 0x7f0801d7;
    public static int miuix_action_icon_rename_dark = 0x7f0801d8;
    public static int miuix_action_icon_rename_light = 0x7f0801d9;
    public static int miuix_action_icon_restore_dark = 0x7f0801da;
    public static int miuix_action_icon_restore_light = 0x7f0801db;
    public static int miuix_action_icon_save_dark = 0x7f0801dc;
    public static int miuix_action_icon_save_light = 0x7f0801dd;
    public static int miuix_action_icon_scan_dark = 0x7f0801de;
    public static int miuix_action_icon_scan_light = 0x7f0801df;
    public static int miuix_action_icon_search_dark = 0x7f0801e0;
    public static int miuix_action_icon_search_light = 0x7f0801e1;
    public static int miuix_action_icon_select_all_dark = 0x7f0801e2;
    public static int miuix_action_icon_select_all_light = 0x7f0801e3;
    public static int miuix_action_icon_send_dark = 0x7f0801e4;
    public static int miuix_action_icon_send_light = 0x7f0801e5;
    public static int miuix_action_icon_settings_dark = 0x7f0801e6;
    public static int miuix_action_icon_settings_light = 0x7f0801e7;
    public static int miuix_action_icon_share_dark = 0x7f0801e8;
    public static int miuix_action_icon_share_light = 0x7f0801e9;
    public static int miuix_action_icon_stick_dark = 0x7f0801ea;
    public static int miuix_action_icon_stick_light = 0x7f0801eb;
    public static int miuix_action_icon_undo_dark = 0x7f0801ec;
    public static int miuix_action_icon_undo_light = 0x7f0801ed;
    /**
     * The unfavorite stem follows the same six-entry layout as favorite: plain dark, then disable
     * dark and light, then plain light, then normal dark and light. This places unfavorite_dark at
     * 0x7f0801ee and unfavorite_light at 0x7f0801f1.
     */
    public static int miuix_action_icon_unfavorite_dark = 0x7f0801ee;
    public static int miuix_action_icon_unfavorite_disable_dark = 0x7f0801ef;
    public static int miuix_action_icon_unfavorite_disable_light = 0x7f0801f0;
    public static int miuix_action_icon_unfavorite_light = 0x7f0801f1;
    public static int miuix_action_icon_unfavorite_normal_dark = 0x7f0801f2;
    public static int miuix_action_icon_unfavorite_normal_light = 0x7f0801f3;
    public static int miuix_action_icon_unstick_dark = 0x7f0801f4;
    public static int miuix_action_icon_unstick_light = 0x7f0801f5;
    public static int miuix_action_icon_update_dark = 0x7f0801f6;
    public static int miuix_action_icon_update_light = 0x7f0801f7;
    /**
     * The arrow popup entries cover a bg stem plus eight placement stems: bottom left, middle and
     * right; plain left and right; and top left, middle and right. Each stem has a dark and a
     * light field, giving 18 contiguous values from 0x7f0802a3 to 0x7f0802b4. The block holds no
     * middle stem for the plain left and right sides.
     */
    public static int miuix_appcompat_arrow_popup_bg_dark = 0x7f0802a3;
    public static int miuix_appcompat_arrow_popup_bg_light = 0x7f0802a4;
    public static int miuix_appcompat_arrow_popup_bottom_left_dark = 0x7f0802a5;
    public static int miuix_appcompat_arrow_popup_bottom_left_light = 0x7f0802a6;
    public static int miuix_appcompat_arrow_popup_bottom_middle_dark = 0x7f0802a7;
    public static int miuix_appcompat_arrow_popup_bottom_middle_light = 0x7f0802a8;
    public static int miuix_appcompat_arrow_popup_bottom_right_dark = 0x7f0802a9;
    public static int miuix_appcompat_arrow_popup_bottom_right_light = 0x7f0802aa;
    public static int miuix_appcompat_arrow_popup_left_dark = 0x7f0802ab;
    public static int miuix_appcompat_arrow_popup_left_light = 0x7f0802ac;
    public static int miuix_appcompat_arrow_popup_right_dark = 0x7f0802ad;
    public static int miuix_appcompat_arrow_popup_right_light = 0x7f0802ae;
    public static int miuix_appcompat_arrow_popup_top_left_dark = 0x7f0802af;
    public static int miuix_appcompat_arrow_popup_top_left_light = 0x7f0802b0;
    public static int miuix_appcompat_arrow_popup_top_middle_dark = 0x7f0802b1;
    public static int miuix_appcompat_arrow_popup_top_middle_light = 0x7f0802b2;
    public static int miuix_appcompat_arrow_popup_top_right_dark = 0x7f0802b3;
    public static int miuix_appcompat_arrow_popup_top_right_light = 0x7f0802b4;
    public static int miuix_appcompat_default_ic_invisible_dark = 0x7f08034b;
    public static int miuix_appcompat_default_ic_invisible_light = 0x7f08034c;
    public static int miuix_appcompat_default_ic_visible_dark = 0x7f08034d;
    public static int miuix_appcompat_default_ic_visible_light = 0x7f08034e;
    /**
     * The seekbar thumb has three separate ids: the plain name at 0x7f08034f, dark at 0x7f080350
     * and light at 0x7f080351. The plain field is its own entry, not an alias of either themed
     * one.
     */
    public static int miuix_appcompat_default_seekbar_thumb = 0x7f08034f;
    public static int miuix_appcompat_default_seekbar_thumb_dark = 0x7f080350;
    public static int miuix_appcompat_default_seekbar_thumb_light = 0x7f080351;
    /**
     * The jump from 0x7f080351 to 0x7f080375 means this dropdown entry is not adjacent in value to
     * the seekbar thumb above it.
     */
    public static int miuix_appcompat_dropdown_listview_bg_dark = 0x7f080375;
    public static int miuix_appcompat_dropdown_listview_bg_light = 0x7f080376;
    /**
     * Here the dark and light values differ by three, 0x7f080377 against 0x7f08037a, not one. This
     * shows that a light id cannot be derived from its dark id by a fixed offset.
     */
    public static int miuix_appcompat_edit_text_bg_dark = 0x7f080377;
    public static int miuix_appcompat_edit_text_bg_light = 0x7f08037a;
    public static int miuix_appcompat_edit_text_clear_btn_dark = 0x7f08037b;
    public static int miuix_appcompat_edit_text_clear_btn_light = 0x7f08037c;
    public static int miuix_appcompat_edit_text_clear_btn_on_dark = 0x7f08037d;
    public static int miuix_appcompat_edit_text_clear_btn_on_light = 0x7f08037e;
    public static int miuix_appcompat_edit_text_pure_bg_dark = 0x7f08037f;
    public static int miuix_appcompat_edit_text_pure_bg_light = 0x7f080380;
    /**
     * The transparent bg pair starts at 0x7f08038b, after a gap from the pure bg light value
     * 0x7f080380.
     */
    public static int miuix_appcompat_edit_text_transparent_bg_dark = 0x7f08038b;
    public static int miuix_appcompat_edit_text_transparent_bg_light = 0x7f08038c;
    /**
     * The ic_edit_text_clear_btn fields are distinct from the edit_text_clear_btn fields above,
     * despite the similar names. For example, 0x7f0803dd here differs from 0x7f08037b there, so
     * swapping one name for the other changes the resource.
     */
    public static int miuix_appcompat_ic_edit_text_clear_btn_dark = 0x7f0803dd;
    public static int miuix_appcompat_ic_edit_text_clear_btn_light = 0x7f0803de;
    public static int miuix_appcompat_ic_edit_text_clear_btn_on_dark = 0x7f0803df;
    public static int miuix_appcompat_ic_edit_text_clear_btn_on_light = 0x7f0803e0;
    public static int miuix_appcompat_ic_visibility_selector_dark = 0x7f0803f5;
    public static int miuix_appcompat_ic_visibility_selector_light = 0x7f0803f6;
    public static int miuix_appcompat_immersion_window_bg_dark = 0x7f0803fd;
    public static int miuix_appcompat_immersion_window_bg_light = 0x7f0803fe;
    public static int miuix_appcompat_immersion_window_fg_dark = 0x7f0803ff;
    public static int miuix_appcompat_immersion_window_fg_light = 0x7f080400;
    /**
     * The dropdown popup list item backgrounds have a plain stem plus first, last, middle and
     * single stems, each in dark and light. Sorting by name interleaves them, so the plain dark
     * field is at 0x7f080407 while the plain light field lands at 0x7f08040c, after the first and
     * last pairs.
     */
    public static int miuix_appcompat_list_item_bg_dropdown_popup_dark = 0x7f080407;
    public static int miuix_appcompat_list_item_bg_dropdown_popup_first_dark = 0x7f080408;
    public static int miuix_appcompat_list_item_bg_dropdown_popup_first_light = 0x7f080409;
    public static int miuix_appcompat_list_item_bg_dropdown_popup_last_dark = 0x7f08040a;
    public static int miuix_appcompat_list_item_bg_dropdown_popup_last_light = 0x7f08040b;
    public static int miuix_appcompat_list_item_bg_dropdown_popup_light = 0x7f08040c;
    public static int miuix_appcompat_list_item_bg_dropdown_popup_middle_dark = 0x7f08040d;
    public static int miuix_appcompat_list_item_bg_dropdown_popup_middle_light = 0x7f08040e;
    public static int miuix_appcompat_list_item_bg_dropdown_popup_single_dark = 0x7f08040f;
    public static int miuix_appcompat_list_item_bg_dropdown_popup_single_light = 0x7f080410;
    /**
     * The foreground pair for the same dropdown popup items starts at 0x7f08041a, not right after
     * the single light background at 0x7f080410.
     */
    public static int miuix_appcompat_list_item_fg_dropdown_popup_dark = 0x7f08041a;
    public static int miuix_appcompat_list_item_fg_dropdown_popup_light = 0x7f08041b;
    /**
     * The four popup_mask fields hold consecutive values 0x7f080452 through 0x7f080455, matching
     * their numeric suffixes 1 to 4. They have no dark or light variants.
     */
    public static int miuix_appcompat_popup_mask_1 = 0x7f080452;
    public static int miuix_appcompat_popup_mask_2 = 0x7f080453;
    public static int miuix_appcompat_popup_mask_3 = 0x7f080454;
    public static int miuix_appcompat_popup_mask_4 = 0x7f080455;
    /**
     * The progressbar entries group into horizontal stems (bg, plain and primary) and
     * indeterminate stems (bg, circle and plain), each with dark before light. The contiguous
     * values run from 0x7f080456 to 0x7f080461, which is 12 fields.
     */
    public static int miuix_appcompat_progressbar_horizontal_bg_dark = 0x7f080456;
    public static int miuix_appcompat_progressbar_horizontal_bg_light = 0x7f080457;
    public static int miuix_appcompat_progressbar_horizontal_dark = 0x7f080458;
    public static int miuix_appcompat_progressbar_horizontal_light = 0x7f080459;
    public static int miuix_appcompat_progressbar_horizontal_primary_dark = 0x7f08045a;
    public static int miuix_appcompat_progressbar_horizontal_primary_light = 0x7f08045b;
    public static int miuix_appcompat_progressbar_indeterminate_bg_dark = 0x7f08045c;
    public static int miuix_appcompat_progressbar_indeterminate_bg_light = 0x7f08045d;
    public static int miuix_appcompat_progressbar_indeterminate_circle_dark = 0x7f08045e;
    public static int miuix_appcompat_progressbar_indeterminate_circle_light = 0x7f08045f;
    public static int miuix_appcompat_progressbar_indeterminate_dark = 0x7f080460;
    public static int miuix_appcompat_progressbar_indeterminate_light = 0x7f080461;
    /**
     * The seekbar progress fields pair custom and plain stems, each for bg and foreground, in dark
     * and light. This gives eight contiguous values from 0x7f080478 to 0x7f08047f.
     */
    public static int miuix_appcompat_seekbar_progress_bg_custom_dark = 0x7f080478;
    public static int miuix_appcompat_seekbar_progress_bg_custom_light = 0x7f080479;
    public static int miuix_appcompat_seekbar_progress_bg_dark = 0x7f08047a;
    public static int miuix_appcompat_seekbar_progress_bg_light = 0x7f08047b;
    public static int miuix_appcompat_seekbar_progress_custom_dark = 0x7f08047c;
    public static int miuix_appcompat_seekbar_progress_custom_light = 0x7f08047d;
    public static int miuix_appcompat_seekbar_progress_dark = 0x7f08047e;
    public static int miuix_appcompat_seekbar_progress_light = 0x7f08047f;
    /**
     * The slider shadow is a single entry with no dark or light counterpart.
     */
    public static int miuix_appcompat_sliding_btn_slider_shadow = 0x7f08049a;
    /**
     * Each text select handle position (left, middle and right) has three fields: dark, light and
     * mtrl_alpha. These give nine contiguous values from 0x7f0804a9 to 0x7f0804b1.
     */
    public static int miuix_appcompat_text_select_handle_left_dark = 0x7f0804a9;
    public static int miuix_appcompat_text_select_handle_left_light = 0x7f0804aa;
    public static int miuix_appcompat_text_select_handle_left_mtrl_alpha = 0x7f0804ab;
    public static int miuix_appcompat_text_select_handle_middle_dark = 0x7f0804ac;
    public static int miuix_appcompat_text_select_handle_middle_light = 0x7f0804ad;
    public static int miuix_appcompat_text_select_handle_middle_mtrl_alpha = 0x7f0804ae;
    public static int miuix_appcompat_text_select_handle_right_dark = 0x7f0804af;
    public static int miuix_appcompat_text_select_handle_right_light = 0x7f0804b0;
    public static int miuix_appcompat_text_select_handle_right_mtrl_alpha = 0x7f0804b1;
    /**
     * This popup window list item foreground is a single entry at 0x7f0804cc. It is separate from
     * the themed dropdown popup foreground pair at 0x7f08041a and 0x7f08041b.
     */
    public static int miuix_popup_window_list_item_fg = 0x7f0804cc;
    /**
     * The sbl entries run contiguously from 0x7f08050a to 0x7f080512. The loading progress names
     * carry only a light variant, and the simple indicator names vary by body or header and by
     * blue or gray instead of dark and light.
     */
    public static int miuix_sbl_loading_progress_bg_light = 0x7f08050a;
    public static int miuix_sbl_loading_progress_circle_light = 0x7f08050b;
    public static int miuix_sbl_loading_progress_circle_light_svg = 0x7f08050c;
    public static int miuix_sbl_simple_indicator_locked_body_blue = 0x7f08050d;
    public static int miuix_sbl_simple_indicator_locked_body_gray = 0x7f08050e;
    public static int miuix_sbl_simple_indicator_locked_header_blue = 0x7f08050f;
    public static int miuix_sbl_simple_indicator_locked_header_gray = 0x7f080510;
    public static int miuix_sbl_tracking_progress_circle_bg = 0x7f080511;
    public static int miuix_sbl_tracking_progress_ellipse_bg = 0x7f080512;
    /**
     * The notification block runs from 0x7f08053b to 0x7f080547 but skips 0x7f080543, between
     * notification_icon_background and notification_template_icon_bg. Stepping by one through this
     * block would therefore reach an id that no field here holds.
     */
    public static int notification_action_background = 0x7f08053b;
    public static int notification_bg = 0x7f08053c;
    public static int notification_bg_low = 0x7f08053d;
    public static int notification_bg_low_normal = 0x7f08053e;
    public static int notification_bg_low_pressed = 0x7f08053f;
    public static int notification_bg_normal = 0x7f080540;
    public static int notification_bg_normal_pressed = 0x7f080541;
    public static int notification_icon_background = 0x7f080542;
    public static int notification_template_icon_bg = 0x7f080544;
    public static int notification_template_icon_low_bg = 0x7f080545;
    public static int notification_tile_bg = 0x7f080546;
    public static int notify_panel_notification_icon_bg = 0x7f080547;
    /**
     * The tooltip frame pair sits at 0x7f0805ab and 0x7f0805ac, which are the highest values in
     * the class.
     */
    public static int tooltip_frame_dark = 0x7f0805ab;
    public static int tooltip_frame_light = 0x7f0805ac;

    /**
     * A private constructor together with the final class means the type exists only as a holder
     * of static fields. Any call to new R$drawable() outside this class fails to compile.
     */
    private R$drawable() {
    }
}
