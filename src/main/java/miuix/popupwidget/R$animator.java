/*
 * Holds integer IDs for fragment animator resources, using type byte 0x02 in place of the 0x01
 * used for animations.
 */
package miuix.popupwidget;

public final class R$animator {
  public static int fragment_close_enter = 0x7f020001;
  public static int fragment_close_exit = 0x7f020002;
  public static int fragment_fade_enter = 0x7f020003;
  public static int fragment_fade_exit = 0x7f020004;
  public static int fragment_open_enter = 0x7f020005;
  public static int fragment_open_exit = 0x7f020006;

  private R$animator() {
  }
}
