/*
 * Maps each style resource name to the integer ID Android assigns it, so code can refer to a style
 * as R$style.Name instead of a literal number. Every field is a public static int in one final
 * class whose constructor is private, so the class serves only as a namespace of IDs. The IDs
 * follow the platform's 0xPPTTEEEE resource ID layout. All of them here share package byte 0x7F
 * and type byte 0x12 and differ only in the low 16-bit entry index.
 */
package com.miui.dalmedor;

/**
 * The fields are static but not final, so they are not compile-time constants. Java therefore
 * rejects them as switch case labels and annotation values, and each use reads the field at run
 * time instead of inlining the number. Any code may also assign them, which would change the ID
 * that every later reader sees.
 */
public final class R$style {
    /**
     * Worked example of the ID layout: 2131886080 is 0x7F120000, that is package 0x7F, type 0x12,
     * entry 0. Every other field here is this base plus its entry index; for example DalmeDor at
     * 2131886568 is entry 488 (0x1E8).
     */
    public static int ActionBar = 2131886080;
    public static int ActionBar_CarKeySharingSheet = 2131886081;
    public static int ActionBar_HomeAsUp = 2131886082;
    public static int ActionBar_HomeAsUp_Intro = 2131886083;
    public static int ActionBar_HomeAsUp_Transparent = 2131886084;
    public static int ActionBar_Main = 2131886085;
    public static int ActionBar_Main_TabView = 2131886086;
    public static int ActionBar_NoCustom = 2131886087;
    public static int ActionBar_NoHomeAsUp = 2131886088;
    public static int ActionBar_NoTitle = 2131886089;
    /**
     * The entry index jumps from 9 to 45 here, and similar gaps recur further down. IDs are
     * therefore not consecutive, and one style's ID must never be computed by adding an offset to
     * another's.
     */
    public static int Animation_RightInActivity = 2131886125;
    public static int BlankCardDetailWriteBtn = 2131886290;
    public static int Button = 2131886291;
    public static int Button_FullWidth = 2131886292;
    public static int CarKeyCheckbox = 2131886293;
    public static int CarKeyDetailBluetoothStatus = 2131886294;
    public static int CarKeyDetailContainer = 2131886295;
    public static int CarKeyDetailFunctionItem = 2131886296;
    public static int CarKeyDetailMenuItemText = 2131886297;
    public static int CarKeyDetailRKEContainer = 2131886298;
    public static int CarKeyDetailStatusMsg = 2131886299;
    public static int CarKeyDetailSubtitle = 2131886300;
    public static int CarKeyDetailTheme = 2131886301;
    public static int CarKeyLinkDesc = 2131886302;
    public static int CarKeyPeriodDesc = 2131886303;
    public static int CarKeyPermissionItemRb = 2131886304;
    public static int CarKeySharingContent = 2131886305;
    public static int CarKeySharingEditText = 2131886306;
    public static int CarKeySharingItemContainer = 2131886307;
    public static int CarKeySharingQrDesc = 2131886308;
    public static int CarKeySharingShareBtn = 2131886309;
    public static int CarKeySharingShareCancelBtn = 2131886310;
    public static int CarKeySharingSheetBottomHalfContainer = 2131886311;
    public static int CarKeySharingSheetIcon = 2131886312;
    public static int CarKeySharingSheetTitle = 2131886313;
    public static int CarKeySharingSheetTopHalfContainer = 2131886314;
    public static int CarKeySharingSubTitle = 2131886315;
    public static int CarKeySharingTitle = 2131886316;
    public static int CardHolderAbnormalText = 2131886317;
    public static int CardHolderCardSubtitle = 2131886318;
    public static int CardHolderCardTitle = 2131886319;
    public static int CardHolderCategoryTitle = 2131886320;
    public static int CardHolderLink = 2131886321;
    public static int CommunityTagGroupStyle = 2131886331;
    public static int DefaultFunctionSwitch = 2131886332;
    public static int DoorCardItemView = 2131886334;
    public static int Keyboard = 2131886361;
    public static int Keyboard_Key = 2131886362;
    public static int Keyboard_Key_Special = 2131886363;
    /**
     * Miuix_Widget_Button and the DalmeDor_Miuix_Widget fields are distinct fields with distinct
     * IDs. Sharing name segments gives them no link at the Java level; any inheritance lives in
     * the style definitions these numbers point to.
     */
    public static int Miuix_Widget_Button = 2131886471;
    public static int Miuix_Widget_Button_NoMarginBottom = 2131886472;
    public static int NfcReadCardGuide = 2131886480;
    public static int NoExitBtn = 2131886481;
    public static int PS = 2131886487;
    public static int PasswordEditText = 2131886488;
    public static int PriceCheckBox = 2131886533;
    public static int SingleLineText = 2131886566;
    public static int SwipeCardResourcesViewTip = 2131886567;
    /**
     * The DalmeDor group sits between SwipeCardResourcesViewTip and TextAppearance instead of in
     * alphabetical position, because the fields are listed in ascending ID order. A name's place
     * in the alphabet therefore does not predict its value.
     */
    public static int DalmeDor = 2131886568;
    public static int DalmeDor_AlertDialog_Theme_DayNight = 2131886569;
    public static int DalmeDor_Miuix = 2131886570;
    public static int DalmeDor_Miuix_AppCompat_TextAppearance_List_GroupHeader = 2131886571;
    public static int DalmeDor_Miuix_AppCompat_TextAppearance_List_Secondary_Preference = 2131886572;
    public static int DalmeDor_Miuix_AppCompat_TextAppearance_Medium_Dialog_Dark = 2131886573;
    public static int DalmeDor_Miuix_AppCompat_TextAppearance_Medium_Dialog_Light = 2131886574;
    public static int DalmeDor_Miuix_AppCompat_TextAppearance_PreferenceCategory = 2131886575;
    public static int DalmeDor_Miuix_AppCompat_TextAppearance_PreferenceCategory_Margin = 2131886576;
    public static int DalmeDor_Miuix_AppCompat_TextAppearance_PreferenceList = 2131886577;
    public static int DalmeDor_Miuix_AppCompat_TextAppearance_PreferenceList_Detail = 2131886578;
    public static int DalmeDor_Miuix_AppCompat_TextAppearance_PreferenceList_Item = 2131886579;
    public static int DalmeDor_Miuix_AppCompat_TextAppearance_PreferenceRight = 2131886580;
    public static int DalmeDor_Miuix_Widget = 2131886581;
    public static int DalmeDor_Miuix_Widget_ImageView = 2131886582;
    public static int DalmeDor_Miuix_Widget_ImageView_Cancel_Dark = 2131886583;
    public static int DalmeDor_Miuix_Widget_ImageView_Cancel_DayNight = 2131886584;
    public static int DalmeDor_Miuix_Widget_ImageView_Cancel_Light = 2131886585;
    public static int DalmeDor_Miuix_Widget_ImageView_Confirm_Dark = 2131886586;
    public static int DalmeDor_Miuix_Widget_ImageView_Confirm_DayNight = 2131886587;
    public static int DalmeDor_Miuix_Widget_ImageView_Confirm_Light = 2131886588;
    public static int DalmeDor_Miuix_Widget_ListView = 2131886589;
    public static int DalmeDor_Miuix_Widget_ListView_Item = 2131886590;
    public static int DalmeDor_Miuix_Widget_ListView_Item_GroupHeader = 2131886591;
    public static int DalmeDor_Miuix_Widget_ListView_Item_GroupHeader_NoPadding = 2131886592;
    /**
     * The DalmeDor_Theme family shows the dotted-name chain:
     * DalmeDor_Theme_DayNight_HomeAsUp_Tab stands for DalmeDor.Theme.DayNight.HomeAsUp.Tab.
     * Renaming a style in the middle of such a chain changes the implicit parent of every style
     * named below it.
     */
    public static int DalmeDor_Theme = 2131886593;
    /**
     * Each DayNight variant below has its own ID, running from entry 514 here to entry 533 at
     * Widget_RecyclerView_NoMargin. A theme is applied by a single ID, so varying the title,
     * home-as-up or translucency means choosing a different field, not combining fields.
     */
    public static int DalmeDor_Theme_DayNight = 2131886594;
    public static int DalmeDor_Theme_DayNight_ArrowRight = 2131886595;
    public static int DalmeDor_Theme_DayNight_CarKeySharingSheet = 2131886596;
    public static int DalmeDor_Theme_DayNight_HomeAsUp = 2131886597;
    public static int DalmeDor_Theme_DayNight_HomeAsUp_Intro = 2131886598;
    public static int DalmeDor_Theme_DayNight_HomeAsUp_SearchActionMode = 2131886599;
    public static int DalmeDor_Theme_DayNight_HomeAsUp_Tab = 2131886600;
    public static int DalmeDor_Theme_DayNight_HomeAsUp_Translucent = 2131886601;
    public static int DalmeDor_Theme_DayNight_NoHomeAsUp = 2131886602;
    public static int DalmeDor_Theme_DayNight_NoHomeAsUp_Translucent = 2131886603;
    public static int DalmeDor_Theme_DayNight_NoTitle = 2131886604;
    public static int DalmeDor_Theme_DayNight_NoTitle_Dialog = 2131886605;
    public static int DalmeDor_Theme_DayNight_NoTitle_Dialog_CleanSe = 2131886606;
    public static int DalmeDor_Theme_DayNight_NoTitle_Dialog_NoTitle = 2131886607;
    public static int DalmeDor_Theme_DayNight_NoTitle_Dialog_Translucent = 2131886608;
    public static int DalmeDor_Theme_DayNight_NoTitle_Dialog_Translucent_FloatingDialog = 2131886609;
    public static int DalmeDor_Theme_DayNight_Search = 2131886610;
    public static int DalmeDor_Theme_DayNight_Widget_FilterSortTabView2_Secondary = 2131886611;
    public static int DalmeDor_Theme_DayNight_Widget_MessageView_Warning = 2131886612;
    public static int DalmeDor_Theme_DayNight_Widget_RecyclerView_NoMargin = 2131886613;
    public static int DalmeDor_Theme_DoubleClickActivity = 2131886614;
    public static int DalmeDor_Theme_NoTitle = 2131886615;
    public static int DalmeDor_Theme_Preference_DayNight = 2131886616;
    public static int DalmeDor_Theme_PreferenceOverlay_DayNight = 2131886617;
    public static int DalmeDor_Theme_Translucent = 2131886618;
    public static int DalmeDor_Theme_Translucent_NoTitleBar = 2131886619;
    public static int DalmeDor_Theme_Transparent = 2131886620;
    /**
     * DalmeDor_Widget_Button starts a second family whose variants combine suffixes in different
     * orders, such as Primary_Margin versus Margin_NoHorizontalMargin. Each combination is a
     * separate field with its own ID, and passing one ID applies only that one style.
     */
    public static int DalmeDor_Widget_Button = 2131886621;
    public static int DalmeDor_Widget_Button_Margin = 2131886622;
    public static int DalmeDor_Widget_Button_Margin_NoHorizontalMargin = 2131886623;
    public static int DalmeDor_Widget_Button_Primary = 2131886624;
    public static int DalmeDor_Widget_Button_Primary_Margin = 2131886625;
    public static int DalmeDor_Widget_Button_Primary_NoHorizontalMargin = 2131886626;
    public static int DalmeDor_Widget_Button_Warning = 2131886627;
    public static int DalmeDor_Widget_Button_Warning_NoHorizontalMargin = 2131886628;
    public static int DalmeDor_Widget_Button_Warning_NoMarginBottom = 2131886629;
    public static int DalmeDor_Widget_Common_Padding = 2131886630;
    public static int DalmeDor_Widget_Divider = 2131886631;
    public static int DalmeDor_Widget_Divider_Dialog = 2131886632;
    public static int DalmeDor_Widget_Divider_NoLeft = 2131886633;
    public static int DalmeDor_Widget_Divider_NoMargin = 2131886634;
    public static int DalmeDor_Widget_Divider_NoMarginBottom = 2131886635;
    public static int DalmeDor_Widget_Divider_NoRight = 2131886636;
    public static int DalmeDor_Widget_Divider_Normal = 2131886637;
    public static int DalmeDor_Widget_Divider_PaddingVertical = 2131886638;
    public static int DalmeDor_Widget_Item_DoubleLine = 2131886639;
    public static int DalmeDor_Widget_ListView_Item_DoubleLine = 2131886640;
    public static int DalmeDor_Widget_ListView_Item_DoubleLine_CommonPadding = 2131886641;
    public static int DalmeDor_Widget_ListView_Item_DoubleLine_LOGO = 2131886642;
    public static int DalmeDor_Widget_ListView_Item_DoubleLine_LOGO_Margin = 2131886643;
    public static int DalmeDor_Widget_ListView_Item_DoubleLine_LOGO_NoHorizontalMargin = 2131886644;
    public static int DalmeDor_Widget_ListView_Item_DoubleLine_Padding = 2131886645;
    public static int DalmeDor_Widget_ListView_Item_SingleLine = 2131886646;
    public static int DalmeDor_Widget_ListView_Item_SingleLine_InApp = 2131886647;
    public static int DalmeDor_Widget_MessageView_Normal_DayNight = 2131886648;
    public static int DalmeDor_Widget_MessageView_Warning_DayNight = 2131886649;
    public static int DalmeDor_Widget_ProgressBar = 2131886650;
    /**
     * TextAppearance is entry 571 and TextAppearance_ActionBar_Dialog_Title is entry 572, but
     * TextAppearance_Bold jumps to entry 621. Adjacent fields are not necessarily adjacent IDs.
     */
    public static int TextAppearance = 2131886651;
    public static int TextAppearance_ActionBar_Dialog_Title = 2131886652;
    public static int TextAppearance_Bold = 2131886701;
    public static int TextAppearance_Content = 2131886712;
    public static int TextAppearance_Content_Dark = 2131886713;
    public static int TextAppearance_Content_DayNight = 2131886714;
    public static int TextAppearance_Content_DayNight_Medium = 2131886715;
    public static int TextAppearance_Content_Light = 2131886716;
    public static int TextAppearance_Content_Red = 2131886717;
    public static int TextAppearance_Content_Small = 2131886718;
    public static int TextAppearance_Digit = 2131886719;
    public static int TextAppearance_Digit_EditText = 2131886720;
    public static int TextAppearance_FormItem = 2131886724;
    public static int TextAppearance_Grid = 2131886725;
    public static int TextAppearance_Hint = 2131886728;
    public static int TextAppearance_InApp = 2131886729;
    public static int TextAppearance_InApp_Denom = 2131886730;
    public static int TextAppearance_InApp_DiscountAmount = 2131886731;
    public static int TextAppearance_InApp_PayAmount = 2131886732;
    public static int TextAppearance_Keyboard_Title = 2131886733;
    public static int TextAppearance_Large = 2131886734;
    public static int TextAppearance_Large_Title = 2131886735;
    public static int TextAppearance_List_Primary = 2131886736;
    public static int TextAppearance_List_Primary_TextWhite = 2131886737;
    public static int TextAppearance_List_Secondary = 2131886738;
    public static int TextAppearance_List_Secondary_Title = 2131886739;
    public static int TextAppearance_Normal = 2131886740;
    public static int TextAppearance_Normal_Green = 2131886741;
    public static int TextAppearance_Normal_Grey = 2131886742;
    public static int TextAppearance_Title = 2131886743;
    public static int TextAppearance_Title_Black = 2131886744;
    public static int TextAppearance_Title_Demibold = 2131886745;
    public static int TextAppearance_Title_Light = 2131886746;
    public static int TextAppearance_Title_Normal = 2131886747;
    /**
     * TransparentActionBar is entry 775, while ActionBar_HomeAsUp_Transparent is entry 4. Similar
     * words in two names imply nothing about how their IDs relate.
     */
    public static int TransparentActionBar = 2131886855;
    /**
     * From here on the IDs are spaced further apart: Widget_BankCardListItem is entry 921
     * (2131887001 minus 2131886080), then Widget_Button_Dialog is entry 927 and the two EditText
     * styles are entries 979 and 989.
     */
    public static int Widget_BankCardListItem = 2131887001;
    public static int Widget_Button_Dialog = 2131887007;
    public static int Widget_EditText_Clearable_NoLocalePreferredLineHeight = 2131887059;
    public static int Widget_EditText_NoLocalePreferredLineHeight = 2131887069;
    /**
     * The lowercase names keep the resource's own spelling, because a generated field name differs
     * from its resource name only in having dots replaced by underscores. For
     * card_recharge_pay_item_right_text_style_part_one, the field alone cannot show whether
     * part_one was joined by a dot, which would make it a child of the style above, or by plain
     * underscores.
     */
    public static int card_recharge_pay_item_right_text_style = 2131887222;
    public static int card_recharge_pay_item_right_text_style_part_one = 2131887223;
    public static int card_recharge_pay_item_right_text_style_part_two = 2131887224;
    public static int card_recharge_pay_item_right_unit_style = 2131887225;
    public static int common_dialog_btn_style = 2131887226;
    /**
     * The camel case is kept exactly as in the resource name, so Java code must match the case
     * precisely; a differently capitalised field does not exist.
     */
    public static int installBtn = 2131887228;
    /**
     * At entry 1149 (2131887229 minus the 2131886080 base) this is the highest ID listed. Entry
     * 1147, between common_dialog_btn_style at 1146 and the next field at 1148, has no field here.
     */
    public static int nextpapy_card_recharge_pay_btn_text_style = 2131887229;

    /**
     * The private constructor stops other classes from creating instances. Together with final on
     * the class, it leaves the static fields as the only usable members.
     */
    private R$style() {
    }
}
