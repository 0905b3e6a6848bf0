// Stand-in for AndroidX WindowManager (androidx.window, rule classes of 1.1 absent from the served 1.0): matches activities by component and action.
package androidx.window.embedding;

import android.content.ComponentName;

public final class ActivityFilter {
    private final ComponentName componentName;
    private final String intentAction;

    public ActivityFilter(ComponentName componentName, String intentAction) {
        this.componentName = componentName;
        this.intentAction = intentAction;
    }
}
