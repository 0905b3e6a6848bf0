/*
 * Holds the attribute tables for custom views. Each int[] lists the attribute resource IDs of one
 * styleable, and each Name_attr int gives that attribute's position in its array, so code reading
 * a TypedArray obtained with an array must use that array's own index fields. Index fields with no
 * initializer take Java's default of 0 and so name the first entry. Nothing here is final, so
 * callers read these values from the fields at run time rather than having them folded in as
 * compile-time constants.
 */
package com.miui.dalmedor;

public final class R$styleable {
    /**
     * No initializer, so this is 0, the only slot of the one-entry AutoAdjustDensityTextView
     * array.
     */
    public static int AutoAdjustDensityTextView_textSize;

    /**
     * 0 by default: the first of the sixteen BindBankCard_Item entries, whose indices run 0
     * through 15 in the same order as the array's values.
     */
    public static int BindBankCard_Item_cursorVisible;

    public static int BindBankCard_Item_ellipsize = 1;

    public static int BindBankCard_Item_hint = 2;

    public static int BindBankCard_Item_hintForAccessibility = 3;

    public static int BindBankCard_Item_inputContentLayoutMarginHorizontal = 4;

    public static int BindBankCard_Item_inputType = 5;

    public static int BindBankCard_Item_maxLen = 6;

    public static int BindBankCard_Item_maxLines = 7;

    public static int BindBankCard_Item_showFaq = 8;

    public static int BindBankCard_Item_subtitleText = 9;

    public static int BindBankCard_Item_titleEndDrawable = 10;

    public static int BindBankCard_Item_titleExtra = 11;

    public static int BindBankCard_Item_titleText = 12;

    public static int BindBankCard_Item_useClearIcon = 13;

    /**
     * Index 14 here, but the same attribute value, 2130970131, sits at index 1 of SafeEditText, so
     * one attribute can have a different index per styleable and must be looked up with the
     * constant of the table it was read with.
     */
    public static int BindBankCard_Item_useSafeKeyboard = 14;

    public static int BindBankCard_Item_viewType = 15;

    /**
     * 0 by default; CardStackLayout indices 0 to 3 match its four array entries.
     */
    public static int CardStackLayout_collapseAreaHeight;

    public static int CardStackLayout_minCollapsedGap = 1;

    public static int CardStackLayout_scrollCardGap = 2;

    public static int CardStackLayout_showTitle = 3;

    public static int CommunityTagGroup_ctg_horizontalSpacing;

    public static int CommunityTagGroup_ctg_verticalSpacing = 1;

    public static int DoorCardItemViewThemes_doorCardItemViewStyle;

    public static int DoorCardItemView_dci_desc;

    public static int DoorCardItemView_dci_desc_color = 1;

    public static int DoorCardItemView_dci_desc_size = 2;

    public static int DoorCardItemView_dci_icon = 3;

    public static int DoorCardItemView_dci_state_text = 4;

    public static int DoorCardItemView_dci_title = 5;

    public static int DoorCardItemView_dci_title_color = 6;

    public static int DoorCardItemView_dci_title_size = 7;

    /**
     * 0 by default; FunctionSwitch has nineteen entries, indices 0 to 18, and the fields keep the
     * same icon, name, status grouping as the array's order.
     */
    public static int FunctionSwitch_icon_background_color;

    public static int FunctionSwitch_icon_background_color_checked = 1;

    public static int FunctionSwitch_icon_background_color_disable = 2;

    public static int FunctionSwitch_icon_foreground_color = 3;

    public static int FunctionSwitch_icon_foreground_color_checked = 4;

    public static int FunctionSwitch_icon_foreground_color_disable = 5;

    public static int FunctionSwitch_icon_resource = 6;

    public static int FunctionSwitch_icon_size = 7;

    public static int FunctionSwitch_name = 8;

    public static int FunctionSwitch_name_margin_top = 9;

    public static int FunctionSwitch_name_text_color = 10;

    public static int FunctionSwitch_name_text_color_checked = 11;

