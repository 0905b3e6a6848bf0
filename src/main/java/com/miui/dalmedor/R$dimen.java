/*
 * Maps 297 dimension resource names to integer ids, one public static int field each, with values
 * rising by exactly one from each field to the next, from 0x7f070a50 through 0x7f070b78. The class
 * computes nothing and has no methods: a caller reads a field and passes the id to Android's
 * resource APIs to obtain the actual size for the current configuration. Because the fields are
 * not final, Java reads each value from the field at run time instead of copying it into the
 * caller when compiling, and any reassignment is seen by every later reader in the process.
 */
package com.miui.dalmedor;

// Android generated dimension resource ids.
public final class R$dimen {
    /**
     * First id in the class; every later id equals this base plus the field's zero-based position,
     * so the fifth field, nextpay_community_search_result_item_line_height, is 0x7f070a50 + 4 =
     * 0x7f070a54. Inserting or removing a field here would shift all ids below it, so values must
     * be kept in step with the resource table they index.
     */
    public static int nextpay_choose_city_value_row_text_view_height = 0x7f070a50;
    public static int nextpay_choose_city_value_row_title_font_size = 0x7f070a51;
    public static int nextpay_choose_city_value_section_height = 0x7f070a52;
    public static int nextpay_choose_city_value_section_title_font_size = 0x7f070a53;
    /**
     * These two ids, 0x7f070a54 and 0x7f070a55, sit between the choose-city block and the coupon
     * block and belong to neither; each is looked up on its own like every other field.
     */
    public static int nextpay_community_search_result_item_line_height = 0x7f070a54;
    public static int nextpay_community_search_result_item_name_text_size = 0x7f070a55;
    /**
     * Coupon dimensions run from here, at position 6 and so 0x7f070a50 + 6 = 0x7f070a56, through
     * nextpay_coupon_use_desc_text_size at 0x7f070a78, giving 0x78 - 0x56 + 1 = 35 consecutive
     * ids.
     */
    public static int nextpay_coupon_bottom_layout = 0x7f070a56;
    /**
     * The plain corner radius and its bottom-left and bottom-right variants are three separate
     * ids; this class holds only ids, so nothing here ties the three sizes together, and changing
     * one resource value leaves the other two as they are.
     */
    public static int nextpay_coupon_dialog_bg_corner_radius = 0x7f070a57;
    public static int nextpay_coupon_dialog_bg_corner_radius_bottom_left = 0x7f070a58;
    public static int nextpay_coupon_dialog_bg_corner_radius_bottom_right = 0x7f070a59;
    public static int nextpay_coupon_dialog_margin_horizontal = 0x7f070a5a;
    public static int nextpay_coupon_dialog_min_height = 0x7f070a5b;
    public static int nextpay_coupon_dialog_padding_bottom = 0x7f070a5c;
    public static int nextpay_coupon_dialog_padding_left = 0x7f070a5d;
    public static int nextpay_coupon_dialog_padding_right = 0x7f070a5e;
    public static int nextpay_coupon_dialog_padding_top = 0x7f070a5f;
    /**
     * The coupon error-state sizes that follow, from 0x7f070a60 to 0x7f070a68, cover margins, text
     * sizes and icon width and height as independent entries; a layout needing both icon
     * dimensions must read both ids.
     */
    public static int nextpay_coupon_error_content_margin_bottom = 0x7f070a60;
    public static int nextpay_coupon_error_content_text_size = 0x7f070a61;
    public static int nextpay_coupon_error_height = 0x7f070a62;
    public static int nextpay_coupon_error_icon_height = 0x7f070a63;
    public static int nextpay_coupon_error_icon_margin_bottom = 0x7f070a64;
    public static int nextpay_coupon_error_icon_width = 0x7f070a65;
    public static int nextpay_coupon_error_margin_top = 0x7f070a66;
    public static int nextpay_coupon_error_title_margin_bottom = 0x7f070a67;
    public static int nextpay_coupon_error_title_text_size = 0x7f070a68;
    /**
     * Coupon list item sizes start at 0x7f070a69; padding is split into four ids for bottom, left,
     * right and top, so uniform padding still means reading four fields.
     */
    public static int nextpay_coupon_item_amount_text_size = 0x7f070a69;
    public static int nextpay_coupon_item_height = 0x7f070a6a;
    public static int nextpay_coupon_item_icon_selected_margin_end = 0x7f070a6b;
    public static int nextpay_coupon_item_name_text_size = 0x7f070a6c;
    public static int nextpay_coupon_item_padding_bottom = 0x7f070a6d;
    public static int nextpay_coupon_item_padding_left = 0x7f070a6e;
    public static int nextpay_coupon_item_padding_right = 0x7f070a6f;
    public static int nextpay_coupon_item_padding_top = 0x7f070a70;
    public static int nextpay_coupon_item_radius = 0x7f070a71;
    public static int nextpay_coupon_item_rule_text_size = 0x7f070a72;
    public static int nextpay_coupon_item_space = 0x7f070a73;
    public static int nextpay_coupon_item_valid_time_text_size = 0x7f070a74;
    public static int nextpay_coupon_margin_top = 0x7f070a75;
    public static int nextpay_coupon_not_select_margin_bottom = 0x7f070a76;
    public static int nextpay_coupon_not_select_margin_top = 0x7f070a77;
    public static int nextpay_coupon_use_desc_text_size = 0x7f070a78;
    /**
     * Door-card dimensions begin at position 41, which is 0x29, giving 0x7f070a50 + 0x29 =
     * 0x7f070a79, and continue to 0x7f070af8, the largest block in the class at 128 ids.
     */
    public static int nextpay_door_card_action_issue_card_art_margin_top = 0x7f070a79;
    public static int nextpay_door_card_art_list_item_bg_corners_radius = 0x7f070a7a;
    public static int nextpay_door_card_art_list_item_bg_stroke_width = 0x7f070a7b;
    public static int nextpay_door_card_art_list_item_corner_radius = 0x7f070a7c;
    public static int nextpay_door_card_center_content_desc_text_size = 0x7f070a7d;
    /**
     * The community sub-block runs from 0x7f070a7e to 0x7f070ab3, 54 ids covering buttons, list
     * position rows, recommendations, the search box, search results and tags.
     */
    public static int nextpay_door_card_community_btn_margin_bottom = 0x7f070a7e;
    public static int nextpay_door_card_community_btn_margin_left = 0x7f070a7f;
    public static int nextpay_door_card_community_btn_margin_right = 0x7f070a80;
    public static int nextpay_door_card_community_edit_text_font_size = 0x7f070a81;
    public static int nextpay_door_card_community_empty_margin_top = 0x7f070a82;
    public static int nextpay_door_card_community_list_position_height = 0x7f070a83;
    public static int nextpay_door_card_community_list_position_line_height = 0x7f070a84;
    public static int nextpay_door_card_community_list_position_line_margin_top = 0x7f070a85;
    public static int nextpay_door_card_community_list_position_margin_horizontal = 0x7f070a86;
    public static int nextpay_door_card_community_list_position_margin_top = 0x7f070a87;
    public static int nextpay_door_card_community_list_position_value_text_size = 0x7f070a88;
    public static int nextpay_door_card_community_list_recommend_margin_left = 0x7f070a89;
    public static int nextpay_door_card_community_list_recommend_margin_right = 0x7f070a8a;
    public static int nextpay_door_card_community_list_recommend_margin_top = 0x7f070a8b;
    public static int nextpay_door_card_community_list_recommend_title_text_size = 0x7f070a8c;
    public static int nextpay_door_card_community_list_rl_margin_top = 0x7f070a8d;
    public static int nextpay_door_card_community_list_search_bg_corners_raduis = 0x7f070a8e;
    public static int nextpay_door_card_community_list_tag_margin_top = 0x7f070a8f;
    public static int nextpay_door_card_community_open_location_size = 0x7f070a90;
    public static int nextpay_door_card_community_open_location_top = 0x7f070a91;
    public static int nextpay_door_card_community_open_location_width = 0x7f070a92;
    public static int nextpay_door_card_community_result_empty_hint_text_size = 0x7f070a93;
    public static int nextpay_door_card_community_result_empty_hint_text_top = 0x7f070a94;
    public static int nextpay_door_card_community_search_cancel_margin_left = 0x7f070a95;
    public static int nextpay_door_card_community_search_cancel_margin_right = 0x7f070a96;
    public static int nextpay_door_card_community_search_cancel_text_size = 0x7f070a97;
    /**
     * Search input sizes here include drawable padding, left margin, left and right padding and
     * text size as five distinct ids, each resolved separately by whoever builds that input.
     */
    public static int nextpay_door_card_community_search_et_drawable_padding = 0x7f070a98;
    public static int nextpay_door_card_community_search_et_margin_left = 0x7f070a99;
    public static int nextpay_door_card_community_search_et_padding_left = 0x7f070a9a;
    public static int nextpay_door_card_community_search_et_padding_right = 0x7f070a9b;
    public static int nextpay_door_card_community_search_et_text_size = 0x7f070a9c;
    public static int nextpay_door_card_community_search_input_margin_left = 0x7f070a9d;
    public static int nextpay_door_card_community_search_layout_height = 0x7f070a9e;
    public static int nextpay_door_card_community_search_layout_margin_top = 0x7f070a9f;
    public static int nextpay_door_card_community_search_result_empty_hint_text_size = 0x7f070aa0;
    public static int nextpay_door_card_community_search_result_empty_ll_margin_left = 0x7f070aa1;
    public static int nextpay_door_card_community_search_result_empty_ll_margin_right = 0x7f070aa2;
    public static int nextpay_door_card_community_search_result_empty_ll_margin_top = 0x7f070aa3;
    public static int nextpay_door_card_community_search_result_empty_value_text_size = 0x7f070aa4;
    public static int nextpay_door_card_community_search_result_item_height = 0x7f070aa5;
    public static int nextpay_door_card_community_search_result_list_margin_left = 0x7f070aa6;
    public static int nextpay_door_card_community_search_result_list_margin_right = 0x7f070aa7;
    public static int nextpay_door_card_community_search_result_list_margin_top = 0x7f070aa8;
    public static int nextpay_door_card_community_space_height = 0x7f070aa9;
    public static int nextpay_door_card_community_tag_bg_corners_radius = 0x7f070aaa;
    /**
     * Tag group spacing is given as separate horizontal and vertical ids, so the two gaps can
     * differ in the resource values without any change to this class.
     */
    public static int nextpay_door_card_community_tag_group_horizontal_spacing = 0x7f070aab;
    public static int nextpay_door_card_community_tag_group_text_size = 0x7f070aac;
    public static int nextpay_door_card_community_tag_group_vertical_spacing = 0x7f070aad;
    public static int nextpay_door_card_community_tag_padding_bottom = 0x7f070aae;
    public static int nextpay_door_card_community_tag_padding_left = 0x7f070aaf;
    public static int nextpay_door_card_community_tag_padding_right = 0x7f070ab0;
    public static int nextpay_door_card_community_tag_padding_top = 0x7f070ab1;
    public static int nextpay_door_card_community_tag_text_drawable_padding = 0x7f070ab2;
    public static int nextpay_door_card_community_tag_text_size = 0x7f070ab3;
    public static int nextpay_door_card_guide_img_bg_radius = 0x7f070ab4;
    public static int nextpay_door_card_guide_img_height = 0x7f070ab5;
    /**
     * Issued-list option sizes start at 0x7f070ab6; the write text view has its own background
     * padding, radius, minimum height and minimum width ids.
     */
    public static int nextpay_door_card_issued_list_option_banner_margin_horizontal = 0x7f070ab6;
    public static int nextpay_door_card_issued_list_option_banner_margin_top = 0x7f070ab7;
    public static int nextpay_door_card_issued_list_option_subtitle_margin_top = 0x7f070ab8;
    public static int nextpay_door_card_issued_list_option_update_layout_padding_vertical = 0x7f070ab9;
    public static int nextpay_door_card_issued_list_option_write_tv_background_padding_horizontal = 0x7f070aba;
    public static int nextpay_door_card_issued_list_option_write_tv_background_padding_vertical = 0x7f070abb;
    public static int nextpay_door_card_issued_list_option_write_tv_background_radius = 0x7f070abc;
    public static int nextpay_door_card_issued_list_option_write_tv_min_height = 0x7f070abd;
    public static int nextpay_door_card_issued_list_option_write_tv_min_width = 0x7f070abe;
    /**
     * Door-card item sizes, 0x7f070abf to 0x7f070ac7, pair margins with title and description text
     * sizes.
     */
    public static int nextpay_door_card_item_arrow_margin_right = 0x7f070abf;
    public static int nextpay_door_card_item_car_key_text_margin_top = 0x7f070ac0;
    public static int nextpay_door_card_item_desc_text_size = 0x7f070ac1;
    public static int nextpay_door_card_item_height = 0x7f070ac2;
    public static int nextpay_door_card_item_logo_margin_left = 0x7f070ac3;
    public static int nextpay_door_card_item_text_margin_left = 0x7f070ac4;
    public static int nextpay_door_card_item_text_margin_top = 0x7f070ac5;
    public static int nextpay_door_card_item_title_margin_left = 0x7f070ac6;
    public static int nextpay_door_card_item_title_text_size = 0x7f070ac7;
    public static int nextpay_door_card_phone_number_drawable_adding = 0x7f070ac8;
    public static int nextpay_door_card_phone_number_height = 0x7f070ac9;
    public static int nextpay_door_card_phone_number_margin_top = 0x7f070aca;
    public static int nextpay_door_card_phone_number_text_size = 0x7f070acb;
    /**
     * Product list sizes run from 0x7f070acc to 0x7f070ae5, 26 ids, including the item border
     * layout's corner radius and stroke width and the logo's height, width and margins.
     */
    public static int nextpay_door_card_product_list_border_padding = 0x7f070acc;
    public static int nextpay_door_card_product_list_hint_text_size = 0x7f070acd;
    public static int nextpay_door_card_product_list_horizontal_margin = 0x7f070ace;
    public static int nextpay_door_card_product_list_item_bg_radius = 0x7f070acf;
    public static int nextpay_door_card_product_list_item_border_layout_bg_corner_radius = 0x7f070ad0;
    public static int nextpay_door_card_product_list_item_border_layout_bg_stroke_width = 0x7f070ad1;
    public static int nextpay_door_card_product_list_item_divider_height = 0x7f070ad2;
    public static int nextpay_door_card_product_list_item_height = 0x7f070ad3;
    public static int nextpay_door_card_product_list_item_line_margin_left = 0x7f070ad4;
    public static int nextpay_door_card_product_list_item_line_margin_right = 0x7f070ad5;
    public static int nextpay_door_card_product_list_item_line_margin_top = 0x7f070ad6;
    public static int nextpay_door_card_product_list_item_log_height = 0x7f070ad7;
    public static int nextpay_door_card_product_list_item_log_margin_left = 0x7f070ad8;
    public static int nextpay_door_card_product_list_item_log_margin_right = 0x7f070ad9;
    public static int nextpay_door_card_product_list_item_log_margin_top = 0x7f070ada;
    public static int nextpay_door_card_product_list_item_logo_width = 0x7f070adb;
    public static int nextpay_door_card_product_list_item_margin = 0x7f070adc;
    /**
     * This stroke width id, 0x7f070add, is separate from the border layout stroke width at
     * 0x7f070ad1; the two can hold different values.
     */
    public static int nextpay_door_card_product_list_item_stroke_widht = 0x7f070add;
    public static int nextpay_door_card_product_list_item_title_text_size = 0x7f070ade;
    public static int nextpay_door_card_product_list_item_width = 0x7f070adf;
    public static int nextpay_door_card_product_list_margin_top = 0x7f070ae0;
    public static int nextpay_door_card_product_list_padding_left = 0x7f070ae1;
    public static int nextpay_door_card_product_list_padding_right = 0x7f070ae2;
    public static int nextpay_door_card_product_list_padding_top = 0x7f070ae3;
    public static int nextpay_door_card_product_list_recycler_margin_top = 0x7f070ae4;
    public static int nextpay_door_card_product_list_textview_margin_top = 0x7f070ae5;
    /**
     * Selection page sizes: guide height plus operation-area padding given as horizontal, top and
     * vertical ids, 0x7f070ae6 to 0x7f070ae9.
     */
    public static int nextpay_door_card_select_guide_height = 0x7f070ae6;
    public static int nextpay_door_card_select_page_operation_area_padding_horizontal = 0x7f070ae7;
    public static int nextpay_door_card_select_page_operation_area_padding_top = 0x7f070ae8;
    public static int nextpay_door_card_select_page_operation_area_padding_vertical = 0x7f070ae9;
    public static int nextpay_door_card_sms_line_height = 0x7f070aea;
    public static int nextpay_door_card_sms_padding_left = 0x7f070aeb;
    public static int nextpay_door_card_sms_padding_right = 0x7f070aec;
    /**
     * SMS verification sizes end the door-card block at 0x7f070af8, the twelfth id from
     * 0x7f070aed.
     */
    public static int nextpay_door_card_verify_sms_agreement_margin_bottom = 0x7f070aed;
    public static int nextpay_door_card_verify_sms_agreement_margin_top = 0x7f070aee;
    public static int nextpay_door_card_verify_sms_agreement_text_size = 0x7f070aef;
    public static int nextpay_door_card_verify_sms_get_code_text_size = 0x7f070af0;
    public static int nextpay_door_card_verify_sms_item_height = 0x7f070af1;
    public static int nextpay_door_card_verify_sms_layout_horizontal_margin = 0x7f070af2;
    public static int nextpay_door_card_verify_sms_phone_number_iv_margin_end = 0x7f070af3;
    public static int nextpay_door_card_verify_sms_phone_number_iv_margin_start = 0x7f070af4;
    public static int nextpay_door_card_verify_sms_tips_margin_bottom = 0x7f070af5;
    public static int nextpay_door_card_verify_sms_tips_margin_horizontal = 0x7f070af6;
    public static int nextpay_door_card_verify_sms_tips_margin_top = 0x7f070af7;
    public static int nextpay_door_card_verify_sms_tips_text_size = 0x7f070af8;
    /**
     * Identity-check sizes start at position 169, which is 0xa9, giving 0x7f070a50 + 0xa9 =
     * 0x7f070af9, and run for ten ids to 0x7f070b02.
     */
    public static int nextpay_identity_check_desc_margin_start = 0x7f070af9;
    public static int nextpay_identity_check_divider_line_margin_start = 0x7f070afa;
    public static int nextpay_identity_check_divider_line_margin_top = 0x7f070afb;
    public static int nextpay_identity_check_protocol_title_size = 0x7f070afc;
    public static int nextpay_identity_check_scan_desc_margin_start = 0x7f070afd;
    public static int nextpay_identity_check_scan_title_margin_start = 0x7f070afe;
    public static int nextpay_identity_check_title_margin_start = 0x7f070aff;
    public static int nextpay_identity_check_title_size = 0x7f070b00;
    public static int nextpay_identity_check_verify_desc_margin_start = 0x7f070b01;
    public static int nextpay_identity_check_verify_title_margin_start = 0x7f070b02;
    /**
     * In-app payment sizes begin at position 179, which is 0xb3, so 0x7f070a50 + 0xb3 =
     * 0x7f070b03, and run to 0x7f070b44, 66 ids in all.
     */
    public static int nextpay_inapp_amount_text_size = 0x7f070b03;
    public static int nextpay_inapp_auto_resize_finger_view_text_margin_bottom = 0x7f070b04;
    public static int nextpay_inapp_auto_resize_finger_view_text_vertical_spacing = 0x7f070b05;
    public static int nextpay_inapp_bank_logo_height = 0x7f070b06;
    public static int nextpay_inapp_bank_logo_width = 0x7f070b07;
    /**
     * Chooser sizes for bank and promotion lists follow, 0x7f070b08 to 0x7f070b19; promotion
     * padding appears as a single value plus horizontal, left, right and vertical ids, five
     * lookups that the class does not reconcile.
     */
    public static int nextpay_inapp_choose_bank_bottom = 0x7f070b08;
    public static int nextpay_inapp_choose_bank_card_name_margin_left = 0x7f070b09;
    public static int nextpay_inapp_choose_bank_item_height = 0x7f070b0a;
    public static int nextpay_inapp_choose_bank_margin_top = 0x7f070b0b;
    public static int nextpay_inapp_choose_bank_padding_left = 0x7f070b0c;
    public static int nextpay_inapp_choose_bank_padding_right = 0x7f070b0d;
    public static int nextpay_inapp_choose_checked_margin_start = 0x7f070b0e;
    public static int nextpay_inapp_choose_promotion_itme_height = 0x7f070b0f;
    public static int nextpay_inapp_choose_promotion_margin_left = 0x7f070b10;
    public static int nextpay_inapp_choose_promotion_margin_right = 0x7f070b11;
    public static int nextpay_inapp_choose_promotion_padding = 0x7f070b12;
    public static int nextpay_inapp_choose_promotion_padding_horizontal = 0x7f070b13;
    public static int nextpay_inapp_choose_promotion_padding_left = 0x7f070b14;
    public static int nextpay_inapp_choose_promotion_padding_right = 0x7f070b15;
    public static int nextpay_inapp_choose_promotion_padding_vertical = 0x7f070b16;
    public static int nextpay_inapp_choose_promotion_radius = 0x7f070b17;
    public static int nextpay_inapp_choose_title_bar_margin_bottom = 0x7f070b18;
    public static int nextpay_inapp_choose_title_bar_margin_top = 0x7f070b19;
    /**
     * The full and half item-bar heights are two independent resources; this class does not derive
     * one from the other, so keeping the half value at half the full height is left to the
     * resource values themselves.
     */
    public static int nextpay_inapp_common_item_bar_height = 0x7f070b1a;
    public static int nextpay_inapp_common_item_bar_height_half = 0x7f070b1b;
    /**
     * End and right margins, and the start margin after them, are three distinct ids even where
     * they would hold the same size.
     */
    public static int nextpay_inapp_common_item_bar_margin_end = 0x7f070b1c;
    public static int nextpay_inapp_common_item_bar_margin_right = 0x7f070b1d;
    public static int nextpay_inapp_common_item_bar_margin_start = 0x7f070b1e;
    public static int nextpay_inapp_common_line_height = 0x7f070b1f;
    public static int nextpay_inapp_common_text_size_big = 0x7f070b20;
    public static int nextpay_inapp_common_text_size_middle = 0x7f070b21;
    public static int nextpay_inapp_common_text_size_small = 0x7f070b22;
    /**
     * Container sizes, 0x7f070b23 to 0x7f070b2b, cover the amount layout, default height, merchant
     * name, password area and title bar.
     */
    public static int nextpay_inapp_container_amount_layout_margin_bottom = 0x7f070b23;
    public static int nextpay_inapp_container_amount_layout_margin_top = 0x7f070b24;
    public static int nextpay_inapp_container_default_height = 0x7f070b25;
    public static int nextpay_inapp_container_merchant_name_margin_top = 0x7f070b26;
    public static int nextpay_inapp_container_pwd_margin_bottom = 0x7f070b27;
    public static int nextpay_inapp_container_pwd_margin_top = 0x7f070b28;
    public static int nextpay_inapp_container_title_back_margin_start = 0x7f070b29;
    public static int nextpay_inapp_container_title_bar_height = 0x7f070b2a;
    public static int nextpay_inapp_container_title_margin_horizontal = 0x7f070b2b;
    /**
     * Dialog and overall height limits follow: corner radius, three paddings, then max and min
     * height as two separate ids at 0x7f070b30 and 0x7f070b31.
     */
    public static int nextpay_inapp_dialog_bg_corner_radius = 0x7f070b2c;
    public static int nextpay_inapp_dialog_padding_left = 0x7f070b2d;
    public static int nextpay_inapp_dialog_padding_right = 0x7f070b2e;
    public static int nextpay_inapp_dialog_padding_top = 0x7f070b2f;
    public static int nextpay_inapp_max_height = 0x7f070b30;
    public static int nextpay_inapp_min_height = 0x7f070b31;
    public static int nextpay_inapp_padding_top = 0x7f070b32;
    public static int nextpay_inapp_promotion_textsize = 0x7f070b33;
    /**
     * Result-screen sizes, 0x7f070b34 to 0x7f070b42, give the button's height, margins and radius
     * and the icon's height and width as separate entries.
     */
    public static int nextpay_inapp_result_amount_margin_top = 0x7f070b34;
    public static int nextpay_inapp_result_btn_height = 0x7f070b35;
    public static int nextpay_inapp_result_btn_margin_bottom = 0x7f070b36;
    public static int nextpay_inapp_result_btn_margin_end = 0x7f070b37;
    public static int nextpay_inapp_result_btn_margin_start = 0x7f070b38;
    public static int nextpay_inapp_result_btn_radius = 0x7f070b39;
    public static int nextpay_inapp_result_failed_layout_margin_bottom = 0x7f070b3a;
    public static int nextpay_inapp_result_failed_layout_margin_top = 0x7f070b3b;
    public static int nextpay_inapp_result_icon_height = 0x7f070b3c;
    public static int nextpay_inapp_result_icon_width = 0x7f070b3d;
    public static int nextpay_inapp_result_padding_top = 0x7f070b3e;
    public static int nextpay_inapp_result_success_layout_height = 0x7f070b3f;
    public static int nextpay_inapp_result_success_layout_margin_bottom = 0x7f070b40;
    public static int nextpay_inapp_result_text_margin_top = 0x7f070b41;
    public static int nextpay_inapp_result_text_size = 0x7f070b42;
    public static int nextpay_inapp_text_size_denom = 0x7f070b43;
    public static int nextpay_inapp_text_size_pay_amount = 0x7f070b44;
    /**
     * Recharge-card issuing sizes start at position 245, which is 0xf5, so 0x7f070a50 + 0xf5 =
     * 0x7f070b45, and span six ids up to 0x7f070b4a.
     */
    public static int nextpay_issue_recharge_card_desc_text_size = 0x7f070b45;
    public static int nextpay_issue_recharge_card_intro_tv_margin_start = 0x7f070b46;
    public static int nextpay_issue_recharge_card_issue_layout_padding_top = 0x7f070b47;
    public static int nextpay_issue_recharge_card_issued_discount_text_size = 0x7f070b48;
    public static int nextpay_issue_recharge_card_name_text_size = 0x7f070b49;
    public static int nextpay_issue_recharge_grid_item_fee_text_size = 0x7f070b4a;
    /**
     * A single issued-list spacing id, 0x7f070b4b, stands between the recharge block and the
     * MIFARE block.
     */
    public static int nextpay_issued_list_option_space_height = 0x7f070b4b;
    /**
     * MIFARE card sizes start at position 252, which is 0xfc, giving 0x7f070a50 + 0xfc =
     * 0x7f070b4c, and run to the last id in the class, 45 ids in all.
     */
    public static int nextpay_mifare_card_face_option_border_layout_bg_corner_radius = 0x7f070b4c;
    public static int nextpay_mifare_card_face_option_height = 0x7f070b4d;
    public static int nextpay_mifare_card_face_option_item_image_height = 0x7f070b4e;
    public static int nextpay_mifare_card_face_option_item_image_width = 0x7f070b4f;
    public static int nextpay_mifare_card_face_option_item_padding = 0x7f070b50;
    public static int nextpay_mifare_card_face_option_radius = 0x7f070b51;
    public static int nextpay_mifare_card_face_option_selected_flag_height = 0x7f070b52;
    public static int nextpay_mifare_card_face_option_selected_flag_margin_right = 0x7f070b53;
    public static int nextpay_mifare_card_face_option_selected_flag_margin_top = 0x7f070b54;
    public static int nextpay_mifare_card_face_option_selected_flag_width = 0x7f070b55;
    public static int nextpay_mifare_card_face_option_width = 0x7f070b56;
    /**
     * Card list item and name-option grid sizes follow the face-option entries; the grid's height,
     * width and text size are three separate ids.
     */
    public static int nextpay_mifare_card_list_item_bg_padding_horizontal = 0x7f070b57;
    public static int nextpay_mifare_card_list_item_name_margin_top = 0x7f070b58;
    public static int nextpay_mifare_card_list_item_name_padding_start = 0x7f070b59;
    public static int nextpay_mifare_card_name_options_grid_view_height = 0x7f070b5a;
    public static int nextpay_mifare_card_name_options_grid_view_text_size = 0x7f070b5b;
    public static int nextpay_mifare_card_name_options_grid_view_width = 0x7f070b5c;
    public static int nextpay_mifare_card_new_mifare_card_guide_title_text_size = 0x7f070b5d;
    public static int nextpay_mifare_card_option_bg_corners_radius = 0x7f070b5e;
    public static int nextpay_mifare_card_option_view_setting_text_size = 0x7f070b5f;
    public static int nextpay_mifare_card_preference_delete_card_height = 0x7f070b60;
    public static int nextpay_mifare_card_preference_delete_card_margin_top = 0x7f070b61;
    public static int nextpay_mifare_card_preference_rename_card_margin_top = 0x7f070b62;
    /**
     * Rename screen sizes start at 0x7f070b63 and fill the rest of the class: divider line, entry
     * field, face and name option grids with their own horizontal and vertical spacing, hints,
     * margins and padding.
     */
    public static int nextpay_mifare_card_rename_divider_line_height = 0x7f070b63;
    public static int nextpay_mifare_card_rename_divider_line_padding_right = 0x7f070b64;
    public static int nextpay_mifare_card_rename_enter_margin_bottom = 0x7f070b65;
    public static int nextpay_mifare_card_rename_enter_margin_top = 0x7f070b66;
    public static int nextpay_mifare_card_rename_enter_text_size = 0x7f070b67;
    public static int nextpay_mifare_card_rename_face_margin_top = 0x7f070b68;
    public static int nextpay_mifare_card_rename_face_options_horizontal_margin = 0x7f070b69;
    public static int nextpay_mifare_card_rename_face_options_horizontal_spacing = 0x7f070b6a;
    public static int nextpay_mifare_card_rename_face_options_margin_right = 0x7f070b6b;
    public static int nextpay_mifare_card_rename_face_options_margin_top = 0x7f070b6c;
    public static int nextpay_mifare_card_rename_face_options_vertical_spacing = 0x7f070b6d;
    public static int nextpay_mifare_card_rename_face_text_size = 0x7f070b6e;
    public static int nextpay_mifare_card_rename_hint_left_spacing = 0x7f070b6f;
    public static int nextpay_mifare_card_rename_hint_right_spacing = 0x7f070b70;
    public static int nextpay_mifare_card_rename_margin_vertical = 0x7f070b71;
    public static int nextpay_mifare_card_rename_name_options_horizontal_spacing = 0x7f070b72;
    public static int nextpay_mifare_card_rename_name_options_margin_right = 0x7f070b73;
    public static int nextpay_mifare_card_rename_name_options_margin_top = 0x7f070b74;
    public static int nextpay_mifare_card_rename_name_options_vertical_spacing = 0x7f070b75;
    public static int nextpay_mifare_card_rename_options_padding_horizontal = 0x7f070b76;
    public static int nextpay_mifare_card_rename_options_padding_vertical = 0x7f070b77;
    /**
     * Last id, 0x7f070a50 + 296 = 0x7f070b78; with the first at position zero that makes 297
     * fields, matching the span 0x128 + 1.
     */
    public static int nextpay_mifare_card_rename_padding_bottom = 0x7f070b78;
}
