package com.miui.dalmedor;

public final class R {
    public static final class anim {
        public static int anim_bottom_enter = 2130771986;
        public static int anim_bottom_exit = 2130771987;
        public static int anim_processing = 2130771988;
        public static int card_rotation = 2130772001;
        public static int fade_in = 2130772016;
        public static int fade_out = 2130772017;
        public static int nfc_exception_hint_translate = 2130772055;
        public static int task_open_enter = 2130772057;
        private anim() {
        }
    }
    public static final class animator {
        public static int fragment_slide_left_enter = 2130837511;
        public static int fragment_slide_left_exit = 2130837512;
        public static int fragment_slide_right_enter = 2130837513;
        public static int fragment_slide_right_exit = 2130837514;
        public static int safe_keyboard_slide_bottom_enter = 2130837515;
        public static int safe_keyboard_slide_bottom_exit = 2130837516;
        private animator() {
        }
    }
    public static final class array {
        public static int account_transit_card_common_problem_names = 2130903040;
        public static int account_transit_card_common_problem_urls = 2130903041;
        public static int bind_bank_card_faq_msg = 2130903045;
        public static int bind_bank_card_faq_title = 2130903046;
        public static int bubble_seek_bar_text = 2130903047;
        public static int entrance_card_name_list = 2130903058;
        public static int identity_type_id = 2130903061;
        public static int identity_type_name = 2130903062;
        public static int keyboard_num_key_text_array = 2130903063;
        public static int shading_color_array = 2130903068;
        private array() {
        }
    }
    public static final class attr {
        public static int cardTypeIconSize = 2130968830;
        public static int cardTypeTextSize = 2130968831;
        public static int collapseAreaHeight = 2130968903;
        public static int color = 2130968909;
        public static int ctg_horizontalSpacing = 2130968991;
        public static int ctg_verticalSpacing = 2130968992;
        public static int cursorVisible = 2130968994;
        public static int dci_desc = 2130969012;
        public static int dci_desc_color = 2130969013;
        public static int dci_desc_size = 2130969014;
        public static int dci_icon = 2130969015;
        public static int dci_state_text = 2130969016;
        public static int dci_title = 2130969017;
        public static int dci_title_color = 2130969018;
        public static int dci_title_size = 2130969019;
        public static int doorCardItemViewStyle = 2130969076;
        public static int ellipsize = 2130969112;
        public static int extendedInputType = 2130969133;
        public static int extraPaddingHorizontal = 2130969134;
        public static int gifProgressDrawable = 2130969216;
        public static int hint = 2130969233;
        public static int hintForAccessibility = 2130969234;
        public static int iconBackground = 2130969256;
        public static int iconContent = 2130969257;
        public static int iconVisible = 2130969263;
        public static int icon_background_color = 2130969264;
        public static int icon_background_color_checked = 2130969265;
        public static int icon_background_color_disable = 2130969266;
        public static int icon_foreground_color = 2130969267;
        public static int icon_foreground_color_checked = 2130969268;
        public static int icon_foreground_color_disable = 2130969269;
        public static int icon_resource = 2130969270;
        public static int icon_size = 2130969271;
        public static int img_radius = 2130969280;
        public static int indicatorResources = 2130969292;
        public static int inputContentLayoutMarginHorizontal = 2130969296;
        public static int inputType = 2130969297;
        public static int isb_clear_default_padding = 2130969303;
        public static int isb_indicator_color = 2130969304;
        public static int isb_indicator_content_layout = 2130969305;
        public static int isb_indicator_text_color = 2130969306;
        public static int isb_indicator_text_size = 2130969307;
        public static int isb_indicator_top_content_layout = 2130969308;
        public static int isb_max = 2130969309;
        public static int isb_min = 2130969310;
        public static int isb_only_thumb_draggable = 2130969311;
        public static int isb_progress = 2130969312;
        public static int isb_progress_value_float = 2130969313;
        public static int isb_r2l = 2130969314;
        public static int isb_seek_smoothly = 2130969315;
        public static int isb_show_indicator = 2130969316;
        public static int isb_show_thumb_text = 2130969317;
        public static int isb_show_tick_marks_type = 2130969318;
        public static int isb_show_tick_texts = 2130969319;
        public static int isb_thumb_adjust_auto = 2130969320;
        public static int isb_thumb_color = 2130969321;
        public static int isb_thumb_drawable = 2130969322;
        public static int isb_thumb_size = 2130969323;
        public static int isb_thumb_text_color = 2130969324;
        public static int isb_tick_marks_color = 2130969325;
        public static int isb_tick_marks_drawable = 2130969326;
        public static int isb_tick_marks_ends_hide = 2130969327;
        public static int isb_tick_marks_size = 2130969328;
        public static int isb_tick_marks_swept_hide = 2130969329;
        public static int isb_tick_texts_array = 2130969330;
        public static int isb_tick_texts_color = 2130969331;
        public static int isb_tick_texts_size = 2130969332;
        public static int isb_tick_texts_typeface = 2130969333;
        public static int isb_ticks_count = 2130969334;
        public static int isb_track_background_color = 2130969335;
        public static int isb_track_background_size = 2130969336;
        public static int isb_track_progress_color = 2130969337;
        public static int isb_track_progress_size = 2130969338;
        public static int isb_track_rounded_corners = 2130969339;
        public static int isb_user_seekable = 2130969340;
        public static int keyboardBarBackground = 2130969347;
        public static int keyboardHideEnabled = 2130969348;
        public static int layoutManager = 2130969362;
        public static int leftText = 2130969439;
        public static int leftTextColor = 2130969440;
        public static int leftTextSize = 2130969441;
        public static int left_text = 2130969442;
        public static int maxLen = 2130969500;
        public static int maxLines = 2130969503;
        public static int max_length = 2130969509;
        public static int max_radius = 2130969510;
        public static int middle_hint = 2130969515;
        public static int minCollapsedGap = 2130969517;
        public static int name = 2130969613;
        public static int name_margin_top = 2130969614;
        public static int name_text_color = 2130969615;
        public static int name_text_color_checked = 2130969616;
        public static int name_text_color_disable = 2130969617;
        public static int name_text_size = 2130969618;
        public static int numberColor = 2130969639;
        public static int numberItemBg = 2130969640;
        public static int numberItemHeight = 2130969641;
        public static int numberItemWidth = 2130969642;
        public static int numberLength = 2130969643;
        public static int numberSize = 2130969645;
        public static int numberVisibility = 2130969646;
        public static int paddingActionBar = 2130969666;
        public static int paddingStatusBar = 2130969674;
        public static int reverseLayout = 2130969817;
        public static int rightText = 2130969819;
        public static int rightTextColor = 2130969820;
        public static int rightTextMaxLine = 2130969821;
        public static int rightTextSize = 2130969822;
        public static int scrollCardGap = 2130969831;
        public static int showFaq = 2130969890;
        public static int showLeftPic = 2130969891;
        public static int showRetry = 2130969895;
        public static int showRightArrow = 2130969896;
        public static int showTitle = 2130969899;
        public static int spanCount = 2130969920;
        public static int stackFromEnd = 2130969948;
        public static int status_margin_top = 2130969969;
        public static int status_text_color = 2130969970;
        public static int status_text_color_checked = 2130969971;
        public static int status_text_color_disable = 2130969972;
        public static int status_text_size = 2130969973;
        public static int subtitleText = 2130969981;
        public static int tagGroupStyle = 2130970016;
        public static int textFontStyle = 2130970053;
        public static int textSize = 2130970062;
        public static int text_font_style = 2130970065;
        public static int titleEndDrawable = 2130970086;
        public static int titleExtra = 2130970087;
        public static int titleText = 2130970094;
        public static int useClearIcon = 2130970129;
        public static int useSafeKeyboard = 2130970131;
        public static int viewType = 2130970140;
        private attr() {
        }
    }
    public static final class bool {
        public static int use_theme_card_art = 2131034131;
        private bool() {
        }
    }
}