    public static int FunctionSwitch_name_text_color_disable = 12;

    public static int FunctionSwitch_name_text_size = 13;

    public static int FunctionSwitch_status_margin_top = 14;

    public static int FunctionSwitch_status_text_color = 15;

    public static int FunctionSwitch_status_text_color_checked = 16;

    public static int FunctionSwitch_status_text_color_disable = 17;

    public static int FunctionSwitch_status_text_size = 18;

    /**
     * Declared among the index fields rather than with the other arrays; placement does not
     * matter, only that its two entries line up with indices 0 and 1 below.
     */
    public static int[] GifAnimationProgressLayout = new int[] { 2130969216, 2130969895 };

    /**
     * Written as an explicit 0 where most first indices rely on the field default; the value is
     * the same.
     */
    public static int GifAnimationProgressLayout_gifProgressDrawable = 0;

    public static int GifAnimationProgressLayout_showRetry = 1;

    /**
     * 0 by default; IndicatorSeekBar is the largest table, 38 entries with indices 0 to 37.
     */
    public static int IndicatorSeekBar_isb_clear_default_padding;

    public static int IndicatorSeekBar_isb_indicator_color = 1;

    public static int IndicatorSeekBar_isb_indicator_content_layout = 2;

    public static int IndicatorSeekBar_isb_indicator_text_color = 3;

    public static int IndicatorSeekBar_isb_indicator_text_size = 4;

    public static int IndicatorSeekBar_isb_indicator_top_content_layout = 5;

    /**
     * Entry 6 of an unbroken ascending run starting at 2130969303, so this index selects
     * 2130969309.
     */
    public static int IndicatorSeekBar_isb_max = 6;

    public static int IndicatorSeekBar_isb_min = 7;

    public static int IndicatorSeekBar_isb_only_thumb_draggable = 8;

    public static int IndicatorSeekBar_isb_progress = 9;

    public static int IndicatorSeekBar_isb_progress_value_float = 10;

    public static int IndicatorSeekBar_isb_r2l = 11;

    public static int IndicatorSeekBar_isb_seek_smoothly = 12;

    public static int IndicatorSeekBar_isb_show_indicator = 13;

    public static int IndicatorSeekBar_isb_show_thumb_text = 14;

    public static int IndicatorSeekBar_isb_show_tick_marks_type = 15;

    public static int IndicatorSeekBar_isb_show_tick_texts = 16;

    public static int IndicatorSeekBar_isb_thumb_adjust_auto = 17;

    public static int IndicatorSeekBar_isb_thumb_color = 18;

    public static int IndicatorSeekBar_isb_thumb_drawable = 19;

    public static int IndicatorSeekBar_isb_thumb_size = 20;

    public static int IndicatorSeekBar_isb_thumb_text_color = 21;

    public static int IndicatorSeekBar_isb_tick_marks_color = 22;

    public static int IndicatorSeekBar_isb_tick_marks_drawable = 23;

    public static int IndicatorSeekBar_isb_tick_marks_ends_hide = 24;

    public static int IndicatorSeekBar_isb_tick_marks_size = 25;

    public static int IndicatorSeekBar_isb_tick_marks_swept_hide = 26;

    public static int IndicatorSeekBar_isb_tick_texts_array = 27;

    public static int IndicatorSeekBar_isb_tick_texts_color = 28;

    public static int IndicatorSeekBar_isb_tick_texts_size = 29;

    public static int IndicatorSeekBar_isb_tick_texts_typeface = 30;

    public static int IndicatorSeekBar_isb_ticks_count = 31;

    public static int IndicatorSeekBar_isb_track_background_color = 32;

    public static int IndicatorSeekBar_isb_track_background_size = 33;

    public static int IndicatorSeekBar_isb_track_progress_color = 34;

    public static int IndicatorSeekBar_isb_track_progress_size = 35;

    public static int IndicatorSeekBar_isb_track_rounded_corners = 36;

