/*
 * Maps drawable names to the integer resource IDs that Android resource lookups take, such as
 * Resources.getDrawable or ContextCompat.getDrawable, so widget code can name an image without a
 * path. The class has no behaviour and no instance state: each field is one ID, read where a
 * drawable or an attribute value is needed. Every value starts with 0x7f08, and reading top to
 * bottom the names run in sorted order while the values only grow, so a later name never gets a
 * smaller number. The fields are static but not final, and that shapes how they may be used in
 * Java source.
 */
package miuix.miuixbasewidget;

/**
 * Final with a private constructor, so the class is neither subclassed nor instantiated and acts
 * only as a namespace for its static fields. Reference an ID through the class, as
 * R$drawable.abc_vector_test, never through an instance.
 */
public final class R$drawable {
    /**
     * Non-final static int, so Java does not treat it as a constant expression: it cannot be a
     * switch case label or an annotation element value, and comparing a view's drawable ID against
     * it needs an if/else chain or equals test instead. None of the values here is 0, the value
     * Android uses for no resource, so a lookup result of 0 never matches any field.
     */
    public static int abc_ab_share_pack_mtrl_alpha = 0x7f080038;
    public static int abc_action_bar_item_background_material = 0x7f080039;
    public static int abc_btn_borderless_material = 0x7f08003a;
    public static int abc_btn_check_material = 0x7f08003b;
    public static int abc_btn_check_material_anim = 0x7f08003c;
    /**
     * The _000 and _015 suffixes below form pairs whose values differ by one (0x7f08003d and
     * 0x7f08003e), because the names sort next to each other and the IDs follow that order.
     */
    public static int abc_btn_check_to_on_mtrl_000 = 0x7f08003d;
    public static int abc_btn_check_to_on_mtrl_015 = 0x7f08003e;
    public static int abc_btn_colored_material = 0x7f08003f;
    public static int abc_btn_default_mtrl_shape = 0x7f080040;
    public static int abc_btn_radio_material = 0x7f080041;
    public static int abc_btn_radio_material_anim = 0x7f080042;
    public static int abc_btn_radio_to_on_mtrl_000 = 0x7f080043;
    public static int abc_btn_radio_to_on_mtrl_015 = 0x7f080044;
    /**
     * The switch pair breaks the pattern of the check and radio pairs above: it uses five-digit
     * suffixes, _00001 and _00012, and has no _material or _anim entry. Refer to each by its exact
     * name.
     */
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
    /**
     * Last of the abc_ group at 0x7f080086; the next field, btn_checkbox_checked_mtrl, holds
     * 0x7f0800ab. IDs in this class need only be distinct, not consecutive, so code must never
     * derive one ID from another by adding an offset.
     */
    public static int abc_vector_test = 0x7f080086;
    /**
     * The four checkbox entries run from 0x7f0800ab to 0x7f0800ae and the radio entries start at
     * 0x7f0800b0, another skip of one value. The checked/unchecked names pair each state with a
     * transition, and they hold distinct IDs that are never interchangeable.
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
     * From here each action icon comes as a _dark and _light pair, and because dark sorts before
     * light, the pair holds adjacent values, as add_secret_dark 0x7f080194 and add_secret_light
     * 0x7f080195. Code picking an icon for the current theme chooses between the two fields;
     * neither is a fallback for the other.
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
     * Favorite has six entries, not two: the _disable_ and _normal_ variants sort between and
     * after the plain names, so favorite_dark 0x7f0801ac and favorite_light 0x7f0801af are not
     * adjacent. The adjacent-pair rule above holds only within a name that has no variant.
     */
    public static int miuix_action_icon_favorite_dark = 0x7f0801ac;
    public static int miuix_action_icon_favorite_disable_dark = 0x7f0801ad;
    public static int miuix_action_icon_favorite_disable_light = 0x7f0801ae;
    public static int miuix_action_icon_favorite_light = 0x7f0801af;
    public static int miuix_action_icon_favorite_normal_dark = 0x7f0801b0;
    public static int miuix_action_icon_favorite_normal_light = 0x7f0801b1;
    /**
     * The immersion_ icons are separate fields from the plain close, confirm, delete and more
     * entries, with their own IDs, so switching a view between the two styles means swapping which
     * field is passed to the lookup.
     */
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
     * Unfavorite repeats the six-entry layout of favorite, from 0x7f0801ee to 0x7f0801f3, with the
     * disable variants again sorting between the plain dark and light names.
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
     * This name is spelled appcomat, not appcompat, and code must use it exactly so. It sorts
     * ahead of every appcompat name ('a' comes before 'p'), which is why it holds 0x7f0801f8 while
     * the appcompat group below starts at 0x7f08028b.
     */
    public static int miuix_appcomat_page_indicator_bg_dark = 0x7f0801f8;
    public static int miuix_appcomat_page_indicator_bg_light = 0x7f0801f9;
    /**
     * The first alphabet indexer entry has no _light suffix, while the second carries _dark; the
     * overlay pair below has both. Theme selection for the background therefore chooses between a
     * plain name and a _dark name, not a dark/light pair.
     */
    public static int miuix_appcompat_alphabet_indexer_bg = 0x7f08028b;
    public static int miuix_appcompat_alphabet_indexer_bg_dark = 0x7f08028c;
    public static int miuix_appcompat_alphabet_indexer_overlay_dark = 0x7f08028d;
    public static int miuix_appcompat_alphabet_indexer_overlay_light = 0x7f08028e;
    /**
     * The view2 names sort before the plain view names because '2' orders before '_', so every
     * sort_tab_view2 entry holds a lower ID than the sort_tab_view entries, for example
     * view2_normal_light 0x7f08029c against view_dark 0x7f08029d.
     */
    public static int miuix_appcompat_arrow_filter_sort_tab_view2_activated_dark = 0x7f080297;
    public static int miuix_appcompat_arrow_filter_sort_tab_view2_activated_light = 0x7f080298;
    public static int miuix_appcompat_arrow_filter_sort_tab_view2_dark = 0x7f080299;
    public static int miuix_appcompat_arrow_filter_sort_tab_view2_light = 0x7f08029a;
    public static int miuix_appcompat_arrow_filter_sort_tab_view2_normal_dark = 0x7f08029b;
    public static int miuix_appcompat_arrow_filter_sort_tab_view2_normal_light = 0x7f08029c;
    public static int miuix_appcompat_arrow_filter_sort_tab_view_dark = 0x7f08029d;
    public static int miuix_appcompat_arrow_filter_sort_tab_view_light = 0x7f08029e;
    public static int miuix_appcompat_arrow_filter_sort_tab_view_selected_dark = 0x7f08029f;
    public static int miuix_appcompat_arrow_filter_sort_tab_view_selected_light = 0x7f0802a0;
    public static int miuix_appcompat_arrow_filter_sort_tab_view_selector_dark = 0x7f0802a1;
    public static int miuix_appcompat_arrow_filter_sort_tab_view_selector_light = 0x7f0802a2;
    /**
     * A single entry with no dark or light variant, so the same ID serves either theme.
     */
    public static int miuix_appcompat_fab_empty_holder = 0x7f080399;
    public static int miuix_appcompat_filter_sort_hover_bg = 0x7f08039a;
    /**
     * The filter and sort tab backgrounds split along several axes, as blur or not, normal or
     * selected, dark or light, and sometimes _secondary, each as its own ID. Code must assemble
     * the choice from separate fields; no field is built from another by changing a suffix.
     */
    public static int miuix_appcompat_filter_sort_tab_view2_bg_blur_normal_dark = 0x7f08039b;
    public static int miuix_appcompat_filter_sort_tab_view2_bg_blur_normal_light = 0x7f08039c;
    public static int miuix_appcompat_filter_sort_tab_view2_bg_blur_selected_dark = 0x7f08039d;
    public static int miuix_appcompat_filter_sort_tab_view2_bg_blur_selected_light = 0x7f08039e;
    public static int miuix_appcompat_filter_sort_tab_view2_bg_dark = 0x7f08039f;
    public static int miuix_appcompat_filter_sort_tab_view2_bg_dark_secondary = 0x7f0803a0;
    public static int miuix_appcompat_filter_sort_tab_view2_bg_light = 0x7f0803a1;
    public static int miuix_appcompat_filter_sort_tab_view2_bg_light_secondary = 0x7f0803a2;
    public static int miuix_appcompat_filter_sort_tab_view2_bg_normal_dark = 0x7f0803a3;
    public static int miuix_appcompat_filter_sort_tab_view2_bg_normal_dark_secondary = 0x7f0803a4;
    public static int miuix_appcompat_filter_sort_tab_view2_bg_normal_light = 0x7f0803a5;
    public static int miuix_appcompat_filter_sort_tab_view2_bg_normal_light_secondary = 0x7f0803a6;
    public static int miuix_appcompat_filter_sort_tab_view2_bg_selected_dark = 0x7f0803a7;
    public static int miuix_appcompat_filter_sort_tab_view2_bg_selected_dark_secondary = 0x7f0803a8;
    public static int miuix_appcompat_filter_sort_tab_view2_bg_selected_light = 0x7f0803a9;
    public static int miuix_appcompat_filter_sort_tab_view2_bg_selected_light_secondary = 0x7f0803aa;
    /**
     * Foreground entries follow the background ones because fg sorts after bg. Within them,
     * blur_dark 0x7f0803ab and blur_light 0x7f0803b0 sit five apart because the hovered variants
     * sort between them.
     */
    public static int miuix_appcompat_filter_sort_tab_view2_fg_blur_dark = 0x7f0803ab;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_blur_hovered_activated_dark = 0x7f0803ac;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_blur_hovered_activated_light = 0x7f0803ad;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_blur_hovered_dark = 0x7f0803ae;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_blur_hovered_light = 0x7f0803af;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_blur_light = 0x7f0803b0;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_blur_pressed_dark = 0x7f0803b1;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_blur_pressed_light = 0x7f0803b2;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_dark = 0x7f0803b3;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_dark_secondary = 0x7f0803b4;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_hovered_activated_dark = 0x7f0803b5;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_hovered_activated_dark_secondary = 0x7f0803b6;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_hovered_activated_light = 0x7f0803b7;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_hovered_activated_light_secondary = 0x7f0803b8;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_hovered_dark = 0x7f0803b9;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_hovered_dark_secondary = 0x7f0803ba;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_hovered_light = 0x7f0803bb;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_hovered_light_secondary = 0x7f0803bc;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_light = 0x7f0803bd;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_normal_dark = 0x7f0803be;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_normal_dark_secondary = 0x7f0803bf;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_normal_light = 0x7f0803c0;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_normal_light_secondary = 0x7f0803c1;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_pressed_dark = 0x7f0803c2;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_pressed_dark_secondary = 0x7f0803c3;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_pressed_light = 0x7f0803c4;
    public static int miuix_appcompat_filter_sort_tab_view2_fg_pressed_light_secondary = 0x7f0803c5;
    /**
     * This hover entry exists only as normal_light_secondary, with no dark or non-secondary
     * variant in the class. It sorts after every fg_ name because 'h' follows 'f', giving it
     * 0x7f0803c6.
     */
    public static int miuix_appcompat_filter_sort_tab_view2_hover_normal_light_secondary = 0x7f0803c6;
    public static int miuix_appcompat_filter_sort_tab_view_bg_dark = 0x7f0803c7;
    public static int miuix_appcompat_filter_sort_tab_view_bg_light = 0x7f0803c8;
    public static int miuix_appcompat_filter_sort_tab_view_bg_normal = 0x7f0803c9;
    /**
     * The view2 background is only _translucent, while the plain sort view backgrounds below come
     * as a dark/light pair.
     */
    public static int miuix_appcompat_filter_sort_view2_bg_translucent = 0x7f0803ca;
    public static int miuix_appcompat_filter_sort_view_bg_dark = 0x7f0803cb;
    public static int miuix_appcompat_filter_sort_view_bg_light = 0x7f0803cc;
    /**
     * The hyper progress seekbar has four IDs, a bg pair and a plain pair, each split by theme;
     * these two pairs are distinct resources, not one set with different names.
     */
    public static int miuix_appcompat_hyper_progress_seekbar_bg_dark = 0x7f0803d9;
    public static int miuix_appcompat_hyper_progress_seekbar_bg_light = 0x7f0803da;
    public static int miuix_appcompat_hyper_progress_seekbar_dark = 0x7f0803db;
    public static int miuix_appcompat_hyper_progress_seekbar_light = 0x7f0803dc;
    public static int miuix_appcompat_ic_message_view_arrow_default_dark = 0x7f0803e5;
    public static int miuix_appcompat_ic_message_view_arrow_default_light = 0x7f0803e6;
    public static int miuix_appcompat_ic_message_view_arrow_error_dark = 0x7f0803e7;
    public static int miuix_appcompat_ic_message_view_arrow_error_light = 0x7f0803e8;
    /**
     * Guide has no _dark arrow: the unsuffixed guide name sorts before guide_light as a shorter
     * prefix, so it holds 0x7f0803e9 and guide_light 0x7f0803ea. The close icons below do have a
     * guide_dark entry.
     */
    public static int miuix_appcompat_ic_message_view_arrow_guide = 0x7f0803e9;
    public static int miuix_appcompat_ic_message_view_arrow_guide_light = 0x7f0803ea;
    public static int miuix_appcompat_ic_message_view_arrow_warning_dark = 0x7f0803eb;
    public static int miuix_appcompat_ic_message_view_arrow_warning_light = 0x7f0803ec;
    /**
     * Close icons mirror the arrow icons by kind (default, error, guide, warning) and theme,
     * giving eight IDs from 0x7f0803ed to 0x7f0803f4, with the pairs in the same order as the
     * arrow set above.
     */
    public static int miuix_appcompat_ic_message_view_close_default_dark = 0x7f0803ed;
    public static int miuix_appcompat_ic_message_view_close_default_light = 0x7f0803ee;
    public static int miuix_appcompat_ic_message_view_close_error_dark = 0x7f0803ef;
    public static int miuix_appcompat_ic_message_view_close_error_light = 0x7f0803f0;
    public static int miuix_appcompat_ic_message_view_close_guide_dark = 0x7f0803f1;
    public static int miuix_appcompat_ic_message_view_close_guide_light = 0x7f0803f2;
    public static int miuix_appcompat_ic_message_view_close_warning_dark = 0x7f0803f3;
    public static int miuix_appcompat_ic_message_view_close_warning_light = 0x7f0803f4;
    /**
     * Message view backgrounds use the same four kinds times two themes as the icons above, so for
     * each kind and theme the view's background, arrow and close icon come from three separate
     * fields.
     */
    public static int miuix_appcompat_message_view_bg_default_dark = 0x7f080440;
    public static int miuix_appcompat_message_view_bg_default_light = 0x7f080441;
    public static int miuix_appcompat_message_view_bg_error_dark = 0x7f080442;
    public static int miuix_appcompat_message_view_bg_error_light = 0x7f080443;
    public static int miuix_appcompat_message_view_bg_guide_dark = 0x7f080444;
    public static int miuix_appcompat_message_view_bg_guide_light = 0x7f080445;
    public static int miuix_appcompat_message_view_bg_warning_dark = 0x7f080446;
    public static int miuix_appcompat_message_view_bg_warning_light = 0x7f080447;
    /**
     * The miuix_hyper and miuix_ic names sort after all miuix_appcompat names, which is why these
     * values jump to 0x7f0804c6 and above.
     */
    public static int miuix_hyper_progressbar_light_head = 0x7f0804c6;
    /**
     * A plain and a _selected ID for the same icon; a view showing selection switches between
     * these two values.
     */
    public static int miuix_ic_omit = 0x7f0804c7;
    public static int miuix_ic_omit_selected = 0x7f0804c8;
    /**
     * The notification_ entries run from 0x7f08053b to 0x7f080542, and the template entry below
     * holds 0x7f080544, skipping one value.
     */
    public static int notification_action_background = 0x7f08053b;
    public static int notification_bg = 0x7f08053c;
    public static int notification_bg_low = 0x7f08053d;
    public static int notification_bg_low_normal = 0x7f08053e;
    public static int notification_bg_low_pressed = 0x7f08053f;
    public static int notification_bg_normal = 0x7f080540;
    public static int notification_bg_normal_pressed = 0x7f080541;
    public static int notification_icon_background = 0x7f080542;
    /**
     * notification_template sorts before notification_tile ('e' before 'i'), and notify_panel
     * follows both because "notify" sorts after "notification".
     */
    public static int notification_template_icon_bg = 0x7f080544;
    public static int notification_template_icon_low_bg = 0x7f080545;
    public static int notification_tile_bg = 0x7f080546;
    public static int notify_panel_notification_icon_bg = 0x7f080547;
    /**
     * The only tooltip entries, a dark/light pair at the end of the class, holding the two highest
     * values here.
     */
    public static int tooltip_frame_dark = 0x7f0805ab;
    public static int tooltip_frame_light = 0x7f0805ac;

    /**
     * Private and empty so no instance can exist; all access to the IDs goes through the static
     * fields.
     */
    private R$drawable() {
    }
}
