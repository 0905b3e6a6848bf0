// Stand-in for the maker's UI kit colour blending (gradient.*): colour layers, each with its blend mode.
package gradient;

public class ColorGradient {
    public final int[] colors;
    public final int[] blendModes;

    public ColorGradient(int[] colors, int[] blendModes) {
        this.colors = colors;
        this.blendModes = blendModes;
    }

    public static class ColorGradientBuilder {
        private int[] colors = new int[0];
        private int[] blendModes = new int[0];

        public ColorGradientBuilder setColors(int[] colors, int[] blendModes) {
            this.colors = colors;
            this.blendModes = blendModes;
            return this;
        }

        public ColorGradient build() {
            return new ColorGradient(colors, blendModes);
        }
    }
}
