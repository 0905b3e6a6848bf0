// Stand-in for the maker's UI kit (miuix.animation): ease styles by id and factors.
package miuix.animation.utils;

public final class EaseManager {
    private EaseManager() {
    }

    public static EaseStyle getStyle(int style, float... factors) {
        return new EaseStyle(style, factors);
    }

    /** An ease curve: a style id and its factors (a duration for timed styles). */
    public static class EaseStyle {
        final int style;
        final float[] factors;

        EaseStyle(int style, float[] factors) {
            this.style = style;
            this.factors = factors;
        }
    }
}
