// Stand-in for the maker's UI kit (miuix.appcompat): plain holders of the window and panel measures the kit hands to layout helpers.
package miuix.appcompat.app;

import android.util.TypedValue;

public final class WindowLayoutInfo {
    private WindowLayoutInfo() {
    }

    /** The window's sizes and state, read by split-layout conditions. */
    public static class WindowState {
        public int size;
        public int altSize;
        public int maxSize;
        public int secondarySize;
        public boolean modeActive;
        public int mode;
        public int count;
        public int limitDp;
        public boolean lowThreshold;
        public boolean countBlocked;
    }

    public static class Panel {
    }

    public static class CompatState {
    }

    public static class WindowInsetsState {
    }

    public static class PanelLayout {
    }

    /** The typed values a dimension is read from, one per layout case. */
    public static class TypedValues {
        private final TypedValue specialIcon;
        private final TypedValue narrow;
        private final TypedValue wide;

        public TypedValues(TypedValue specialIcon, TypedValue narrow, TypedValue wide) {
            this.specialIcon = specialIcon;
            this.narrow = narrow;
            this.wide = wide;
        }

        public TypedValue getSpecialIconValue() {
            return specialIcon;
        }

        public TypedValue getNarrowValue() {
            return narrow;
        }

        public TypedValue getWideValue() {
            return wide;
        }
    }
}
