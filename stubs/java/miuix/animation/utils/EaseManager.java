// Stand-in for the maker's UI kit (miuix.animation): ease styles by id and factors.
package miuix.animation.utils;

public final class EaseManager {
    private EaseManager() {
    }

    /** A style id and its factors (a duration for timed styles); the stand-in does not animate, so it keeps neither. */
    public static EaseStyle getStyle(int style, float... factors) {
        return new EaseStyle();
    }

    /** An ease curve. */
    public static class EaseStyle {
        EaseStyle() {
        }
    }
}
