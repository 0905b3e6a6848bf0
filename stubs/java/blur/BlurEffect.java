// Stand-in for the maker's UI kit blur (blur.*): a blur radius with the colour layers laid over the blurred content.
package blur;

import gradient.ColorGradient;
import miuix.theme.token.MaterialToken;

public class BlurEffect {
    private final BlurResult blurResult;

    private BlurEffect(BlurResult blurResult) {
        this.blurResult = blurResult;
    }

    /** The effect a material token names, or null when the token is null or blurs nothing. */
    public static BlurEffect fromToken(MaterialToken token) {
        if (token == null || token.blurRadius <= 0) {
            return null;
        }
        ColorStops stops = token.colorGradient instanceof ColorGradient
                ? new ColorStops(((ColorGradient) token.colorGradient).colors, ((ColorGradient) token.colorGradient).blendModes)
                : new ColorStops(new int[0], new int[0]);
        return new BlurEffect(new BlurResult(token.blurRadius, stops));
    }

    public BlurResult getBlurResult() {
        return blurResult;
    }

    /** What a view is given: the blur radius in pixels and the colours over it. */
    public static class BlurResult {
        public final int radius;
        public final ColorStops colorStops;

        public BlurResult(int radius, ColorStops colorStops) {
            this.radius = radius;
            this.colorStops = colorStops;
        }
    }

    /** Colours with their blend modes (gradient.BlendMode values). */
    public static class ColorStops {
        public final int[] colors;
        public final int[] blendModes;

        public ColorStops(int[] colors, int[] blendModes) {
            this.colors = colors;
            this.blendModes = blendModes;
        }

        /** A colour layer that fades in with the blur progress, from 0 (none) to 1 (full). */
        public static class ColorStopsBuilder {
            private final ColorStops stops;
            private float progress;

            public ColorStopsBuilder(ColorStops stops, float progress) {
                this.stops = stops;
                this.progress = progress;
            }

            public ColorStopsBuilder setProgress(float progress) {
                this.progress = Math.max(0f, Math.min(1f, progress));
                return this;
            }

            public float getProgress() {
                return progress;
            }

            public ColorStops getStops() {
                return stops;
            }
        }
    }
}
