package settings;

import responsive.ResponsiveConfig;

/**
 * The responsive config that some screens build for themselves, under the builder names their
 * code uses: the base margin, the width threshold and the pair of side margins.
 */
public class ActionBarConfig extends ResponsiveConfig {
    private ActionBarConfig(int margin, int widthThreshold, int[] margins) {
        super(margin, widthThreshold, margins);
    }

    public static class Builder {
        private int margin;
        private int widthThreshold;
        private int[] margins;

        /** The base side margin. */
        public Builder setPeriod(int margin) {
            this.margin = margin;
            return this;
        }

        /** The window width from which the larger margin applies. */
        public Builder setTimeout(int widthThreshold) {
            this.widthThreshold = widthThreshold;
            return this;
        }

        public Builder setWidth(int widthThreshold) {
            return setTimeout(widthThreshold);
        }

        /** The side margins below and from the width threshold. */
        public Builder setRange(int small, int large) {
            this.margins = new int[]{small, large};
            return this;
        }

        public Builder setPadding(int small, int large) {
            return setRange(small, large);
        }

        public ActionBarConfig build() {
            return new ActionBarConfig(margin, widthThreshold, margins);
        }
    }
}
