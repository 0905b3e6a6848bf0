// Stand-in for the maker's UI kit (miuix.animation): named ease styles.
package miuix.animation;

import miuix.animation.utils.EaseManager;

public final class FolmeEase {
    /** The stand-in's own id for the sine ease-out style. */
    private static final int SINE_OUT = 13;

    private FolmeEase() {
    }

    /** A sine ease-out lasting the given milliseconds. */
    public static EaseManager.EaseStyle sineOut(int duration) {
        return EaseManager.getStyle(SINE_OUT, duration);
    }
}
