// Stand-in for the maker's UI kit effects (effect.BlurEffect): the blur/shadow parameters a view's effect is drawn with.
package effect;

public class BlurEffect {
    private BlurEffect() {
    }

    /** Colour, offsets and blur radius in unscaled units, and a scale for the shadow. */
    public static class BlurParams {
        public int color;
        public float offsetX;
        public float offsetY;
        public float blurRadius;
        public float scale = 1f;

        public BlurParams() {
        }

        public BlurParams(int color, float offsetX, float offsetY, float blurRadius, float scale) {
            this.color = color;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.blurRadius = blurRadius;
            this.scale = scale;
        }
    }
}
