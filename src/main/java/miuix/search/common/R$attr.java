/*
 * Holds a flat table of int identifiers for the attr group, one public static field per name, with
 * no behavior beyond storage. Nothing inside the class reads or writes these fields after their
 * initializers, so any use happens through reads by name elsewhere. The fields are static but not
 * final, so the compiler does not inline them into callers, and each read fetches the field's
 * current value at run time. Names appear in byte order and values rise with them. Every value
 * shares the 0x7f04 upper half, which keeps these ids apart from the 0x7f05 bool class and the
 * 0x7f07 dimen class alongside.
 */
package miuix.search.common;

/**
 * Every field is public and non-final, so code in any package can reassign one. Every later reader
 * in the same class loader then sees the new int.
 */
public final class R$attr {
  /**
   * The five actionIcon fields take consecutive ids 0x7f040050 through 0x7f040054. The next field,
   * alignContent, jumps to 0x7f040088, so an id cannot be found by adding one to its neighbour.
   */
  public static int actionIconDisabledAlpha = 0x7f040050;

  public static int actionIconHeight = 0x7f040051;

  public static int actionIconNormalAlpha = 0x7f040052;

  public static int actionIconPressedAlpha = 0x7f040053;

  public static int actionIconWidth = 0x7f040054;

  public static int alignContent = 0x7f040088;

  public static int alignItems = 0x7f040089;

  public static int alpha = 0x7f04008e;

  /**
   * From colorCaution (0x7f040151) the color names run to colorTertiary (0x7f040175). The range
   * has holes at 0x7f040154–0x7f040157, 0x7f040168 and 0x7f040174 that no field here holds, so a
   * computed offset inside the range can land on an id this class does not name.
   */
  public static int colorCaution = 0x7f040151;

  public static int colorCautionContainer = 0x7f040152;

  public static int colorContainerList = 0x7f040153;

  public static int colorError = 0x7f040158;

  public static int colorErrorContainer = 0x7f040159;

  public static int colorMask = 0x7f04015a;

  public static int colorMaskMenu = 0x7f04015b;

  public static int colorOnCaution = 0x7f04015c;

  public static int colorOnError = 0x7f04015d;

  public static int colorOnPrimary = 0x7f04015e;

  public static int colorOnSecondary = 0x7f04015f;

  public static int colorOnSurface = 0x7f040160;

  public static int colorOnSurfaceOctonary = 0x7f040161;

  public static int colorOnSurfaceQuaternary = 0x7f040162;

  public static int colorOnSurfaceSecondary = 0x7f040163;

  public static int colorOnSurfaceTertiary = 0x7f040164;

  public static int colorOnTertiary = 0x7f040165;

  public static int colorOutline = 0x7f040166;

  public static int colorPrimary = 0x7f040167;

  public static int colorSecondary = 0x7f040169;

  public static int colorSurface = 0x7f04016a;

  public static int colorSurfaceContainer = 0x7f04016b;

  public static int colorSurfaceContainerHigh = 0x7f04016c;

  public static int colorSurfaceContainerLow = 0x7f04016d;

  public static int colorSurfaceContainerMedium = 0x7f04016e;

  public static int colorSurfaceHigh = 0x7f04016f;

  public static int colorSurfaceHighest = 0x7f040170;

  public static int colorSurfaceLow = 0x7f040171;

  public static int colorSurfaceMedium = 0x7f040172;

  public static int colorSurfacePopWindow = 0x7f040173;

  public static int colorTertiary = 0x7f040175;

  public static int dependencyType = 0x7f0401c3;

  /**
   * dividerDrawable and its Horizontal and Vertical variants sit at three adjacent ids,
   * 0x7f0401eb–0x7f0401ed. showDivider and its two variants, further down at
   * 0x7f04051e–0x7f040520, are placed by name order and not next to these.
   */
  public static int dividerDrawable = 0x7f0401eb;

