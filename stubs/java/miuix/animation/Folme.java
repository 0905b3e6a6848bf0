// Stand-in for the maker's UI kit (miuix.animation): Folme without animation; each chain sets its end values at once and tells its listeners.
package miuix.animation;

import android.view.MotionEvent;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public final class Folme {
    private static final Map<Object, StateStyle> VALUE_STYLES = new WeakHashMap<>();

    private Folme() {
    }

    public static IFolme useAt(View... views) {
        return new FolmeImpl(views);
    }

    public static IFolme use(View view) {
        return new FolmeImpl(new View[]{view});
    }

    /** A chain on plain values: a String key, or an object whose set<Name>(float) takes the values. */
    public static IStateStyle useValue(Object... targets) {
        Object key = targets.length == 0 ? "" : targets[0];
        synchronized (VALUE_STYLES) {
            StateStyle style = VALUE_STYLES.get(key);
            if (style == null) {
                style = new StateStyle(targets);
                VALUE_STYLES.put(key, style);
            }
            return style;
        }
    }

    /** Forgets the values kept for these targets. */
    public static void clean(Object... targets) {
        synchronized (VALUE_STYLES) {
            for (Object target : targets) {
                VALUE_STYLES.remove(target);
            }
        }
    }

    /** The stand-in never drags views. */
    public static boolean isInDraggingState(View view) {
        return false;
    }

    private static final class FolmeImpl implements IFolme {
        private final View[] views;

        FolmeImpl(View[] views) {
            this.views = views;
        }

        @Override
        public IStateStyle state() {
            return new StateStyle(views);
        }

        @Override
        public ITouchStyle touch() {
            return new TouchStyle();
        }

        @Override
        public IHoverStyle hover() {
            return new HoverStyle();
        }
    }

    private static final class TouchStyle implements ITouchStyle {
        @Override public ITouchStyle setScale(float scale, TouchType... types) { return this; }
        @Override public ITouchStyle setTint(int color) { return this; }
        @Override public ITouchStyle setTintMode(int mode) { return this; }
        @Override public void handleTouchOf(View view) { }
        @Override public void onMotionEvent(MotionEvent event) { }
    }

    private static final class HoverStyle implements IHoverStyle {
        @Override public IHoverStyle setEffect(HoverEffect effect) { return this; }
        @Override public void handleHoverOf(View view) { }
    }
}