    /**
     * Last IndicatorSeekBar index, 37, matching the final array entry 2130969340.
     */
    public static int IndicatorSeekBar_isb_user_seekable = 37;

    public static int IssueTransitCardInputItemView_left_text;

    public static int IssueTransitCardInputItemView_max_length = 1;

    public static int IssueTransitCardInputItemView_middle_hint = 2;

    public static int IssueTransitCardInputItemView_text_font_style = 3;

    public static int Mipay_CardType_cardTypeIconSize;

    public static int Mipay_CardType_cardTypeTextSize = 1;

    public static int MiuiDigitFontTextView_textFontStyle;

    public static int PaddingBarFrameLayout_paddingActionBar;

    public static int PaddingBarFrameLayout_paddingStatusBar = 1;

    public static int PasswordEditText_numberColor;

    public static int PasswordEditText_numberItemBg = 1;

    public static int PasswordEditText_numberItemHeight = 2;

    public static int PasswordEditText_numberItemWidth = 3;

    public static int PasswordEditText_numberLength = 4;

    public static int PasswordEditText_numberSize = 5;

    public static int PasswordEditText_numberVisibility = 6;

    public static int ProgressBarStyle_android_progressBarStyle;

    public static int ProgressButton_android_indeterminateDrawable;

    /**
     * RecyclerView indices are declared out of numeric order: orientation, declared after this
     * field, is 0 and this is 1, so each attribute's position comes from the value, not from where
     * the field is declared.
     */
    public static int RecyclerView_android_clipToPadding = 1;

    public static int RecyclerView_android_descendantFocusability = 2;

    /**
     * No initializer, so 0: the first RecyclerView entry.
     */
    public static int RecyclerView_android_orientation;

    public static int RecyclerView_fastScrollEnabled = 3;

    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;

    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;

    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;

    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;

    public static int RecyclerView_layoutManager = 8;

    public static int RecyclerView_reverseLayout = 9;

    public static int RecyclerView_spanCount = 10;

    public static int RecyclerView_stackFromEnd = 11;

    public static int SafeEditText_extendedInputType;

    public static int SafeEditText_useSafeKeyboard = 1;

    public static int SafeKeyboardView_keyboardBarBackground;

    public static int SafeKeyboardView_keyboardHideEnabled = 1;

    public static int SingleLineItemView_extraPaddingHorizontal;

    public static int SingleLineItemView_leftText = 1;

    public static int SingleLineItemView_leftTextColor = 2;

    public static int SingleLineItemView_leftTextSize = 3;

    public static int SingleLineItemView_rightText = 4;

    public static int SingleLineItemView_rightTextColor = 5;

    public static int SingleLineItemView_rightTextMaxLine = 6;

    public static int SingleLineItemView_rightTextSize = 7;

    public static int SingleLineItemView_showLeftPic = 8;

    public static int SingleLineItemView_showRightArrow = 9;

    /**
     * TSMMessageView_android_text is 1 while textColor below is 0; as in RecyclerView, the
     * android_ prefixed attributes take the lowest indices and declaration order does not follow
     * index order.
     */
    public static int TSMMessageView_android_text = 1;

    public static int TSMMessageView_android_textColor;

    public static int TSMMessageView_iconBackground = 2;

    public static int TSMMessageView_iconContent = 3;

    public static int TSMMessageView_iconVisible = 4;

    /**
     * 0 by default; TextItemView's two entries reappear in SingleLineItemView at indices 1 and 4,
     * so TextItemView_leftText (0) and SingleLineItemView_leftText (1) reach the same attribute
     * through different tables.
     */
    public static int TextItemView_leftText;

    public static int TextItemView_rightText = 1;

    public static int Themes_tagGroupStyle;

    public static int URLImageView_img_radius;

    public static int ViewPagerIndicatorBar_indicatorResources;

    public static int WaveCircle_color;

    public static int WaveCircle_max_radius = 1;

    /**
     * The attribute ID tables start here; each array's length equals the number of its index
     * fields, e.g. one entry for the single index 0 above.
     */
    public static int[] AutoAdjustDensityTextView = new int[] { 2130970062 };