  public static int dividerDrawableHorizontal = 0x7f0401ec;

  public static int dividerDrawableVertical = 0x7f0401ed;

  public static int effectiveScreenOrientation = 0x7f040216;

  /**
   * The five fastScroll ids, 0x7f040232–0x7f040236, form an unbroken run: the Enabled flag first,
   * then horizontal thumb, horizontal track, vertical thumb and vertical track, following spelling
   * rather than any pairing by axis.
   */
  public static int fastScrollEnabled = 0x7f040232;

  public static int fastScrollHorizontalThumbDrawable = 0x7f040233;

  public static int fastScrollHorizontalTrackDrawable = 0x7f040234;

  public static int fastScrollVerticalThumbDrawable = 0x7f040235;

  public static int fastScrollVerticalTrackDrawable = 0x7f040236;

  public static int flexDirection = 0x7f040249;

  public static int flexWrap = 0x7f04024a;

  /**
   * font is 0x7f040265 and fontProviderAuthority is 0x7f040267, and no field here holds
   * 0x7f040266. From fontProviderAuthority through fontWeight the ten ids are contiguous, ending
   * at 0x7f040270.
   */
  public static int font = 0x7f040265;

  public static int fontProviderAuthority = 0x7f040267;

  public static int fontProviderCerts = 0x7f040268;

  public static int fontProviderFetchStrategy = 0x7f040269;

  public static int fontProviderFetchTimeout = 0x7f04026a;

  public static int fontProviderPackage = 0x7f04026b;

  public static int fontProviderQuery = 0x7f04026c;

  public static int fontProviderSystemFontFamily = 0x7f04026d;

  public static int fontStyle = 0x7f04026e;

  public static int fontVariationSettings = 0x7f04026f;

  public static int fontWeight = 0x7f040270;

  public static int hideInScreenMode = 0x7f04028f;

  public static int justifyContent = 0x7f040300;

  /**
   * lStar sorts before layoutManager because uppercase S (0x53) is below lowercase a (0x61).
   * Ordering throughout the table is byte order, not case-insensitive order.
   */
  public static int lStar = 0x7f040306;

  public static int layoutManager = 0x7f040312;

  /**
   * layout_alignSelf follows layoutManager because M (0x4D) sorts below underscore (0x5F). The
   * later layout_ names fall into runs 0x7f040349–0x7f04034b, 0x7f040356–0x7f040359 and
   * 0x7f04035b–0x7f04035c, and no field here holds 0x7f04035a.
   */
  public static int layout_alignSelf = 0x7f040314;

  public static int layout_flexBasisPercent = 0x7f040349;

  public static int layout_flexGrow = 0x7f04034a;

  public static int layout_flexShrink = 0x7f04034b;

  public static int layout_maxHeight = 0x7f040356;

  public static int layout_maxWidth = 0x7f040357;

  public static int layout_minHeight = 0x7f040358;

  public static int layout_minWidth = 0x7f040359;

  public static int layout_order = 0x7f04035b;

  public static int layout_wrapBefore = 0x7f04035c;

  /**
   * level, maxLevel, minLevel and targetLevel are scattered by spelling rather than grouped, at
   * 0x7f040363, 0x7f04039d, 0x7f0403b0 and 0x7f0405a2.
   */
  public static int level = 0x7f040363;

  public static int maxLevel = 0x7f04039d;

  public static int maxLine = 0x7f04039e;

  public static int minLevel = 0x7f0403b0;

  /**
   * The seven SystemWindowInsets fields fill 0x7f0403dd–0x7f0403e3 without a gap: three margin
   * ids, then four padding ids.
   */
  public static int miuixMarginLeftSystemWindowInsets = 0x7f0403dd;

  public static int miuixMarginRightSystemWindowInsets = 0x7f0403de;

  public static int miuixMarginTopSystemWindowInsets = 0x7f0403df;

  public static int miuixPaddingBottomSystemWindowInsets = 0x7f0403e0;

