package animation;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/**
 * The "ease" timing curve (cubic Bézier 0.25, 0.1, 0.25, 1): a quick start that slows down to a
 * gentle stop, for the card list transitions.
 */
public class EaseInterpolator implements Interpolator {
    private final Interpolator curve = new PathInterpolator(0.25f, 0.1f, 0.25f, 1f);

    @Override
    public float getInterpolation(float input) {
        return curve.getInterpolation(input);
    }
}