    /**
     * Sixteen entries in ascending order; inserting or removing one shifts every later
     * BindBankCard_Item index, so the index fields must change with it.
     */
    public static int[] BindBankCard_Item = new int[] { 2130968994, 2130969112, 2130969233, 2130969234, 2130969296, 2130969297, 2130969500, 2130969503, 2130969890, 2130969981, 2130970086, 2130970087, 2130970094, 2130970129, 2130970131, 2130970140 };

    public static int[] CardStackLayout = new int[] { 2130968903, 2130969517, 2130969831, 2130969899 };

    public static int[] CommunityTagGroup = new int[] { 2130968991, 2130968992 };

    public static int[] DoorCardItemView = new int[] { 2130969012, 2130969013, 2130969014, 2130969015, 2130969016, 2130969017, 2130969018, 2130969019 };

    public static int[] DoorCardItemViewThemes = new int[] { 2130969076 };

    public static int[] FunctionSwitch = new int[] { 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969613, 2130969614, 2130969615, 2130969616, 2130969617, 2130969618, 2130969969, 2130969970, 2130969971, 2130969972, 2130969973 };

    /**
     * Consecutive values from 2130969303 to 2130969340, indexed 0 to 37 by the isb_ fields, so
     * entry k is the first value plus k.
     */
    public static int[] IndicatorSeekBar = new int[] { 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340 };

    public static int[] IssueTransitCardInputItemView = new int[] { 2130969442, 2130969509, 2130969515, 2130970065 };

    public static int[] Mipay_CardType = new int[] { 2130968830, 2130968831 };

    public static int[] MiuiDigitFontTextView = new int[] { 2130970053 };

    public static int[] PaddingBarFrameLayout = new int[] { 2130969666, 2130969674 };

    /**
     * Seven entries for indices 0 to 6; the values jump from 2130969643 to 2130969645, which does
     * not affect indexing since only positions count.
     */
    public static int[] PasswordEditText = new int[] { 2130969639, 2130969640, 2130969641, 2130969642, 2130969643, 2130969645, 2130969646 };

    public static int[] ProgressBarStyle = new int[] { 16842871 };

    public static int[] ProgressButton = new int[] { 16843067 };

    /**
     * Twelve entries split over lines with no effect on order; the first three pair with the
     * android_ index fields 0 to 2, the rest with fastScroll through stackFromEnd at 3 to 11.
     */
    public static int[] RecyclerView = new int[] { 
            16842948, 16842987, 16842993, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969362, 2130969817, 
            2130969920, 2130969948 };

    /**
     * The second entry holds the same value as BindBankCard_Item's index 14 and is reached here
     * through SafeEditText_useSafeKeyboard = 1.
     */
    public static int[] SafeEditText = new int[] { 2130969133, 2130970131 };

    public static int[] SafeKeyboardView = new int[] { 2130969347, 2130969348 };

    /**
     * Ten entries, indices 0 to 9; entries 1 and 4 repeat TextItemView's two values.
     */
    public static int[] SingleLineItemView = new int[] { 2130969134, 2130969439, 2130969440, 2130969441, 2130969819, 2130969820, 2130969821, 2130969822, 2130969891, 2130969896 };

    /**
     * Five entries; the first two pair with textColor (0) and text (1), the rest with
     * iconBackground through iconVisible at 2 to 4.
     */
    public static int[] TSMMessageView = new int[] { 16842904, 16843087, 2130969256, 2130969257, 2130969263 };

    public static int[] TextItemView = new int[] { 2130969439, 2130969819 };

    public static int[] Themes = new int[] { 2130970016 };

    public static int[] URLImageView = new int[] { 2130969280 };

    public static int[] ViewPagerIndicatorBar = new int[] { 2130969292 };

    public static int[] WaveCircle = new int[] { 2130968909, 2130969510 };

    /**
     * Private constructor: the class only carries static tables and cannot be instantiated from
     * outside.
     */
    private R$styleable() {}
}
