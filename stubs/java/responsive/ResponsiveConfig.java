// Stand-in for the UI kit's (miuix) responsive layout config: side margins by window width.
package responsive;

public class ResponsiveConfig {
    private final int margin;
    private final int widthThreshold;
    private final int[] margins;

    protected ResponsiveConfig(int margin, int widthThreshold, int[] margins) {
        this.margin = margin;
        this.widthThreshold = widthThreshold;
        this.margins = margins;
    }

    /** The side margin (dp) for a window this many dp wide: the second margin from the threshold on. */
    public int marginFor(int widthDp) {
        if (margins == null || margins.length == 0) {
            return margin;
        }
        return widthDp >= widthThreshold && margins.length > 1 ? margins[1] : margins[0];
    }

    public static class Builder {
        private int margin;
        private int widthThreshold;
        private int[] margins;

        public Builder setMargin(int margin) {
            this.margin = margin;
            return this;
        }

        public Builder setWidthThreshold(int widthThreshold) {
            this.widthThreshold = widthThreshold;
            return this;
        }

        public Builder setMargins(int[] margins) {
            this.margins = margins;
            return this;
        }

        public ResponsiveConfig build() {
            return new ResponsiveConfig(margin, widthThreshold, margins);
        }
    }
}
