// Stand-in for the maker's UI kit effects (effect.MathUtils): unit conversion for effect sizes.
package effect;

public final class MathUtils {
    private MathUtils() {
    }

    /** A size in density-independent units turned into pixels. */
    public static float scaleByDensity(float density, float value) {
        return value * density;
    }
}