  public static int miuixPaddingLeftSystemWindowInsets = 0x7f0403e1;

  public static int miuixPaddingRightSystemWindowInsets = 0x7f0403e2;

  public static int miuixPaddingTopSystemWindowInsets = 0x7f0403e3;

  public static int moduleContent = 0x7f0403f9;

  public static int name = 0x7f04040d;

  public static int nestedScrollViewStyle = 0x7f040421;

  public static int queryPatterns = 0x7f0404be;

  public static int recyclerViewStyle = 0x7f0404d0;

  public static int reverseLayout = 0x7f0404d9;

  public static int scrollOrientation = 0x7f0404e8;

  public static int scrollableView = 0x7f0404eb;

  /**
   * The search-prefixed fields span 0x7f0404ed to 0x7f040506 but hold only eighteen of those
   * twenty-six ids. From searchInputBg (0x7f0404fd) through searchTheme the ten ids run unbroken.
   */
  public static int searchCancelTextColor = 0x7f0404ed;

  public static int searchClearAllTextColor = 0x7f0404ee;

  public static int searchEditTextCursorDrawable = 0x7f0404f1;

  public static int searchEditTextIcon = 0x7f0404f3;

  public static int searchEndViewTextColor = 0x7f0404f7;

  public static int searchFlexBackground = 0x7f0404f8;

  public static int searchFlexTextColor = 0x7f0404f9;

  public static int searchHistoryTextColor = 0x7f0404fb;

  public static int searchInputBg = 0x7f0404fd;

  public static int searchInputClearBtnBg = 0x7f0404fe;

  public static int searchInputHint = 0x7f0404ff;

  public static int searchInputHintColor = 0x7f040500;

  public static int searchInputSearchBtnBg = 0x7f040501;

  public static int searchInputTextColor = 0x7f040502;

  public static int searchListItemDeleteBtnBg = 0x7f040503;

  public static int searchRecommendationGroupDivider = 0x7f040504;

  public static int searchRecommendationLabelColor = 0x7f040505;

  public static int searchTheme = 0x7f040506;

  public static int shortcutMatchRequired = 0x7f04051a;

  public static int showDivider = 0x7f04051e;

  public static int showDividerHorizontal = 0x7f04051f;

  public static int showDividerVertical = 0x7f040520;

  public static int spanCount = 0x7f040540;

  public static int springBackMode = 0x7f040553;

  public static int stackFromEnd = 0x7f04055c;

  /**
   * Fourteen symbol fields take every id from 0x7f040590 to 0x7f04059d. Within this run an id
   * equals 0x7f040590 plus the field's position in name order; for example symbolIconSize, fourth,
   * is 0x7f040590 + 3 = 0x7f040593.
   */
  public static int symbolAutoMirroredCompat = 0x7f040590;

  public static int symbolDisabledAlpha = 0x7f040591;

  public static int symbolIconHeight = 0x7f040592;

  public static int symbolIconSize = 0x7f040593;

  public static int symbolIconWidth = 0x7f040594;

  public static int symbolNormalAlpha = 0x7f040595;

  public static int symbolPressedAlpha = 0x7f040596;

  public static int symbolRespectFont = 0x7f040597;

  public static int symbolShadowColor = 0x7f040598;

  public static int symbolShadowDx = 0x7f040599;

  public static int symbolShadowDy = 0x7f04059a;

  public static int symbolShadowRadius = 0x7f04059b;

  public static int symbolText = 0x7f04059c;

  public static int symbolTintColor = 0x7f04059d;

  public static int targetLevel = 0x7f0405a2;

  /**
   * ttcIndex at 0x7f04060d is the highest id in the class.
   */
  public static int ttcIndex = 0x7f04060d;

  /**
   * A private constructor on a final class means no instance or subclass can exist, so the class
   * serves only as a namespace for its static fields.
   */
  private R$attr() {}
}
