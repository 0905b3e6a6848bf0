/*
 * Stores two adjacent int identifiers, 0x7f05000e and 0x7f05000f, and nothing else.
 */
package miuix.search.common;

public final class R$bool {
  public static int miuix_theme_use_light_theme_in_dark = 0x7f05000e;

  public static int miuix_theme_use_light_theme_in_light = 0x7f05000f;

  private R$bool() {}
}
