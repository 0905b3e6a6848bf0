package display;

/**
 * Layout units of the responsive screens, in dp: the grid unit and the base side margin.
 */
public final class ScreenDimens {
    public static final int unitSize = 4;
    public static final int baseMargin = unitSize * 6;

    private ScreenDimens() {
    }
}
